/*
 * Runs a minimal Boot application that pulls in the library's auto-configuration and exposes one
 * endpoint for each response shape that ResponseTest checks: plain objects, lists, maps, strings,
 * raw entities, resources, bytes, thrown exceptions and validated bodies. A servlet filter on
 * /blocked throws before any controller is reached, so the test can show that exceptions raised in
 * filters still become the envelope.
 */
package tech.solrovik.foundation.nbms.web;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tech.solrovik.foundation.nbms.web.response.ApiException;

/**
 * A plain Boot application that adds the library, as a service does.
 */
@SpringBootApplication
@RestController
public class TestApplication {

    /**
     * This single constraint makes an empty or blank name fail validation on /logged/echo.
     */
    public static class Person {
        @NotBlank(message = "name is required")
        public String name;
    }

    @GetMapping("/object")
    public Person object() {
        Person p = new Person();
        p.name = "ann";
        return p;
    }

    /**
     * Sits under /logged so its form body shows up in the request log.
     */
    @PostMapping("/logged/form")
    public String form(@RequestParam String text) {
        return text;
    }

    @GetMapping("/list")
    public List<String> list() {
        return Arrays.asList("a", "b");
    }

    /**
     * The message and status keys are lifted into the envelope's message and code.
     */
    @GetMapping("/map")
    public Map<String, Object> map() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("message", "made");
        m.put("status", 201);
        return m;
    }

    @GetMapping("/string")
    public String string() {
        return "hello";
    }

    @GetMapping("/entity")
    public ResponseEntity<String> entity() {
        return ResponseEntity.status(202).body("raw");
    }

    @GetMapping("/resource")
    public Resource resource() {
        return new ByteArrayResource("bytes".getBytes());
    }

    @GetMapping("/bytes")
    public byte[] bytes() {
        return "raw bytes".getBytes();
    }

    @GetMapping("/api-error")
    public Object apiError() {
        // The arguments are code, message, subcode, submessage and data, matching the fields
        // ResponseTest reads back.
        throw new ApiException(409, "conflict", 7, "already there", "extra");
    }

    @GetMapping("/runtime-error")
    public Object runtimeError() {
        throw new IllegalStateException("broken");
    }

    @PostMapping("/logged/echo")
    public Person echo(@Valid @RequestBody Person p) {
        return p;
    }

    @Bean
    FilterRegistrationBean<Filter> blockingFilter() {
        // Throws on every request instead of calling the chain, so nothing past it runs for
        // /blocked.
        FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>((req, resp, chain) -> {
            throw new ApiException(403, "blocked by filter", 1, "no entry", null);
        });
        bean.addUrlPatterns("/blocked");
        bean.setOrder(0);
        return bean;
    }
}
