/*
 * Tests several auto-configured beans, each in its own minimal context: the id generator, the HTTP
 * sender, the uploader manager, the exception handler and the CORS filter. The HTTP test runs a
 * local JDK HttpServer that echoes each request back as JSON, so the assertions see what the
 * sender actually put on the wire. The uploader tests use a temporary directory as the file
 * bucket, plus small uploaders built by memory(), to check how the manager picks an uploader by
 * type or by default.
 */
package tech.solrovik.foundation.nbms.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.filter.CorsFilter;

import tech.solrovik.foundation.nbms.web.cors.CorsAutoConfiguration;
import tech.solrovik.foundation.nbms.web.http.HttpSender;
import tech.solrovik.foundation.nbms.web.http.HttpSenderAutoConfiguration;
import tech.solrovik.foundation.nbms.web.idman.Idman;
import tech.solrovik.foundation.nbms.web.idman.IdmanAutoConfiguration;
import tech.solrovik.foundation.nbms.web.response.ApiException;
import tech.solrovik.foundation.nbms.web.response.ApiProperties;
import tech.solrovik.foundation.nbms.web.response.ResponseHandler;
import tech.solrovik.foundation.nbms.web.response.SpringResponse;
import tech.solrovik.foundation.nbms.web.upload.Uploader;
import tech.solrovik.foundation.nbms.web.upload.UploaderAutoConfiguration;
import tech.solrovik.foundation.nbms.web.upload.UploaderManager;
import tech.solrovik.foundation.nbms.web.upload.UploaderProperties;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderTypeNotExistException;

class LibraryBeansTest {

    @Test
    void idmanGivesUniqueIncreasingIdsThatCarryTheirTime() {
        // Data center 3 and node 4 both lie inside the 0 to 31 range that the failing cases below
        // probe.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(IdmanAutoConfiguration.class))
                .withPropertyValues("nbms.id.dc=3", "nbms.id.node=4").run(ctx -> {
                    Idman idman = ctx.getBean(Idman.class);
                    long before = System.currentTimeMillis();
                    Set<Long> seen = new HashSet<>();
                    long last = -1;
                    // Five ids per pass over 20000 passes gives 100000. The set size check proves
                    // that no variant repeats an id, but only the plain getId stream is checked
                    // for strict increase.
                    for (int i = 0; i < 20000; i++) {
                        long id = idman.getId();
                        assertThat(id).isGreaterThan(last);
                        last = id;
                        seen.add(id);
                        seen.add(Long.parseLong(idman.getIdStr()));
                        seen.add(idman.getIdWithDc(5));
                        seen.add(idman.getIdWithWorker(6));
                        seen.add(idman.getIdWithDcAndWorker(7, 8));
                    }
                    assertThat(seen).hasSize(100000);
                    // The timestamp decoded from the last id must fall between the moment before
                    // the loop and now.
                    assertThat(idman.getIdTimestamp(last)).isBetween(before, System.currentTimeMillis());
                    // The data center occupies five bits starting at bit 17, so shifting right by
                    // 17 and masking with 31 gives back the configured 3.
                    assertThat((idman.getId() >> 17) & 31).isEqualTo(3);
                    // 32 is one past the five-bit maximum, and negative values are refused too.
                    // The same limits make startup fail below for node=32 and dc=-1.
                    assertThatThrownBy(() -> idman.getIdWithDc(32)).isInstanceOf(IllegalArgumentException.class);
                    assertThatThrownBy(() -> idman.getIdWithWorker(-1)).isInstanceOf(IllegalArgumentException.class);
                });
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(IdmanAutoConfiguration.class))
                .withPropertyValues("nbms.id.node=32").run(ctx -> assertThat(ctx).hasFailed());
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(IdmanAutoConfiguration.class))
                .withPropertyValues("nbms.id.dc=-1").run(ctx -> assertThat(ctx).hasFailed());
    }

    @Test
    void httpSenderSendsEachMethodAndMapsFailures() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // Path /fail answers 418 with a plain-text body to exercise error mapping. Every other
            // path echoes the method, the raw query, the body (null when empty) and the X-H header
            // as JSON.
            int status = ex.getRequestURI().getPath().equals("/fail") ? 418 : 200;
            String reply = status == 418 ? "teapot says no" : "{\"method\":\"" + ex.getRequestMethod() + "\",\"query\":\""
                    + ex.getRequestURI().getQuery() + "\",\"body\":" + (body.isEmpty() ? "null" : body) + ",\"h\":\"" + ex.getRequestHeaders().getFirst("X-H") + "\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A HEAD reply must carry no body, so length -1 tells HttpServer there is none, and
            // the write below is skipped.
            ex.sendResponseHeaders(status, head ? -1 : bytes.length);
            if (!head) ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // Most calls below pass host:port/path without a scheme, so the sender is expected to
        // accept both forms.
        String base = "127.0.0.1:" + server.getAddress().getPort();
        try {
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(HttpSenderAutoConfiguration.class, JacksonAutoConfiguration.class))
                    .run(ctx -> {
                        HttpSender sender = ctx.getBean(HttpSender.class);
                        Map<String, String> h = Collections.singletonMap("X-H", "v");
                        Map<String, String> q = Collections.singletonMap("k", "a b");
                        // The space in the query value arrives as +, and the map body is sent as
                        // JSON and echoed back as the same map.
                        Map<String, Object> post = sender.post(new TypeReference<Map<String, Object>>() { }, "http://" + base + "/x", h, q, Collections.singletonMap("n", 1));
                        assertThat(post).containsEntry("method", "POST").containsEntry("query", "k=a+b").containsEntry("h", "v");
                        assertThat(post.get("body")).isEqualTo(Collections.singletonMap("n", 1));
                        Map<?, ?> got = sender.get(Map.class, base + "/x", null, q);
                        assertThat(got.get("method")).isEqualTo("GET");
                        assertThat(got.get("body")).isNull();
                        // A PUT with a null body still sends an empty JSON object, as the echoed
                        // {} shows.
                        assertThat(sender.put(base + "/x", null, null, null)).contains("\"method\":\"PUT\"", "\"body\":{}");
                        assertThat(sender.delete(base + "/x", null, null)).contains("DELETE");
                        // The method name is accepted in lower case and sent in upper case.
                        assertThat(sender.send(false, "patch", base + "/x", null, null, "{\"p\":2}")).contains("PATCH", "{\"p\":2}");
                        assertThat(sender.send(false, "OPTIONS", base + "/x", null, null, (String) null)).contains("OPTIONS");
                        // HEAD gets no body back, and the sender returns {} in its place.
                        assertThat(sender.send(false, "head", base + "/x", null, null, (String) null)).isEqualTo("{}");

                        // A reply outside the success range becomes an ApiException with code 502,
                        // the upstream status as subcode and the upstream body as submessage.
                        assertThatThrownBy(() -> sender.get(base + "/fail", null, null)).isInstanceOfSatisfying(ApiException.class, e -> {
                            assertThat(e.getCode()).isEqualTo(502);
                            assertThat(e.getSubcode()).isEqualTo(418);
                            assertThat(e.getSubmessage()).isEqualTo("teapot says no");
                        });
                        // An unknown method name surfaces as ProtocolException.
                        assertThatThrownBy(() -> sender.send(false, "fetch", base + "/x", null, null, (String) null))
                                .isInstanceOf(ProtocolException.class);

                        // While the sender is deactivated, calls throw IllegalStateException, and
                        // activate restores normal sending on the same bean.
                        sender.deactivate();
                        assertThatThrownBy(() -> sender.get(base + "/x", null, null)).isInstanceOf(IllegalStateException.class);
                        sender.activate();
                        assertThat(sender.get(base + "/x", null, null)).contains("GET");
                    });
        } finally {
            // The server is stopped in finally so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    void fileUploadsGoThroughTheManager(@TempDir Path bucket) {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(UploaderAutoConfiguration.class))
                .withPropertyValues("nbms.uploaders.file.bucket=" + bucket).run(ctx -> {
                    UploaderManager manager = ctx.getBean(UploaderManager.class);
                    byte[] content = "picture".getBytes(StandardCharsets.UTF_8);
                    String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    // The stored name is the MD5 of the content plus the suffix after the last
                    // dot, filed under today's yyyyMMdd folder and prefixed with the uploader
                    // type.
                    String path = manager.upload("file", "cat.photo.png", content, null);
                    assertThat(path).isEqualTo("/file/" + day + "/" + DigestUtils.md5Hex(content) + ".png");
                    // The three-argument form names no type, so it goes to the only registered
                    // uploader. Its content equals the bytes above, so the digest is the same, and
                    // the test pins the tail produced for a name that has no dot.
                    assertThat(manager.upload("noSuffix", "picture", null)).isEqualTo("/file/" + day + "/" + DigestUtils.md5Hex(content) + "Suffix");

                    // download and downloadLarge take the path without the leading /file type
                    // segment.
                    String stored = path.substring("/file".length());
                    assertThat(manager.download("file", stored)).isEqualTo(content);
                    try (InputStream in = manager.downloadLarge("file", stored)) {
                        assertThat(IOUtils.toByteArray(in)).isEqualTo(content);
                    }
                    // A relative path that climbs out of the bucket is refused.
                    assertThatThrownBy(() -> manager.download("file", "../outside.txt")).isInstanceOf(UploaderIOException.class);
                    // Unknown types fail for both upload and download.
                    assertThatThrownBy(() -> manager.upload("s3", "a.png", content, null)).isInstanceOf(UploaderTypeNotExistException.class);
                    assertThatThrownBy(() -> manager.download("s3", stored)).isInstanceOf(UploaderTypeNotExistException.class);
                });
    }

    @Test
    void defaultUploaderSettingPicksTheDefault() throws Exception {
        UploaderProperties prop = new UploaderProperties();
        // The default is given in upper case while the uploader registers as "memory", so the
        // later match shows that the name comparison ignores case.
        prop.setDefaultUploader("MEMORY");
        UploaderManager manager = new UploaderManager(prop);
        // With nothing registered there is no uploader to fall back on.
        assertThatThrownBy(() -> manager.upload("a", "x", null)).isInstanceOf(UploaderTypeNotExistException.class);
        manager.register(memory("first"));
        // "first" is not the configured default, but it is the only uploader, so the untyped call
        // reaches it.
        assertThat(manager.upload("a", "x", null)).isEqualTo("first:a");
        assertThat(manager.register(memory("memory"))).isTrue();
        // Registering a type that already exists returns false.
        assertThat(manager.register(memory("memory"))).isFalse();
        assertThat(manager.upload("a", "x", null)).isEqualTo("memory:a");
        manager.register(memory("third"));
        // Once the configured default is registered, it keeps winning over later registrations.
        assertThat(manager.upload("a", "x", null)).isEqualTo("memory:a");
    }

    /**
     * Builds an uploader whose upload returns type:file, so each result shows which uploader
     * served the call. The other methods do nothing.
     */
    private static Uploader memory(String type) {
        return new Uploader() {
            public String getType() { return type; }
            public String upload(String file, InputStream is, byte[] meta) { return type + ":" + file; }
            public byte[] download(String file) { return new byte[0]; }
            public InputStream downloadLarge(String file) { return new ByteArrayInputStream(new byte[0]); }
            public void connect() { }
            public void shutdown() { }
            public void validate() { }
        };
    }

    @Test
    void stackTraceGoesOutOnlyInDebugMode() {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // Default ApiProperties has debug off, so the handler answers 400 with the exception
        // message and puts no stack trace in data.
        SpringResponse r = new ResponseHandler(new ApiProperties(), new ObjectMapper()).handleException(new IllegalStateException("broken"), resp);
        assertThat(resp.getStatus()).isEqualTo(400);
        assertThat(r.getMessage()).isEqualTo("broken");
        assertThat(r.getData()).isNull();
    }

    @Test
    void corsFilterOnlyWhenEnabled() {
        WebApplicationContextRunner runner = new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(CorsAutoConfiguration.class));
        // Unless nbms.cors.enabled=true is set, no CorsFilter bean exists at all.
        runner.run(ctx -> assertThat(ctx).doesNotHaveBean(CorsFilter.class));
        runner.withPropertyValues("nbms.cors.enabled=true", "nbms.cors.domain=http://a", "nbms.cors.method=GET",
                "nbms.cors.header=X", "nbms.cors.expose=Y").run(ctx -> assertThat(ctx).hasSingleBean(CorsFilter.class));
    }
}
