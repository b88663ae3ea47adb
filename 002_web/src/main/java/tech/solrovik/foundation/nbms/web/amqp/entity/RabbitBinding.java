/*
 * Jackson bean for one binding. Its getters keep the API's snake_case names, so Jackson maps keys
 * like destination_type without annotations, and unknown keys are skipped.
 */
package tech.solrovik.foundation.nbms.web.amqp.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of /api/queues/{vhost}/{queue}/bindings. The default exchange's binding has an empty
 * source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RabbitBinding {
    private String source;
    private String vhost;
    private String destination;
    /**
     * In RabbitMQ this is "queue" or "exchange", telling what destination names.
     */
    private String destination_type;
    private String routing_key;
    /**
     * The management API's handle for this binding, used in its URL to address one binding among
     * several with the same ends.
     */
    private String properties_key;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination_type() {
        return destination_type;
    }

    public void setDestination_type(String destination_type) {
        this.destination_type = destination_type;
    }

    public String getRouting_key() {
        return routing_key;
    }

    public void setRouting_key(String routing_key) {
        this.routing_key = routing_key;
    }

    public String getProperties_key() {
        return properties_key;
    }

    public void setProperties_key(String properties_key) {
        this.properties_key = properties_key;
    }
}
