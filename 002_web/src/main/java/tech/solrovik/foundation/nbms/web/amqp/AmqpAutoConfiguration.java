/*
 * Builds, for each broker entry bound under the "nbms" prefix, a caching connection factory, a
 * RabbitTemplate, a listener container factory and a RabbitAdmin. The template and the container
 * factory are registered as singletons named after the entry key, and all four objects are
 * recorded in one AmqpManager exposed as a bean. The work runs in the @PostConstruct callback,
 * after Spring has injected the properties and called setBeanFactory, because both are read there.
 * When an entry sets a manager port, a RabbitAdminClient is also built; its constructor's HTTP
 * check must pass or startup fails. On shutdown the @PreDestroy callback closes each entry's
 * connection factory through the manager.
 */
package tech.solrovik.foundation.nbms.web.amqp;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AmqpProperties.class)
public class AmqpAutoConfiguration implements BeanFactoryAware {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    AmqpProperties prop;

    private BeanFactory beanFactory;

    /**
     * Built together with this configuration object, so onPostConstruct fills the same instance
     * that the amqpManager bean method hands out; with proxyBeanMethods false, that method is a
     * plain call returning this field.
     */
    private final AmqpManager amqpManager = new AmqpManager();

    @Bean
    public AmqpManager amqpManager() {
        return amqpManager;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @PostConstruct
    public void onPostConstruct() {
        // registerSingleton is declared on ConfigurableBeanFactory, not on BeanFactory, so the
        // factory Spring passed to setBeanFactory is cast before any entry is handled.
        ConfigurableBeanFactory configurableBeanFactory = (ConfigurableBeanFactory) beanFactory;

        // With no entries configured nothing is registered and the manager stays empty, so every
        // lookup on it returns null.
        if (prop != null && prop.getAmqp() != null && prop.getAmqp().size() > 0)
            prop.getAmqp().forEach((k, x) -> {
                CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
                connectionFactory.setHost(x.getHost());
                connectionFactory.setPort(x.getPort());
                connectionFactory.setVirtualHost(x.getVirtualHost());
                connectionFactory.setUsername(x.getUsername());
                connectionFactory.setPassword(x.getPassword());

                RabbitTemplate template = new RabbitTemplate(connectionFactory);

                // Bean names are derived from the entry key: key "main" yields
                // "main-RabbitTemplate" and "main-RabbitContainer", and the latter can be used as
                // a listener containerFactory name.
                String templateName = k + "-RabbitTemplate";
                configurableBeanFactory.registerSingleton(templateName, template);
                logger.info("添加 rabbitTemplate bean: {}", templateName);

                SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
                factory.setConnectionFactory(connectionFactory);

                String containerFactoryName = k + "-RabbitContainer";
                configurableBeanFactory.registerSingleton(containerFactoryName, factory);
                logger.info("添加 containerFactory bean: {}", containerFactoryName);

                // The RabbitAdmin gets no bean of its own and is reachable only through the
                // manager.
                RabbitAdmin admin = new RabbitAdmin(connectionFactory);

                // Without a manager port no management client is built, and getAdminClient returns
                // null for this key.
                if (x.getManagerPort() != null) {
                    try {
                        RabbitAdminClient cln = new RabbitAdminClient(x);
                        // amqpManager() returns the one manager that is also the bean, so every
                        // entry lands in it, without a circular reference to this configuration.
                        amqpManager().register(k, connectionFactory, template, factory, admin, cln);
                    } catch (IOException e) {
                        // The checked exception from the client's overview request is rethrown
                        // unchecked so that it can leave the lambda and abort context startup.
                        throw new RuntimeException("已配置 AMQP 管理端口，测试连接失败: " + e.getMessage());
                    }
                } else {
                    amqpManager().register(k, connectionFactory, template, factory, admin);
                }
            });
    }

    /**
     * The connection factories are no beans of their own, so their broker connections are closed
     * here when the context closes.
     */
    @PreDestroy
    public void onPreDestroy() {
        // Walks the same property keys as startup, so each key finds its own factory; the cast
        // holds because onPostConstruct stores only CachingConnectionFactory instances.
        if (prop != null && prop.getAmqp() != null)
            prop.getAmqp().keySet().forEach(k -> ((CachingConnectionFactory) amqpManager.getConnectionFactory(k)).destroy());
    }
}
