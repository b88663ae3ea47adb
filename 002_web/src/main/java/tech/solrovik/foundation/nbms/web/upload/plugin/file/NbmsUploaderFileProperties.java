/*
 * Binds nbms.uploaders.file.bucket, the root directory for FileUploader. It defaults to "public",
 * which as a relative path resolves against the process working directory.
 */
package tech.solrovik.foundation.nbms.web.upload.plugin.file;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "nbms.uploaders.file")
public class NbmsUploaderFileProperties {
    private String bucket = "public";

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
}
