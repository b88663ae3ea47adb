package tech.solrovik.foundation.nbms.web.amqp.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the management API's /api/users/{name} gives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RabbitUser {
    private String name;
    /**
     * A comma-separated string on older servers, a list on newer ones.
     */
    private Object tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTags() {
        return tags;
    }

    public void setTags(Object tags) {
        this.tags = tags;
    }
}
