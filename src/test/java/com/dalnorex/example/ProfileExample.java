/*
 * Starts a Spring Boot application with gameapi.profiles.active set to test, fetches the profile
 * of the uin given as the first argument through UInfoApi and prints it; StarterTest reuses this
 * class as its application source.
 */
package com.dalnorex.example;

import com.dalnorex.gameapi.api.UInfoApi;
import com.dalnorex.gameapi.exception.GameApiException;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A service that loads the starter for the test environment and prints the profile of the uin it is given.
 */
@SpringBootApplication
public class ProfileExample {

    public static void main(String[] args) throws GameApiException {
        // try-with-resources closes the context after printing so the program ends; a missing
        // argument throws ArrayIndexOutOfBoundsException and a non-numeric one
        // NumberFormatException.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ProfileExample.class)
                .properties("gameapi.profiles.active=test").run(args)) {
            System.out.println(context.getBean(UInfoApi.class).getUInfoByUid(Long.valueOf(args[0])));
        }
    }
}
