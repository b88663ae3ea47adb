/*
 * Bound by Spring Boot from nbms.cors.*. The arrays accept comma-separated or indexed values, and
 * each stays null when its property is absent.
 */
package tech.solrovik.foundation.nbms.web.cors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nbms.cors")
public class CorsProperties {
    /**
     * A primitive, so an absent nbms.cors.enabled reads as false.
     */
    private boolean enabled;
    private String[] domain;
    private String[] method;
    private String[] header;
    private String[] expose;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getDomain() {
        return domain;
    }

    public void setDomain(String[] domain) {
        this.domain = domain;
    }

    public String[] getMethod() {
        return method;
    }

    public void setMethod(String[] method) {
        this.method = method;
    }

    public String[] getHeader() {
        return header;
    }

    public void setHeader(String[] header) {
        this.header = header;
    }

    public String[] getExpose() {
        return expose;
    }

    public void setExpose(String[] expose) {
        this.expose = expose;
    }
}
