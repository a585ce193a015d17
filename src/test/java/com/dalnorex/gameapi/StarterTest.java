/*
 * Starts full application contexts from ProfileExample with different gameapi properties to check
 * which beans load. The test profile must register every GameApi bean and reach the stub server.
 * An empty profile must load none of them, nor apiUrlPros. Each other environment must bind its
 * own addresses from gameapi.<env>.* properties. Every test opens and closes its own context.
 */
package com.dalnorex.gameapi;

import com.dalnorex.example.ProfileExample;
import com.dalnorex.gameapi.annotation.GameApi;
import com.dalnorex.gameapi.api.UInfoApi;
import com.dalnorex.gameapi.properties.ApiUrlPros;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import stubs.GameServerStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The starter as a service loads it, on or off, and for each environment.
 */
class StarterTest {

    @BeforeAll
    static void standIn() throws Exception {
        // The stub is obtained once, before any context is built, so the test profile has a server
        // to reach.
        GameServerStub.shared();
    }

    private static ConfigurableApplicationContext service(String... properties) {
        // No command-line arguments are passed, so only the context starts and nothing from
        // ProfileExample.main runs.
        return new SpringApplicationBuilder(ProfileExample.class).properties(properties).run();
    }

    @Test
    void testEnvironmentRegistersEveryApiAndReachesTheServers() throws Exception {
        try (ConfigurableApplicationContext context = service("gameapi.profiles.active=test")) {
            // "UInfoApi" keeps its capital U because Spring's default bean name leaves a class
            // name unchanged when its first two letters are upper case; the exact set fails if an
            // API is added or dropped.
            assertEquals(Set.of("loginApi", "UInfoApi", "developerApi", "emailApi", "momentEmailApi", "mapApi", "goodApi",
                            "miniCoinApi", "miniBeanApi", "skinApi", "businessApi"),
                    context.getBeansWithAnnotation(GameApi.class).keySet());
            assertEquals("Alice", context.getBean(UInfoApi.class).getUInfoByUid(10001L).getNickName());
        }
    }

    @Test
    void emptyProfileLoadsNothing() {
        try (ConfigurableApplicationContext context = service("gameapi.profiles.active=")) {
            // An empty profile disables the GameApi beans and the address properties bean alike.
            assertTrue(context.getBeansWithAnnotation(GameApi.class).isEmpty());
            assertFalse(context.containsBean("apiUrlPros"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"inland", "prod", "overseas"})
    void otherEnvironmentBindsItsAddresses(String env) {
        String prefix = "gameapi." + env + ".";
        // Besides the login address, the AES secret and vi are given as 16-character values, the
        // key and IV length of AES-128 CBC.
        try (ConfigurableApplicationContext context = service("gameapi.profiles.active=" + env,
                prefix + "login=login." + env + ".example:80", prefix + "business.aes-secret=0123456789abcdef",
                prefix + "business.aes-vi=fedcba9876543210")) {
            assertEquals("login." + env + ".example:80", context.getBean("apiUrlPros", ApiUrlPros.class).getLogin());
        }
    }
}
