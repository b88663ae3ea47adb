/*
 * Holds the settings bound from the nbms.uploaders.oss properties: the endpoint, the bucket name,
 * the key and the secret, each read and written through its own getter and setter.
 */
package tech.solrovik.foundation.nbms.web.uploaders.oss;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot fills these fields through the setters once the class is registered as configuration
 * properties, so nbms.uploaders.oss.bucket=nbms ends up in bucket; any property left out keeps its
 * field null.
 */
@ConfigurationProperties(prefix = "nbms.uploaders.oss")
public class NbmsUploaderOssProperties {
    private String endpoint;
    private String bucket;
    private String key;
    private String secret;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
