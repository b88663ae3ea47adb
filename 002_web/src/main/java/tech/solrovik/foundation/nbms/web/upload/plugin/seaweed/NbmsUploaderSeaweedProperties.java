/*
 * Holds the settings bound under nbms.uploaders.seaweed: the master endpoint the uploader calls,
 * and whether the volume-server URLs it builds use https. ssl defaults to false.
 */
package tech.solrovik.foundation.nbms.web.upload.plugin.seaweed;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "nbms.uploaders.seaweed")
public class NbmsUploaderSeaweedProperties {
    private String endpoint;
    private Boolean ssl = false;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public Boolean getSsl() {
        return ssl;
    }

    public void setSsl(Boolean ssl) {
        this.ssl = ssl;
    }
}
