/*
 * Jackson bean for one user's permissions on one vhost. Unknown keys are skipped.
 */
package tech.solrovik.foundation.nbms.web.amqp.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of /api/users/{name}/permissions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RabbitPermission {
    private String user;
    private String vhost;
    /**
     * RabbitMQ treats configure, write and read as regular expressions matched against resource
     * names; an empty string matches nothing.
     */
    private String configure;
    private String write;
    private String read;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getConfigure() {
        return configure;
    }

    public void setConfigure(String configure) {
        this.configure = configure;
    }

    public String getWrite() {
        return write;
    }

    public void setWrite(String write) {
        this.write = write;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }
}
