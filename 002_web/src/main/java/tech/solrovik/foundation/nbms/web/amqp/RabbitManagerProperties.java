/*
 * Adds management API settings to Spring Boot's RabbitProperties for one broker entry.
 */
package tech.solrovik.foundation.nbms.web.amqp;

import org.springframework.boot.autoconfigure.amqp.RabbitProperties;

public class RabbitManagerProperties extends RabbitProperties {
    /**
     * Null means no management client is built for the entry.
     */
    private Integer managerPort;
    /**
     * False selects http for management requests; true selects https.
     */
    private Boolean managerSecure = false;

    public Integer getManagerPort() {
        return managerPort;
    }

    public void setManagerPort(Integer managerPort) {
        this.managerPort = managerPort;
    }

    public Boolean getManagerSecure() {
        return managerSecure;
    }

    public void setManagerSecure(Boolean managerSecure) {
        this.managerSecure = managerSecure;
    }
}
