/*
 * Starts the Spring Boot application, letting auto-configuration and component scanning from this
 * package assemble the service.
 */
package com.mirovio.ctregistration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CtRegistrationApplication {
    public static void main(String[] args) {
        SpringApplication.run(CtRegistrationApplication.class, args);
    }
}
