/*
 * Starts the Spring Boot application; @EnableScheduling lets the @Scheduled jobs in DeviceTask
 * fire on their cron timers.
 */
package com.drarador.hiktool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class HiktoolApplication {


	public static void main(String[] args) {
		SpringApplication.run(HiktoolApplication.class, args);
	}
}
