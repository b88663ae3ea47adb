package tech.solrovik.foundation.nbms.web.response;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nbms.api")
public class ApiProperties {
    /**
     * Ant path patterns of the requests LoggingFilter logs. Null logs nothing.
     */
    private List<String> logging;
    /**
     * When true, the stack trace of an unmapped RuntimeException goes out as data.
     */
    private boolean debug = false;

    public List<String> getLogging() {
        return logging;
    }

    public void setLogging(List<String> logging) {
        this.logging = logging;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
