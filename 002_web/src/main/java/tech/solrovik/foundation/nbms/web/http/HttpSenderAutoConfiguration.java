/*
 * Registers one HttpSender bean built on the application's ObjectMapper. It is ordered after
 * Jackson's auto-configuration so that the ConditionalOnBean check can see the mapper that
 * configuration creates. If no ObjectMapper bean exists, no HttpSender is registered.
 */
package tech.solrovik.foundation.nbms.web.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * HttpSender的自动构造, 在存在ObjectMapper时生效
 */
@Configuration
@AutoConfigureAfter(JacksonAutoConfiguration.class)
@ConditionalOnBean(ObjectMapper.class)
@EnableConfigurationProperties
public class HttpSenderAutoConfiguration {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Bean
    public HttpSender httpSender(@Autowired ObjectMapper om) {
        // The constructor activates the pooled client at once, with 100 connections in total and
        // 50 per route.
        return new HttpSender(om);
    }
}
