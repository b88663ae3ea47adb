/*
 * Holds the Rabbit objects built for one configured broker entry: the connection factory,
 * template, listener container factory, admin and an optional management client. AmqpManager
 * creates one handler per entry name through the four- or five-argument constructor and reads the
 * fields back through the getters.
 */
package tech.solrovik.foundation.nbms.web.amqp;

import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

public class AmqpHandler {

    private ConnectionFactory factory;
    private RabbitTemplate template;
    private SimpleRabbitListenerContainerFactory listenerFactory;
    private RabbitAdmin admin;
    /**
     * Null when the entry has no manager port, because in that case the four-argument constructor
     * is used.
     */
    private RabbitAdminClient client;

    /**
     * Leaves every field null. AmqpManager passes such an instance as the lookup default, so an
     * unknown name yields null instead of an exception.
     */
    public AmqpHandler() {

    }

    public AmqpHandler(ConnectionFactory factory, RabbitTemplate template, SimpleRabbitListenerContainerFactory listenerFactory, RabbitAdmin admin) {
        this.factory = factory;
        this.template = template;
        this.listenerFactory = listenerFactory;
        this.admin = admin;
    }

    public AmqpHandler(ConnectionFactory factory, RabbitTemplate template, SimpleRabbitListenerContainerFactory listenerFactory, RabbitAdmin admin, RabbitAdminClient client) {
        this.factory = factory;
        this.template = template;
        this.listenerFactory = listenerFactory;
        this.admin = admin;
        this.client = client;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public void setFactory(ConnectionFactory factory) {
        this.factory = factory;
    }

    public RabbitTemplate getTemplate() {
        return template;
    }

    public void setTemplate(RabbitTemplate template) {
        this.template = template;
    }

    public SimpleRabbitListenerContainerFactory getListenerFactory() {
        return listenerFactory;
    }

    public void setListenerFactory(SimpleRabbitListenerContainerFactory listenerFactory) {
        this.listenerFactory = listenerFactory;
    }

    public RabbitAdmin getAdmin() {
        return admin;
    }

    public void setAdmin(RabbitAdmin admin) {
        this.admin = admin;
    }

    public RabbitAdminClient getClient() {
        return client;
    }

    public void setClient(RabbitAdminClient client) {
        this.client = client;
    }
}
