package com.dalnorex.gameapi.api;

import com.dalnorex.example.ProfileExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.OutputCaptureExtension;
import stubs.GameServerStub;

/**
 * A service that loads the starter for the test environment, against the stand-in game server.
 */
@SpringBootTest(classes = ProfileExample.class, properties = "gameapi.profiles.active=test")
@ExtendWith(OutputCaptureExtension.class)
abstract class StandInTest {

    @BeforeAll
    static void standIn() throws Exception {
        // The server is started only once per JVM, so every subclass shares one server and any
        // state that earlier writes left in it.
        GameServerStub.shared();
    }
}
