/*
 * Binds nbms.uploaders.defaultUploader, the backend type that UploaderManager prefers as its
 * default. When it is unset it stays null and the first registered backend remains the default.
 */
package tech.solrovik.foundation.nbms.web.upload;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nbms.uploaders")
public class UploaderProperties {

    private String defaultUploader;

    public String getDefaultUploader() {
        return defaultUploader;
    }

    public void setDefaultUploader(String defaultUploader) {
        this.defaultUploader = defaultUploader;
    }
}
