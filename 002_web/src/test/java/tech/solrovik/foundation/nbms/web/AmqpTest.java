/*
 * Integration tests that start the AMQP auto-configuration against a live RabbitMQ and check the
 * beans it builds for one named connection entry, then drive the management client. Each test gets
 * a fresh context from the shared runner. Tests that need the management client add a
 * manager-port. The management tests create users, exchanges, queues and bindings under fixed
 * nbms-test names and remove them at the end, so a run that fails midway can leave them on the
 * broker.
 */
package tech.solrovik.foundation.nbms.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import tech.solrovik.foundation.nbms.web.amqp.AmqpAutoConfiguration;
import tech.solrovik.foundation.nbms.web.amqp.AmqpManager;
import tech.solrovik.foundation.nbms.web.amqp.RabbitAdminClient;

/**
 * Needs RabbitMQ on 127.0.0.1 with its management plugin, the virtual host "nbms" and the
 * administrator nbms/nbms (stubs/start.sh).
 */
class AmqpTest {
    /**
     * Each nbms.amqp.<name>.* group defines one entry, and here only "main" exists, so lookups for
     * any other name are expected to return null.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AmqpAutoConfiguration.class))
            .withPropertyValues("nbms.amqp.main.host=127.0.0.1", "nbms.amqp.main.port=5672", "nbms.amqp.main.virtual-host=nbms",
                    "nbms.amqp.main.username=nbms", "nbms.amqp.main.password=nbms");

    @Test
    void namedEntriesGiveTheirBeansAndCarryMessages() {
        runner.run(ctx -> {
            AmqpManager manager = ctx.getBean(AmqpManager.class);
            // Beans are registered under the entry name plus a suffix, and the manager's lookups
            // must hand back these very instances.
            RabbitTemplate template = ctx.getBean("main-RabbitTemplate", RabbitTemplate.class);
            assertThat(manager.getRabbitTemplate("main")).isSameAs(template);
            assertThat(manager.getSimpleRabbitListenerContainerFactory("main")).isSameAs(ctx.getBean("main-RabbitContainer"));
            assertThat(manager.getConnectionFactory("main")).isSameAs(template.getConnectionFactory());
            assertThat(manager.getRabbitAdmin("main").getRabbitTemplate().getConnectionFactory()).isSameAs(template.getConnectionFactory());
            // Without a manager-port no management HTTP client is built, so callers must
            // null-check it.
            assertThat(manager.getAdminClient("main")).isNull();

            // Declares an exclusive, auto-delete queue whose name the broker chooses and
            // declareQueue returns. The queue goes away with its connection, so it needs no
            // cleanup.
            String queue = manager.getRabbitAdmin("main").declareQueue(new Queue("", false, true, true));
            // The default exchange routes by queue name, so the message lands in the queue just
            // declared. receiveAndConvert then waits up to 5000 ms for it.
            template.convertAndSend("", queue, "hello rabbit");
            assertThat(template.receiveAndConvert(queue, 5000)).isEqualTo("hello rabbit");

            assertThat(manager.getRabbitTemplate("other")).isNull();
            assertThat(manager.getConnectionFactory("other")).isNull();
            assertThat(manager.getSimpleRabbitListenerContainerFactory("other")).isNull();
            assertThat(manager.getRabbitAdmin("other")).isNull();
            assertThat(manager.getAdminClient("other")).isNull();
        });
    }

    @Test
    void managementClientComesWithTheManagerPort() {
        runner.withPropertyValues("nbms.amqp.main.manager-port=15672")
                .run(ctx -> assertThat(ctx.getBean(AmqpManager.class).getAdminClient("main")).isNotNull());
        // When a management port is set and the password is wrong, the startup connection check
        // fails, so the whole context fails instead of yielding a client that breaks later.
        runner.withPropertyValues("nbms.amqp.main.manager-port=15672", "nbms.amqp.main.password=wrong").run(ctx ->
                assertThat(ctx).getFailure().hasStackTraceContaining("已配置 AMQP 管理端口，测试连接失败"));
    }

    @Test
    void usersAndPermissions() {
        runner.withPropertyValues("nbms.amqp.main.manager-port=15672").run(ctx -> {
            RabbitAdminClient client = ctx.getBean(AmqpManager.class).getAdminClient("main");
            client.addUser("nbms-test-user", "secret", null);
            assertThat(client.getUser("nbms-test-user").getName()).isEqualTo("nbms-test-user");
            assertThat(client.checkUser("nbms-test-user")).isTrue();

            // The arguments are the configure, write and read patterns, in that order. As the next
            // assertion shows, the permissions land on the entry's virtual host.
            client.addPermission("nbms-test-user", "^cfg", "^w", "^r");
            assertThat(client.getPermissions("nbms-test-user")).singleElement().satisfies(p -> {
                assertThat(p.getVhost()).isEqualTo("nbms");
                assertThat(p.getConfigure() + p.getWrite() + p.getRead()).isEqualTo("^cfg^w^r");
            });
            client.addTopicPermission("nbms-test-user", "amq.topic", "^w", "^r");
            assertThat(client.getTopicPermissions("nbms-test-user")).singleElement()
                    .satisfies(p -> assertThat(p.getExchange() + p.getWrite() + p.getRead()).isEqualTo("amq.topic^w^r"));

            // Removal runs in the reverse order of creation. After delUser, getUser returns null
            // instead of throwing, and checkUser turns false.
            client.delTopicPermission("nbms-test-user", "amq.topic");
            assertThat(client.getTopicPermissions("nbms-test-user")).isEmpty();
            client.delPermission("nbms-test-user");
            assertThat(client.getPermissions("nbms-test-user")).isEmpty();
            client.delUser("nbms-test-user");
            assertThat(client.getUser("nbms-test-user")).isNull();
            assertThat(client.checkUser("nbms-test-user")).isFalse();
        });
    }

    @Test
    void exchangesQueuesAndBindings() {
        runner.withPropertyValues("nbms.amqp.main.manager-port=15672").run(ctx -> {
            AmqpManager manager = ctx.getBean(AmqpManager.class);
            RabbitAdminClient client = manager.getAdminClient("main");
            RabbitAdmin admin = manager.getRabbitAdmin("main");
            client.addExchange("nbms-test-ex", "topic", false, false, false, null);
            client.addExchange("nbms-test-ex2", "direct", false, false, false, null);
            client.addQueue("nbms-test-q", false, false, null);
            assertThat(admin.getQueueProperties("nbms-test-q")).isNotNull();

            client.bindQueue("nbms-test-ex", "nbms-test-q", "a.b", null);
            client.bindQueue("nbms-test-ex", "nbms-test-q", "c.d", null);
            client.bindQueue("nbms-test-ex2", "nbms-test-q", "e", null);
            // Each key is the source and the routing key joined by a colon. The entry with nothing
            // before the colon is the default-exchange binding that every queue carries, and none
            // of the clear calls below removes it.
            assertThat(keys(client)).containsExactlyInAnyOrder(":nbms-test-q", "nbms-test-ex:a.b", "nbms-test-ex:c.d", "nbms-test-ex2:e");
            manager.getRabbitTemplate("main").convertAndSend("nbms-test-ex", "a.b", "routed");
            assertThat(manager.getRabbitTemplate("main").receiveAndConvert("nbms-test-q", 5000)).isEqualTo("routed");

            client.unbindQueue("nbms-test-ex", "nbms-test-q", "a.b");
            assertThat(keys(client)).containsExactlyInAnyOrder(":nbms-test-q", "nbms-test-ex:c.d", "nbms-test-ex2:e");
            // Drops every binding between this exchange and the queue, which here is only c.d, and
            // leaves bindings from other exchanges alone.
            client.clearBindingsAtExchangeForQueue("nbms-test-ex", "nbms-test-q");
            assertThat(keys(client)).containsExactlyInAnyOrder(":nbms-test-q", "nbms-test-ex2:e");
            client.bindQueue("nbms-test-ex", "nbms-test-q", "f", null);
            // Drops the queue's bindings from all exchanges, including the f binding just added,
            // so only the default-exchange one remains.
            client.clearBindingsForQueue("nbms-test-q");
            assertThat(keys(client)).containsExactly(":nbms-test-q");

            client.delQueue("nbms-test-q");
            assertThat(admin.getQueueProperties("nbms-test-q")).isNull();
            client.delExchange("nbms-test-ex");
            client.delExchange("nbms-test-ex2");
            // Binding to a deleted exchange surfaces the broker's not_found error in the thrown
            // message.
            assertThatThrownBy(() -> client.bindQueue("nbms-test-ex", "nbms-test-q2", "x", null)).hasMessageContaining("not_found");

            // Blank names and a null routing key are refused with the client's own messages rather
            // than a broker error, even though "ex" and "q" do not exist.
            assertThatThrownBy(() -> client.addQueue(" ", false, false, null)).hasMessage("请输入 queue 名称");
            assertThatThrownBy(() -> client.delExchange("")).hasMessage("请输入 exchange 名称");
            assertThatThrownBy(() -> client.bindQueue("ex", "q", null, null)).hasMessage("请输入 routing key");
        });
    }

    /**
     * Flattens the queue's bindings into source:routing key strings, so the assertions compare
     * plain text and ignore the other binding fields.
     */
    private static java.util.List<String> keys(RabbitAdminClient client) throws java.io.IOException {
        return client.listBindingsForQueue("nbms-test-q").stream()
                .map(b -> b.getSource() + ":" + b.getRouting_key()).collect(Collectors.toList());
    }
}
