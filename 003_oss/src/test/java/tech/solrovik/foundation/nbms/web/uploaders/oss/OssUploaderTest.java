/*
 * Starts a non-web Spring Boot context with the OSS settings given as command-line arguments and
 * works only through UploaderManager. The first test checks how stored paths are named from the
 * meta document, that downloads give back the uploaded bytes, and which meta or file names are
 * rejected. The second test checks that a bucket the server lacks stops startup. Each test adds
 * its own bucket argument to the shared settings.
 */
package tech.solrovik.foundation.nbms.web.uploaders.oss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import tech.solrovik.foundation.nbms.web.upload.UploaderManager;
import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;

/**
 * Needs the OSS stand-in on 127.0.0.1:19000 serving bucket "nbms" for key "ossKey" (stubs/start.sh).
 */
class OssUploaderTest {

    @SpringBootApplication
    static class App {
    }

    /**
     * Runs App with the given arguments and no web server; the caller owns the returned context
     * and must close it, as both tests do.
     */
    static ConfigurableApplicationContext start(String... settings) {
        SpringApplication app = new SpringApplication(App.class);
        app.setWebApplicationType(WebApplicationType.NONE);
        return app.run(settings);
    }

    /**
     * Shared by both tests and never changed; the bucket is left out so each test appends its own.
     * default-uploader=oss is what sends the upload call without a type to OSS, which the /oss/
     * prefix check below relies on.
     */
    static final String[] SETTINGS = {"--nbms.uploaders.oss.endpoint=http://127.0.0.1:19000", "--nbms.uploaders.oss.key=ossKey",
            "--nbms.uploaders.oss.secret=ossSecret", "--nbms.uploaders.default-uploader=oss", "--nbms.uploaders.file.bucket=target/files"};

    @Test
    void uploadsAndDownloadsThroughTheManager() throws Exception {
        // Copies SETTINGS into an array one slot longer and puts the bucket argument last, so the
        // shared array stays as it is.
        String[] settings = new String[SETTINGS.length + 1];
        System.arraycopy(SETTINGS, 0, settings, 0, SETTINGS.length);
        settings[SETTINGS.length] = "--nbms.uploaders.oss.bucket=nbms";
        try (ConfigurableApplicationContext ctx = start(settings)) {
            // Exactly one OssUploader bean must be created once the OSS settings are present.
            assertThat(ctx.getBeansOfType(OssUploader.class)).hasSize(1);
            UploaderManager manager = ctx.getBean(UploaderManager.class);
            byte[] content = "oss bytes".getBytes(StandardCharsets.UTF_8);

            // With null meta the stored name is only digits under /oss/. substring(5) drops the
            // five characters of "/oss/", so "/oss/123" becomes "123", the path form that download
            // expects.
            String plain = manager.upload("a.txt", content, null);
            assertThat(plain).matches("/oss/\\d+");
            assertThat(manager.download("oss", plain.substring(5))).isEqualTo(content);

            // Both byDate and useOriginalName are set, so the expected path is category, then
            // today as yyyyMMdd, then the original name, for example /oss/docs/<yyyyMMdd>/a.txt.
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String full = manager.upload("oss", "a.txt", content,
                    "{\"category\":\"docs\",\"byDate\":true,\"useOriginalName\":true}".getBytes());
            assertThat(full).isEqualTo("/oss/docs/" + day + "/a.txt");
            assertThat(manager.download("oss", "docs/" + day + "/a.txt")).isEqualTo(content);
            // A category without the other flags keeps the numeric name, placed under the category
            // folder.
            assertThat(manager.upload("oss", "b.txt", content, "{\"category\":\"docs\"}".getBytes())).matches("/oss/docs/\\d+");

            // A category containing a slash is rejected.
            assertThatThrownBy(() -> manager.upload("oss", "a.txt", content, "{\"category\":\"a/b\"}".getBytes()))
                    .isInstanceOf(FileMetaNotValidException.class);
            // A backslash in the original name is rejected when that name is to be kept.
            assertThatThrownBy(() -> manager.upload("oss", "x\\a.txt", content, "{\"useOriginalName\":true}".getBytes()))
                    .isInstanceOf(FileMetaNotValidException.class);
            // A slash in the original name passes when meta is null, because the stored name is
            // numeric and the original name is not used.
            assertThat(manager.upload("oss", "x/a.txt", content, null)).matches("/oss/\\d+");
            // Meta that does not parse as JSON is rejected in the same way.
            assertThatThrownBy(() -> manager.upload("oss", "a.txt", content, "{bad".getBytes()))
                    .isInstanceOf(FileMetaNotValidException.class);
        }
    }

    @Test
    void aBucketThatDoesNotExistStopsStartup() {
        String[] settings = new String[SETTINGS.length + 1];
        System.arraycopy(SETTINGS, 0, settings, 0, SETTINGS.length);
        settings[SETTINGS.length] = "--nbms.uploaders.oss.bucket=missing";
        // start() must throw before close() is reached. hasStackTraceContaining searches the whole
        // cause chain, so the check still passes when Spring wraps the failure in its own
        // exception.
        assertThatThrownBy(() -> start(settings).close()).hasStackTraceContaining("oss bucket (missing) 不存在");
    }
}
