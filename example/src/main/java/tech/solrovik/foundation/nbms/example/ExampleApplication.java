/*
 * Starts the example Spring Boot application; scanning from this package picks up
 * ExampleController.
 */
package tech.solrovik.foundation.nbms.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
