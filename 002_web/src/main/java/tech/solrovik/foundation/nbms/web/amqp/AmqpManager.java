/*
 * Keeps the per-entry Rabbit objects by configuration key; AmqpAutoConfiguration fills it at
 * startup and callers read it through typed getters. Each register call wraps its arguments in an
 * AmqpHandler, and each getter looks the name up and returns one field of that handler.
 */
package tech.solrovik.foundation.nbms.web.amqp;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class AmqpManager {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private Map<String, AmqpHandler> handlers;

    public AmqpManager() {
        logger.info("initialize AMQP Manager");
        this.handlers = new HashMap<>();
    }

    /**
     * Putting a handler under an existing name replaces the earlier one, so the last registration
     * for a name wins.
     */
    public void register(String name, ConnectionFactory factory, RabbitTemplate template, SimpleRabbitListenerContainerFactory listenerFactory, RabbitAdmin admin) {
        this.handlers.put(name, new AmqpHandler(factory, template, listenerFactory, admin));
    }

    public void register(String name, ConnectionFactory factory, RabbitTemplate template, SimpleRabbitListenerContainerFactory listenerFactory, RabbitAdmin admin, RabbitAdminClient client) {
        this.handlers.put(name, new AmqpHandler(factory, template, listenerFactory, admin, client));
    }

    public ConnectionFactory getConnectionFactory(String name) {
        // An unknown name falls back to an empty handler, so getConnectionFactory("missing")
        // returns null. AmqpAutoConfiguration.onPreDestroy calls this method for each configured
        // key.
        return handlers.getOrDefault(name, new AmqpHandler()).getFactory();
    }

    public RabbitTemplate getRabbitTemplate(String name) {
        return handlers.getOrDefault(name, new AmqpHandler()).getTemplate();
    }

    public SimpleRabbitListenerContainerFactory getSimpleRabbitListenerContainerFactory(String name) {
        return handlers.getOrDefault(name, new AmqpHandler()).getListenerFactory();
    }

    public RabbitAdmin getRabbitAdmin(String name) {
        return handlers.getOrDefault(name, new AmqpHandler()).getAdmin();
    }

    public RabbitAdminClient getAdminClient(String name) {
        return handlers.getOrDefault(name, new AmqpHandler()).getClient();
    }
}
