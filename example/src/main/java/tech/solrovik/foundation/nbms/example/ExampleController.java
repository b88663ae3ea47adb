/*
 * Serves a set of small HTTP endpoints: one sort returns fixed values or throws, and the other
 * passes its request parameters straight to one injected service (ids, the uploader manager, the
 * HTTP sender or AMQP). The four services are field-injected into this single controller and
 * shared across requests. No handler keeps state of its own.
 */
package tech.solrovik.foundation.nbms.example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tech.solrovik.foundation.nbms.web.amqp.AmqpManager;
import tech.solrovik.foundation.nbms.web.http.HttpSender;
import tech.solrovik.foundation.nbms.web.idman.Idman;
import tech.solrovik.foundation.nbms.web.response.ApiException;
import tech.solrovik.foundation.nbms.web.upload.UploaderManager;

/**
 * Each endpoint hands on to one part of the libraries; the envelope comes from ResponseHandler.
 */
@RestController
public class ExampleController {
    @Autowired
    Idman idman;
    @Autowired
    UploaderManager uploaderManager;
    @Autowired
    HttpSender httpSender;
    @Autowired
    AmqpManager amqpManager;

    public static class Person {
        @NotBlank(message = "请填写姓名")
        public String name;
    }

    @GetMapping("/id")
    public Long id() {
        return idman.getId();
    }

    @GetMapping("/list")
    public List<String> list() {
        return Arrays.asList("face", "vehicle", "camera", "perimeter");
    }

    /**
     * A LinkedHashMap keeps insertion order, so "message" is serialized before "status".
     */
    @GetMapping("/map")
    public LinkedHashMap<String, Object> map() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("message", "created");
        map.put("status", 201);
        return map;
    }

    @GetMapping("/text")
    public String text() {
        return "hello";
    }

    @PostMapping("/people")
    public Person people(@Valid @RequestBody Person person) {
        return person;
    }

    /**
     * Always throws, so what the client sees depends entirely on how ApiException is handled.
     */
    @GetMapping("/error-demo")
    public Object error() {
        throw new ApiException(409, "示例错误", 1, "already exists", null);
    }

    @PostMapping("/files")
    public String upload(@RequestParam MultipartFile file, @RequestParam(defaultValue = "file") String type,
                         @RequestParam(required = false) String meta) throws Exception {
        // type selects the uploader and defaults to "file". meta, when sent, is passed on as bytes
        // in the platform default charset; when absent, null is passed on. The path string from
        // the manager is returned.
        return uploaderManager.upload(type, file.getOriginalFilename(), file.getInputStream(), meta == null ? null : meta.getBytes());
    }

    @GetMapping("/files")
    public ResponseEntity<byte[]> download(@RequestParam String type, @RequestParam String path) throws Exception {
        // path is the stored path without its leading /type/ part; for an upload that returned
        // "/oss/123", call this with type=oss and path=123.
        return ResponseEntity.ok(uploaderManager.download(type, path));
    }

    @GetMapping("/fetch")
    public String fetch(@RequestParam String url) throws Exception {
        // The url goes to HttpSender.get unchanged, with null for the other two arguments, and its
        // string result is returned.
        return httpSender.get(url, null, null);
    }

    @PostMapping("/messages")
    public String message(@RequestParam String text) {
        // Sends text through the RabbitTemplate registered as "main" to the amq.topic exchange
        // with routing key "example", then echoes text back.
        amqpManager.getRabbitTemplate("main").convertAndSend("amq.topic", "example", text);
        return text;
    }
}
