/*
 * Talks to the RabbitMQ management HTTP API for one host, port and virtual host. The constructor
 * sets up an executor with basic-auth credentials and requires GET /api/overview to answer 200
 * before the client can be used. Each public method validates its arguments with Assert, builds a
 * path under the configured vhost and a map body, and calls add (PUT), update (POST), delete or
 * get. All four helpers funnel into request, which serializes the body with Jackson, sends it and
 * maps the status. Readers decode the returned bytes into entity types through TypeReference.
 */
package tech.solrovik.foundation.nbms.web.amqp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import tech.solrovik.foundation.nbms.web.amqp.entity.RabbitBinding;
import tech.solrovik.foundation.nbms.web.amqp.entity.RabbitPermission;
import tech.solrovik.foundation.nbms.web.amqp.entity.RabbitTopicPermission;
import tech.solrovik.foundation.nbms.web.amqp.entity.RabbitUser;

public class RabbitAdminClient {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final String host;
    private final int mport;
    private final String vhost;
    private final boolean secure;
    private final Executor executor;
    private final ObjectMapper om = new ObjectMapper();

    public RabbitAdminClient(RabbitManagerProperties prop) throws IOException {
        this.host = prop.getHost();
        // Unboxing requires a non-null manager port; AmqpAutoConfiguration constructs this client
        // only when one is set.
        this.mport = prop.getManagerPort();
        this.vhost = prop.getVirtualHost();
        // Unboxed from the property, which defaults to false, so http is used unless https is
        // configured.
        this.secure = prop.getManagerSecure();

        // The credentials are scoped to this host and port, so every later request sent through
        // this executor carries them.
        this.executor = Executor.newInstance()
                .auth(new HttpHost(host, mport), prop.getUsername(), prop.getPassword());
        // The probe checks reachability and credentials at construction time. Any status other
        // than exactly 200 fails it, including other 2xx codes.
        HttpResponse res = this.executor.execute(Request.Get(
                new URIBuilder()
                        .setHost(host)
                        .setPort(mport)
                        .setScheme(this.secure ? "https" : "http")
                        .setPath("/api/overview")
                        .toString()
        )).returnResponse();
        if (res.getStatusLine().getStatusCode() != 200)
            throw new IOException("AMQP 服务器管理中心连接失败："
                    + prop.getUsername() + "@" + this.host + ":" + this.mport
                    + " -> "
                    + res.getStatusLine().getReasonPhrase());
    }


    public void addUser(
            String user,
            String pass,
            String tags
    ) throws IOException {
        // Assert.hasText rejects null, empty and whitespace-only values with
        // IllegalArgumentException before any request is sent.
        Assert.hasText(user, "请输入 amqp 用户名");
        Assert.hasText(pass, "请输入 amqp 密码");
        Map<String, String> param = new HashMap<>();
        param.put("username", user);
        param.put("password", pass);
        // A null tags value is sent as an empty string, so the user is created without tags.
        param.put("tags", tags == null ? "" : tags);
        add("/api/users/" + user, param);
    }

    /**
     * Deleting a user that does not exist returns normally, because request maps a 404 on DELETE
     * to null.
     */
    public void delUser(
            String user
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        delete("/api/users/" + user);
    }

    /**
     * Returns null when the server answers 404 for this user.
     */
    public RabbitUser getUser(
            String user) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        return get(new TypeReference<RabbitUser>() {
        }, "/api/users/" + user);
    }

    public boolean checkUser(
            String user
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        RabbitUser ue = get(new TypeReference<RabbitUser>() {
        }, "/api/users/" + user);
        // True only when the user was found and the name returned by the server equals the
        // argument, ignoring case.
        return ue != null && user.equalsIgnoreCase(ue.getName());
    }

    /**
     * For example, addPermission("app", ".*", ".*", ".*") sends PUT /api/permissions/{vhost}/app
     * with those three patterns. A null pattern is sent as an empty string.
     */
    public void addPermission(
            String user,
            String configure,
            String write,
            String read
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        Map<String, String> param = new HashMap<>();
        param.put("username", user);
        param.put("vhost", this.vhost);
        param.put("configure", configure == null ? "" : configure);
        param.put("write", write == null ? "" : write);
        param.put("read", read == null ? "" : read);
        add("/api/permissions/" + this.vhost + "/" + user, param);
    }

    public void delPermission(
            String user
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        delete("/api/permissions/" + this.vhost + "/" + user);
    }

    /**
     * The path is keyed by the user alone, not by the configured vhost.
     */
    public List<RabbitPermission> getPermissions(
            String user
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        return get(new TypeReference<List<RabbitPermission>>() {
        }, "/api/users/" + user + "/permissions");
    }

    public void addTopicPermission(
            String user,
            String exchange,
            String write,
            String read
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        Map<String, String> param = new HashMap<>();
        param.put("username", user);
        param.put("vhost", this.vhost);
        param.put("exchange", exchange == null ? "" : exchange);
        param.put("write", write == null ? "" : write);
        param.put("read", read == null ? "" : read);
        add("/api/topic-permissions/" + this.vhost + "/" + user, param);
    }

    /**
     * The exchange is required because it is the last path segment, so only that exchange's topic
     * permission is removed.
     */
    public void delTopicPermission(
            String user,
            String exchange
    ) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        Assert.hasText(exchange, "请输入 exchange 名称");
        delete("/api/topic-permissions/" + this.vhost + "/" + user + "/" + exchange);
    }

    public List<RabbitTopicPermission> getTopicPermissions(String user) throws IOException {
        Assert.hasText(user, "请输入 amqp 用户名");
        return get(new TypeReference<List<RabbitTopicPermission>>() {
        }, "/api/users/" + user + "/topic-permissions");
    }

    /**
     * 添加交换机
     */
    public void addExchange(
            String name,
            String type,
            boolean durable,
            boolean autoDelete,
            boolean internal,
            Map<String, Object> arguments
    ) throws IOException {
        Assert.hasText(name, "请输入 exchange 名称");
        Assert.hasText(type, "请输入 exchange 类型");
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("vhost", this.vhost);
        param.put("type", type);
        // Flags go out as the strings "true" or "false"; a null arguments map is replaced by an
        // empty one, so the JSON always has an object there.
        param.put("durable", String.valueOf(durable));
        param.put("auto_delete", String.valueOf(autoDelete));
        param.put("internal", String.valueOf(internal));
        param.put("arguments",
                arguments == null ? new HashMap<String, Object>() : arguments);
        add("/api/exchanges/" + this.vhost + "/" + name, param);
    }

    /**
     * 删除交换机
     */
    public void delExchange(String name) throws IOException {
        Assert.hasText(name, "请输入 exchange 名称");
        delete("/api/exchanges/" + this.vhost + "/" + name);
    }

    /**
     * 添加队列
     */
    public void addQueue(
            String name,
            boolean durable,
            boolean autoDelete,
            Map<String, Object> arguments
    ) throws IOException {
        Assert.hasText(name, "请输入 queue 名称");
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("vhost", this.vhost);
        param.put("durable", String.valueOf(durable));
        param.put("auto_delete", String.valueOf(autoDelete));
        param.put("arguments",
                arguments == null ? new HashMap<String, Object>() : arguments);
        add("/api/queues/" + this.vhost + "/" + name, param);
    }

    /**
     * 删除队列
     */
    public void delQueue(String name) throws IOException {
        Assert.hasText(name, "请输入 queue 名称");
        delete("/api/queues/" + this.vhost + "/" + name);
    }

    /**
     * For example, bindQueue("ex", "q1", "rk", null) POSTs to the bindings path for exchange ex
     * and queue q1 with routing_key "rk", destination_type "q" and empty arguments.
     */
    public void bindQueue(
            String exchangeName,
            String queueName,
            String routingKey,
            Map<String, Object> arguments
    ) throws IOException {
        Assert.hasText(exchangeName, "请输入 exchange 名称");
        Assert.hasText(queueName, "请输入 queue 名称");
        Assert.hasText(routingKey, "请输入 routing key");
        Map<String, Object> param = new HashMap<>();
        param.put("vhost", this.vhost);
        param.put("destination", queueName);
        param.put("destination_type", "q");
        param.put("source", exchangeName);
        param.put("routing_key", routingKey);
        param.put("arguments",
                arguments == null ? new HashMap<String, Object>() : arguments);
        update("api/bindings/" + this.vhost + "/e/" + exchangeName + "/q/" + queueName, param);
    }

    /**
     * Returns null when the server answers 404 for the queue.
     */
    public List<RabbitBinding> listBindingsForQueue(String queueName) throws IOException {
        Assert.hasText(queueName, "请输入 queue 名称");
        return get(new TypeReference<List<RabbitBinding>>() {
        }, "api/queues/" + this.vhost + "/" + queueName + "/bindings");
    }

    /**
     * The routing key is appended as the final segment that names the binding to delete.
     */
    public void unbindQueue(String exchangeName, String queueName, String routingKey) throws IOException {
        Assert.hasText(exchangeName, "请输入 exchange 名称");
        Assert.hasText(queueName, "请输入 queue 名称");
        Assert.hasText(routingKey, "请输入 routing key");

        delete("api/bindings/" + this.vhost + "/e/" + exchangeName + "/q/" + queueName + "/" + routingKey);
    }

    /**
     * Bindings with a blank source are skipped, since every queue has one to the default exchange
     * that the API does not delete. For example, the bindings {source ""} and {source "ex",
     * routing_key "rk"} lead to a single DELETE for ex/q1/rk.
     */
    public void clearBindingsForQueue(String queueName) throws IOException {
        Assert.hasText(queueName, "请输入 queue 名称");
        List<RabbitBinding> bindings = listBindingsForQueue(queueName);
        for (RabbitBinding x : bindings)
            if (x.getSource().trim().length() > 0) {
                delete("api/bindings/"
                        + this.vhost + "/e/" + x.getSource() + "/q/" + x.getDestination() + "/" + x.getRouting_key());
            }
    }

    /**
     * Only bindings whose trimmed source equals exchangeName, ignoring case, are deleted; each one
     * is removed by its own routing key.
     */
    public void clearBindingsAtExchangeForQueue(String exchangeName, String queueName) throws IOException {
        Assert.hasText(exchangeName, "请输入 exchange 名称");
        Assert.hasText(queueName, "请输入 queue 名称");
        List<RabbitBinding> bindings = listBindingsForQueue(queueName);
        for (RabbitBinding x : bindings)
            if (x.getSource().trim().length() > 0 && x.getSource().trim().equalsIgnoreCase(exchangeName)) {
                delete("api/bindings/"
                        + this.vhost + "/e/" + x.getSource() + "/q/" + x.getDestination() + "/" + x.getRouting_key());
            }
    }



    /**
     * Builds the URI from the scheme, host, port and path on every call. A null body becomes an
     * empty array; only the POST and PUT branches attach it, with a JSON content type.
     */
    private byte[] request(HttpMethod method, String path, Object body) throws IOException {
        URI uri = URI.create(new URIBuilder()
                .setHost(host)
                .setPort(mport)
                .setScheme(secure ? "https" : "http")
                .setPath(path)
                .toString());
        byte[] param = body == null ? new byte[0] : om.writeValueAsBytes(body);

        Request req;
        switch (method) {
            case post:
                req = Request.Post(uri)
                        .setHeader("Content-Type", "application/json")
                        .bodyByteArray(param);
                break;
            case put:
                req = Request.Put(uri)
                        .setHeader("Content-Type", "application/json")
                        .bodyByteArray(param);
                break;
            case delete:
                req = Request.Delete(uri);
                break;
            // get and any other value fall through to a plain GET.
            default:
                req = Request.Get(uri);
                break;
        }

        HttpResponse resp = this.executor.execute(req).returnResponse();
        // Reads the whole response entity into memory; a missing entity or content stream leaves
        // the body null. On error that body, decoded as UTF-8, becomes the exception message, with
        // the reason phrase used when there is no body.
        byte[] resBody = resp.getEntity() == null || resp.getEntity().getContent() == null ? null :
                IOUtils.toByteArray(resp.getEntity().getContent());

        // 2xx 为正常响应；404 仅对查询和删除视为不存在并返回 null
        if (resp.getStatusLine().getStatusCode() < 200 || resp.getStatusLine().getStatusCode() >= 300)
            if (resp.getStatusLine().getStatusCode() == 404)
                if (method == HttpMethod.post || method == HttpMethod.put)
                    throw new IOException(resBody == null ? resp.getStatusLine().getReasonPhrase() : new String(resBody, StandardCharsets.UTF_8));
                else return null;
            else throw new IOException(resBody == null ? resp.getStatusLine().getReasonPhrase() : new String(resBody, StandardCharsets.UTF_8));
        else return resBody;
    }

    private void delete(String path) throws IOException  {
        request(HttpMethod.delete, path, null);
    }

    /**
     * add sends PUT and update sends POST; the public methods choose between them by the API's
     * verb for each resource.
     */
    private void add(String path, Object obj) throws IOException {
        request(HttpMethod.put, path, obj);
    }

    private void update(String path, Object obj) throws IOException {
        request(HttpMethod.post, path, obj);
    }

    private <T> T get(TypeReference<T> ref, String path) throws IOException  {
        byte[] body = request(HttpMethod.get, path, null);
        // A null body, which only comes from a 404 on GET, is returned as null without being
        // deserialized.
        return body == null ? null : om.readValue(body, ref);
    }

    /**
     * The lowercase constants only choose the request builder in request.
     */
    enum HttpMethod {
        get, post, put, delete
    }
}
