package tech.solrovik.foundation.nbms.web.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import tech.solrovik.foundation.nbms.web.response.ApiException;

/**
 * HTTP client 封装, 主要特性如下: <p/>
 * 1. 非2xx的返回以ApiException抛出, 其中带有返回的body <p/>
 * 2. 通过构造方法传入ObjectMapper提供了请求和返回体的序列化支持 <p/>
 * 3. 支持post,put,patch,delete,get,head,options,trace请求方式 <p/>
 */
public class HttpSender {

    /**
     * Serializes request bodies and parses responses, so its settings govern both directions. The
     * instance passed in is shared, not copied.
     */
    private ObjectMapper om;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private CloseableHttpClient httpClient;
    private PoolingHttpClientConnectionManager phccm;
    /**
     * true means no live client. activate and deactivate act only when the flag differs from the
     * state they produce.
     */
    private boolean closed = true;

    /**
     * 构造httpSender, 可以在deactivate后再次调用activate, 复用本实例。
     * @param om jackson序列化基类, 一般由springboot传入, 单例
     */
    public HttpSender(ObjectMapper om) {
        this.om = om;
        // The sender is usable right after construction. activate is needed only after deactivate.
        activate();
    }

    /**
     * 发送http请求的核心逻辑, 主要特性是使用了Jackson序列化请求体
     * @param secure true http请求方式为https, false http请求方式为http
     * @param method http请求方式 post,put,patch,delete,get,head,options,trace
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body 序列化的http请求body数据,为null时发送"{}"
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String send(boolean secure, String method, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        // A null body is sent as the JSON text {}, so POST, PUT and PATCH through this overload
        // always carry a body. Any non-null value is serialized, including a String whose static
        // type is Object: abc goes out as "abc" with quotes.
        String obj = body == null ? "{}" : om.writeValueAsString(body);
        return send(secure, method, url, headers, query, obj);
    }

    /**
     * 发送http请求的核心逻辑
     * @param secure true http请求方式为https, false http请求方式为http
     * @param method http请求方式 post,put,patch,delete,get,head,options,trace
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求body数据, 可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String send(boolean secure, String method, String url, Map<String, String> headers, Map<String, String> query, String body) throws IOException,URISyntaxException {

        // Both checks throw IllegalArgumentException before any URI is built. The method name is
        // matched in lower case, so POST and post are equal.
        Assert.hasText(method, "请填写 http 请求方式");
        Assert.hasText(url, "请填写 http 请求地址");
        URI uri = buildUrl(secure, url, query);
        logger.info("url = {}", uri.toString());
        switch (method.toLowerCase()) {
            case "post": {
                HttpPost request = new HttpPost(uri);
                // Only POST, PUT and PATCH attach a body. With a null body the request is sent
                // without an entity.
                if(body != null) {
                    request.setEntity(buildBodyEntity(body));
                }
                logger.info("SEND-REQ POST {} >> {}", request.getURI().toString(), body);
                return sendHttp(request, headers);
            }
            case "put": {
                HttpPut request = new HttpPut(uri);
                if(body != null) {
                    request.setEntity(buildBodyEntity(body));
                }
                logger.info("SEND-REQ PUT {} >> {}", request.getURI().toString(), body);
                return sendHttp(request, headers);
            }
            case "patch": {
                HttpPatch request = new HttpPatch(uri);
                if(body != null) {
                    request.setEntity(buildBodyEntity(body));
                }
                logger.info("SEND-REQ PATCH {} >> {}", request.getURI().toString(), body);
                return sendHttp(request, headers);
            }
            // From here on the body argument is never used, whatever was passed.
            case "get": {
                HttpGet request = new HttpGet(uri);
                logger.info("SEND-REQ GET {}", request.getURI().toString());
                return sendHttp(request, headers);
            }
            case "delete": {
                HttpDelete request = new HttpDelete(uri);
                logger.info("SEND-REQ DELETE {}", request.getURI().toString());
                return sendHttp(request, headers);
            }
            case "head": {
                HttpHead request = new HttpHead(uri);
                logger.info("SEND-REQ HEAD {}", request.getURI().toString());
                return sendHttp(request, headers);
            }
            case "options": {
                HttpOptions request = new HttpOptions(uri);
                logger.info("SEND-REQ OPTIONS {}", request.getURI().toString());
                return sendHttp(request, headers);
            }
            case "trace": {
                HttpTrace request = new HttpTrace(uri);
                logger.info("SEND-REQ TRACE {}", request.getURI().toString());
                return sendHttp(request, headers);
            }
            // ProtocolException is an IOException, so an unknown method reaches callers through
            // the same throws clause as transport errors.
            default:
                throw new ProtocolException("无效的请求类型: " + method);
        }
    }

    /**
     * 发送POST请求,但结果是直接取对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T post(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        // Through the Object-body overload a null body is posted as {}, not as an empty request.
        // The same holds for put.
        return send(type, false, "post", url, headers, query, body);
    }

    /**
     * 发送POST请求,但结果是直接取对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T postSecure(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, true, "post", url, headers, query, body);
    }

    /**
     * 发送POST请求,但结果是直接取对象的请求
     * @param type 返回类型的class
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T post(Class<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, false, "post", url, headers, query, body);
    }

    /**
     * 发送POST请求,但结果是直接取对象的请求
     * @param type 返回类型的class
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T postSecure(Class<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, true, "post", url, headers, query, body);
    }

    /**
     * 发送POST请求,直接取response字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String post(String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException, URISyntaxException {
        return send(false, "post", url, headers, query, body);
    }

    /**
     * 发送POST请求,直接取response字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String postSecure(String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException, URISyntaxException {
        return send(true, "post", url, headers, query, body);
    }

    /**
     * 发送GET请求,但结果是直接取对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T get(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        // The literal null picks the String-body overload, the most specific one, so no {} is
        // serialized. The GET branch would drop a body anyway.
        return send(type, false, "get", url, headers, query, null);
    }

    /**
     * 发送GET请求,但结果是直接取对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T getSecure(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        return send(type, true, "get", url, headers, query, null);
    }

    /**
     * 发送GET请求,但结果是直接取对象的请求
     * @param type 返回类型的class
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T get(Class<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        // Only an Object-body overload takes a Class, so null here becomes {}, which the GET
        // branch then discards. The same applies to the delete overloads taking a Class.
        return send(type, false, "get", url, headers, query, null);
    }

    /**
     * 发送GET请求,但结果是直接取对象的请求
     * @param type 返回类型的class
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T getSecure(Class<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        return send(type, true, "get", url, headers, query, null);
    }

    /**
     * 发送GET请求, 直接取response字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String get(String url, Map<String, String> headers, Map<String, String> query) throws IOException, URISyntaxException {
        return send(false, "get", url, headers, query, null);
    }

    /**
     * 发送GET请求, 直接取response字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String getSecure(String url, Map<String, String> headers, Map<String, String> query) throws IOException, URISyntaxException {
        return send(true, "get", url, headers, query, null);
    }

    /**
     * 发送PUT请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T put(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, false, "put", url, headers, query, body);
    }

    /**
     * 发送PUT请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T putSecure(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, true, "put", url, headers, query, body);
    }

    /**
     * 发送PUT请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T put(Class<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, false, "put", url, headers, query, body);
    }

    /**
     * 发送PUT请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T putSecure(Class<T> type, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        return send(type, true, "put", url, headers, query, body);
    }

    /**
     * 发送PUT请求， 直接返回字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String put(String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException, URISyntaxException {
        return send(false, "put", url, headers, query, body);
    }

    /**
     * 发送PUT请求， 直接返回字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String putSecure(String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException, URISyntaxException {
        return send(true, "put", url, headers, query, body);
    }

    /**
     * 发送DELETE请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T delete(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        return send(type, false, "delete", url, headers, query, null);
    }

    /**
     * 发送DELETE请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T deleteSecure(TypeReference<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        return send(type, true, "delete", url, headers, query, null);
    }

    /**
     * 发送DELETE请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T delete(Class<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        return send(type, false, "delete", url, headers, query, null);
    }

    /**
     * 发送DELETE请求， 直接返回对象的请求
     * @param type 返回类型
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T deleteSecure(Class<T> type, String url, Map<String, String> headers, Map<String, String> query) throws IOException,URISyntaxException {
        return send(type, true, "delete", url, headers, query, null);
    }

    /**
     * 发送DELETE请求， 直接返回字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String delete(String url, Map<String, String> headers, Map<String, String> query) throws IOException, URISyntaxException {
        return send(false, "delete", url, headers, query, null);
    }

    /**
     * 发送DELETE请求， 直接返回字符串的请求
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @return response字符串
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public String deleteSecure(String url, Map<String, String> headers, Map<String, String> query) throws IOException, URISyntaxException {
        return send(true, "delete", url, headers, query, null);
    }

    /**
     * 核心实现, 获取返回值为对象的请求
     * @param type 返回类型
     * @param secure true http请求方式为https, false http请求方式为http
     * @param method http请求方式 post,put,patch,delete,get,head,options,trace
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T send(TypeReference<T> type, boolean secure, String method, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        String res = send(secure, method, url, headers, query, body);
        // The request has already succeeded when this runs. A body that does not fit type fails
        // here with a Jackson exception, which is an IOException.
        return om.readValue(res, type);
    }

    /**
     * 核心实现, 获取返回值为对象的请求
     * @param type 返回类型
     * @param secure true http请求方式为https, false http请求方式为http
     * @param method http请求方式 post,put,patch,delete,get,head,options,trace
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T send(TypeReference<T> type, boolean secure, String method, String url, Map<String, String> headers, Map<String, String> query, String body) throws IOException,URISyntaxException {
        String res = send(secure, method, url, headers, query, body);
        return om.readValue(res, type);
    }

    /**
     * 核心实现, 获取返回值为对象的请求
     * @param type 返回类型的class
     * @param secure true http请求方式为https, false http请求方式为http
     * @param method http请求方式 post,put,patch,delete,get,head,options,trace
     * @param url http请求的地址, 勿以/开头, 若带http://或https://前缀会按secure重新设定协议
     * @param headers http请求设置的头信息,可以为null
     * @param query http请求的query参数,可以为null
     * @param body http请求的body参数,可以为null
     * @param <T> 返回类型
     * @return 泛型, 所期望的返回类型
     * @throws IOException 序列化异常或者http通信异常
     * @throws URISyntaxException URL解析错误
     */
    public <T> T send(Class<T> type, boolean secure, String method, String url, Map<String, String> headers, Map<String, String> query, Object body) throws IOException,URISyntaxException {
        String res = send(secure, method, url, headers, query, body);
        return om.readValue(res, type);
    }

    /**
     * 激活HttpClient的连接
     */
    public void activate() {
        // closed starts as true, so the constructor's call builds the pool and client. Calls made
        // while already active change nothing.
        if(closed) {
            // A fresh manager is created each time, because a manager that has been shut down
            // refuses to hand out connections.
            phccm = new PoolingHttpClientConnectionManager();
            // At most 100 pooled connections overall and 50 per route, a route being scheme, host
            // and port, so one host can hold half the pool. A request beyond that waits until a
            // connection to its route is released.
            phccm.setMaxTotal(100);
            phccm.setDefaultMaxPerRoute(50);
            httpClient = HttpClients.custom()
                    .setConnectionManager(phccm)
                    .build();
            closed = false;
        }
    }

    /**
     * 关闭HttpClient释放通信资源, 可以再次activate使用本实例
     */
    public void deactivate() {
        // closed becomes true only after both closes succeed. If either throws, the warning is
        // logged and the flag stays false, so a later activate leaves the existing client and pool
        // in place.
        if(!closed) {
            try {
                httpClient.close();
                phccm.close();
                closed = true;
            } catch (IOException e) {
                logger.warn("Http Client shutdown failed, err: {}", e.getMessage());
            }
        }
    }

    private HttpEntity buildBodyEntity(String body) {
        // The constructor encodes the text as UTF-8 bytes and sets a text/plain content type.
        // setContentType then replaces that with application/json, naming the charset there: a
        // Content-Encoding header names a compression, not a charset.
        StringEntity se = new StringEntity(body, "UTF-8");
        se.setContentType("application/json; charset=UTF-8");
        return se;
    }

    private URI buildUrl(boolean isSecure, String url, Map<String, String> param) throws URISyntaxException {

        // 去掉原有的协议前缀, 协议由isSecure决定
        if(url.startsWith("http://") ||url.startsWith("https://")){
            url = url.replaceFirst("^https?://", "");
        }

        URIBuilder urib = new URIBuilder((isSecure ? "https://" : "http://") + url);
        if (param != null) {
            for(Map.Entry<String, String> es : param.entrySet()){
                // setParameter replaces a parameter of the same name already present in url's
                // query. build() percent-encodes names and values, so pass them unencoded; the
                // map's iteration order decides parameter order.
                urib.setParameter(es.getKey(), es.getValue());
            }
        }
        return urib.build();
    }

    private String sendHttp(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if(headers != null && headers.size() > 0) {
            for(Map.Entry<String, String> me : headers.entrySet()) {
                // setHeader replaces any same-named header. A caller-supplied Content-Type takes
                // precedence over the body entity's, since HttpClient adds the entity's only when
                // the request has none.
                request.setHeader(me.getKey(), me.getValue());
            }
        }

        // The handler runs inside execute, which closes the response and releases its connection
        // even when the handler throws. The ApiException then propagates unchanged out of sendHttp
        // and every send overload.
        ResponseHandler<String> responseHandler = httpResponse -> {
            HttpEntity entity = httpResponse.getEntity();
            int status = httpResponse.getStatusLine().getStatusCode();
            String res;
            // Only 2xx counts as success. A 2xx without an entity, such as 204 or any HEAD reply,
            // yields {}. The typed overloads then parse an empty JSON object instead of failing on
            // an empty string.
            if (status >= 200 && status < 300) {
                // When the response Content-Type names no charset, EntityUtils decodes the bytes
                // as ISO-8859-1, not UTF-8. Reading the entity to the end also lets the connection
                // go back to the pool.
                res = entity != null ? EntityUtils.toString(entity) : "{}";
                logger.info("SEND-RES OK {}@{} >>> {}", request.getMethod(), request.getURI().toString(), res);
                return res;
            } else if (entity != null) {
                String resp = EntityUtils.toString(entity);
                if (resp != null) {
                    logger.info("SEND-RES FAIL {}@{} >>> {}, {}", request.getMethod(), request.getURI().toString(), httpResponse.getStatusLine(), resp.replaceAll("\r\n", "").replaceAll("\n", ""));
                    throw new ApiException(502, "业务服务器异常", status, resp, null);
                }
                // Reached only when EntityUtils returned null, which happens when the entity has
                // no content stream.
                logger.info("SEND-RES FAIL {}@{} >>> {}, BLANK_RESPONSE", request.getMethod(), request.getURI().toString(), httpResponse.getStatusLine());
                throw new ApiException(502, "业务服务器异常", status, "", null);
            } else {
                // With no entity at all, the reason phrase, such as Not Found, stands in for the
                // response body.
                logger.info("SEND-RES FAIL (OTHER) {}@{} >>> {}", request.getMethod(), request.getURI().toString(), "Unexpected Error in status: " + status);
                throw new ApiException(502, "业务服务器异常", status, httpResponse.getStatusLine().getReasonPhrase(), null);
            }
        };

        return httpClient.execute(request, responseHandler);
    }
}
