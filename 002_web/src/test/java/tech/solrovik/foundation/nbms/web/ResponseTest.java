package tech.solrovik.foundation.nbms.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Debug mode puts stack traces into error responses, and the logging pattern limits request
 * logging to paths under /logged.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "nbms.api.logging=/logged/**",
        "nbms.api.debug=true",
        "nbms.cors.enabled=true",
        "nbms.cors.domain=http://front.example",
        "nbms.cors.method=GET,PUT",
        "nbms.cors.header=X-Token,Accept",
        "nbms.cors.expose=X-Trace"})
class ResponseTest {
    @Autowired
    TestRestTemplate rest;
    final ObjectMapper om = new ObjectMapper();

    // The status is asserted first, so a wrong status fails before any JSON parsing happens.
    JsonNode get(String path, int status) throws Exception {
        ResponseEntity<String> r = rest.getForEntity(path, String.class);
        assertThat(r.getStatusCodeValue()).isEqualTo(status);
        return om.readTree(r.getBody());
    }

    @Test
    void returnValuesAreWrappedInTheEnvelope() throws Exception {
        JsonNode obj = get("/object", 200);
        assertThat(obj.get("code").asInt()).isEqualTo(200);
        assertThat(obj.get("status").asInt()).isEqualTo(200);
        // A plain object gets code and status 200, message SUCCESS and the value under data, with
        // no paging fields.
        assertThat(obj.get("message").asText()).isEqualTo("SUCCESS");
        assertThat(obj.at("/data/name").asText()).isEqualTo("ann");
        assertThat(obj.has("total")).isFalse();

        JsonNode list = get("/list", 200);
        assertThat(list.get("data")).hasSize(2);
        // A list gains paging fields, and a two-element list is reported as a single page with
        // total 2.
        assertThat(list.get("total").asLong()).isEqualTo(2);
        assertThat(list.get("firstPage").asBoolean()).isTrue();
        assertThat(list.get("hasNextPage").asBoolean()).isFalse();

        JsonNode map = get("/map", 200);
        // A returned map with message and status keys sets the envelope's message and code from
        // them, and the map itself still appears under data.
        assertThat(map.get("message").asText()).isEqualTo("made");
        assertThat(map.get("code").asInt()).isEqualTo(201);
        assertThat(map.at("/data/status").asInt()).isEqualTo(201);

        ResponseEntity<String> text = rest.getForEntity("/string", String.class);
        // A bare String is wrapped too and sent as JSON, not as plain text.
        assertThat(text.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_JSON)).isTrue();
        assertThat(om.readTree(text.getBody()).get("data").asText()).isEqualTo("hello");

        ResponseEntity<String> entity = rest.getForEntity("/entity", String.class);
        // ResponseEntity, Resource and byte[] results skip the envelope and keep their own status
        // and body.
        assertThat(entity.getStatusCodeValue()).isEqualTo(202);
        assertThat(entity.getBody()).isEqualTo("raw");
        assertThat(rest.getForObject("/resource", String.class)).isEqualTo("bytes");
        assertThat(rest.getForObject("/bytes", String.class)).isEqualTo("raw bytes");
    }

    @Test
    void exceptionsAreMappedToTheEnvelope() throws Exception {
        JsonNode api = get("/api-error", 409);
        // The ApiException fields map one to one onto the envelope, and its code becomes the HTTP
        // status.
        assertThat(api.get("code").asInt()).isEqualTo(409);
        assertThat(api.get("message").asText()).isEqualTo("conflict");
        assertThat(api.get("subcode").asInt()).isEqualTo(7);
        assertThat(api.get("submessage").asText()).isEqualTo("already there");
        assertThat(api.get("data").asText()).isEqualTo("extra");

        // Any other exception becomes a 400 carrying its own message.
        JsonNode runtime = get("/runtime-error", 400);
        assertThat(runtime.get("message").asText()).isEqualTo("broken");
        assertThat(runtime.get("data").isArray()).isTrue(); // debug on: the stack trace

        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> invalid = rest.postForEntity("/logged/echo", new HttpEntity<>("{}", h), String.class);
        assertThat(invalid.getStatusCodeValue()).isEqualTo(400);
        // A validation failure becomes a 400 whose data entries read field@message.
        assertThat(om.readTree(invalid.getBody()).get("data").get(0).asText()).isEqualTo("name@name is required");
    }

    @Test
    void matchingRequestsAreLoggedWithTheirBody(CapturedOutput out) throws Exception {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        h.set("X-Probe", "p1");
        ResponseEntity<String> r = rest.postForEntity("/logged/echo?q=1", new HttpEntity<>("{\"name\":\"bob\"}", h), String.class);
        assertThat(om.readTree(r.getBody()).at("/data/name").asText()).isEqualTo("bob");
        // The log shows the path, the query, each header with a lower-case name and the raw body,
        // and the controller still receives the body after it has been logged.
        assertThat(out.getOut()).contains(" Path: /logged/echo", " Query: q=1", "x-probe: p1", " body: {\"name\":\"bob\"}");

        h.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        r = rest.postForEntity("/logged/form", new HttpEntity<>("text=formbody", h), String.class);
        assertThat(om.readTree(r.getBody()).get("data").asText()).isEqualTo("formbody");
        // A form body is logged as its raw encoded text, and the controller still gets the
        // parameter.
        assertThat(out.getOut()).contains(" body: text=formbody");

        rest.getForEntity("/object", String.class);
        // Paths outside the logging pattern are not logged.
        assertThat(out.getOut()).doesNotContain(" Path: /object");
    }

    @Test
    void apiExceptionFromALaterFilterBecomesTheEnvelope() throws Exception {
        ResponseEntity<String> r = rest.getForEntity("/blocked", String.class);
        // The filter runs before any controller, yet its ApiException still comes back as a JSON
        // envelope carrying the exception's status.
        assertThat(r.getStatusCodeValue()).isEqualTo(403);
        assertThat(r.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_JSON)).isTrue();
        JsonNode body = om.readTree(r.getBody());
        assertThat(body.get("message").asText()).isEqualTo("blocked by filter");
        assertThat(body.get("submessage").asText()).isEqualTo("no entry");
    }

    @Test
    void preflightFromTheConfiguredOriginIsAnswered() {
        HttpHeaders h = new HttpHeaders();
        h.setOrigin("http://front.example");
        h.setAccessControlRequestMethod(HttpMethod.PUT);
        h.setAccessControlRequestHeaders(Arrays.asList("X-Token", "Accept"));
        ResponseEntity<String> r = rest.exchange("/object", HttpMethod.OPTIONS, new HttpEntity<>(h), String.class);
        assertThat(r.getStatusCodeValue()).isEqualTo(200);
        assertThat(r.getHeaders().getAccessControlAllowOrigin()).isEqualTo("http://front.example");
        // The allowed methods and headers come back in the configured order.
        assertThat(r.getHeaders().getAccessControlAllowMethods()).containsExactly(HttpMethod.GET, HttpMethod.PUT);
        assertThat(r.getHeaders().getAccessControlAllowHeaders()).containsExactly("X-Token", "Accept");

        h = new HttpHeaders();
        h.setOrigin("http://other.example");
        h.setAccessControlRequestMethod(HttpMethod.PUT);
        // A preflight from an origin that is not configured is rejected with 403.
        assertThat(rest.exchange("/object", HttpMethod.OPTIONS, new HttpEntity<>(h), String.class).getStatusCodeValue()).isEqualTo(403);
    }
}
