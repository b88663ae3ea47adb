package com.drarador.hiktool.base;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Static access to the Spring context for objects that Spring does not create. Registered in
 * META-INF/spring.factories as an initializer, so it holds the context before any bean is created.
 */
public class BeanUtils implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static ApplicationContext context;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
