/*
 * Binds the map at nbms.amqp; each key names one broker entry and becomes the prefix of that
 * entry's bean names.
 */
package tech.solrovik.foundation.nbms.web.amqp;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nbms")
public class AmqpProperties {
    private Map<String, RabbitManagerProperties> amqp;

    public Map<String, RabbitManagerProperties> getAmqp() {
        return amqp;
    }

    public void setAmqp(Map<String, RabbitManagerProperties> amqp) {
        this.amqp = amqp;
    }
}
