/*
 * Tests the SeaweedFS uploader against a server on a fixed local port, going through
 * UploaderManager as callers would. It checks the fid-style paths that uploads return and that
 * metadata JSON steers which volume a file lands on. It also checks the errors for bad metadata
 * and missing files, and that an unreachable endpoint stops the context from starting.
 */
package tech.solrovik.foundation.nbms.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import tech.solrovik.foundation.nbms.web.upload.UploaderAutoConfiguration;
import tech.solrovik.foundation.nbms.web.upload.UploaderManager;
import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;
import tech.solrovik.foundation.nbms.web.upload.plugin.seaweed.SeaweedUploader;

/**
 * Needs the SeaweedFS stand-in on 127.0.0.1:19333 (stubs/start.sh).
 */
class SeaweedUploaderTest {
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(UploaderAutoConfiguration.class));

    @Test
    void uploadAndDownloadThroughTheManager() {
        // Making seaweed the default lets the untyped upload below reach it.
        runner.withPropertyValues("nbms.uploaders.seaweed.endpoint=127.0.0.1:19333", "nbms.uploaders.default-uploader=seaweed").run(ctx -> {
            assertThat(ctx).hasSingleBean(SeaweedUploader.class);
            UploaderManager manager = ctx.getBean(UploaderManager.class);
            byte[] content = "seaweed bytes".getBytes(StandardCharsets.UTF_8);
            String path = manager.upload("photo.jpg", content, null);
            // The path is the type segment followed by a fid: a numeric volume id, a comma and a
            // hex key.
            assertThat(path).matches("/seaweed/\\d+,[0-9a-f]+");
            // Downloads take the fid alone, without the /seaweed/ prefix.
            String fid = path.substring("/seaweed/".length());
            assertThat(manager.download("seaweed", fid)).isEqualTo(content);
            try (InputStream in = manager.downloadLarge("seaweed", fid)) {
                assertThat(IOUtils.toByteArray(in)).isEqualTo(content);
            }
        });
        runner.withPropertyValues("nbms.uploaders.seaweed.endpoint=http://127.0.0.1:19333")
                .run(ctx -> assertThat(ctx).hasSingleBean(SeaweedUploader.class));
    }

    @Test
    void metaIsSentAsCollectionAndTtl() {
        runner.withPropertyValues("nbms.uploaders.seaweed.endpoint=127.0.0.1:19333").run(ctx -> {
            UploaderManager manager = ctx.getBean(UploaderManager.class);
            String a1 = volume(manager.upload("seaweed", "a", "1", "{\"category\":\"cats\",\"ttl\":\"3d\"}".getBytes()));
            String a2 = volume(manager.upload("seaweed", "a", "2", "{\"category\":\"cats\",\"ttl\":\"3d\"}".getBytes()));
            String b = volume(manager.upload("seaweed", "b", "3", "{\"category\":\"dogs\",\"ttl\":\"3d\"}".getBytes()));
            String c = volume(manager.upload("seaweed", "c", "4", "{\"category\":\"cats\",\"ttl\":\"\"}".getBytes()));
            // Files with the same category and ttl share a volume, while a different category or
            // an empty ttl lands on another, so both fields select the volume group.
            assertThat(a1).isEqualTo(a2).isNotEqualTo(b).isNotEqualTo(c);
            // A ttl the server rejects comes back as UploaderIOException carrying the server's
            // message. Meta that is not JSON fails as FileMetaNotValidException instead.
            assertThatThrownBy(() -> manager.upload("seaweed", "d", "5", "{\"ttl\":\"soon\"}".getBytes()))
                    .isInstanceOf(UploaderIOException.class).hasMessageContaining("invalid ttl soon");
            assertThatThrownBy(() -> manager.upload("seaweed", "e", "6", "not json".getBytes()))
                    .isInstanceOf(FileMetaNotValidException.class);
            // An unknown key on an existing volume surfaces the server's 404 in the exception
            // message.
            assertThatThrownBy(() -> manager.download("seaweed", a1 + ",ffffffff"))
                    .isInstanceOf(UploaderIOException.class).hasMessageContaining("404");
        });
    }

    /**
     * Cuts the volume id out of a returned path, which is the text between the /seaweed/ prefix
     * and the comma.
     */
    private static String volume(String path) {
        return path.substring("/seaweed/".length(), path.indexOf(','));
    }

    @Test
    void anEndpointThatDoesNotAnswerStopsStartup() {
        // Nothing answers on port 1, and the context is expected to fail to start.
        runner.withPropertyValues("nbms.uploaders.seaweed.endpoint=127.0.0.1:1").run(ctx -> assertThat(ctx).hasFailed());
    }
}
