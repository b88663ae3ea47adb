/*
 * Carries this tool's outbound traffic. getPhotoUrl hands a local image file to the injected
 * UploaderManager and returns the uploader's result string. httpSend wraps a JSON payload in a
 * signed envelope and posts it to the platform host taken from PickerConfig. Callers of httpSend
 * own the returned response and must read its entity.
 */
package com.drarador.hiktool.base;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tech.solrovik.foundation.nbms.web.upload.UploaderManager;

@Component
public class HttpUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
    @Autowired
    UploaderManager uploader;
    @Autowired
    PickerConfig pickerConfig;
    /**
     * One pooled client serves every call. Callers read each response entity to its end, which
     * hands the connection back to the pool.
     */
    private final HttpClient client = HttpClients.createDefault();

    public String getPhotoUrl(String path) {
        log.info("图片路径："+path);
        File file = new File(path);
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
        } catch (FileNotFoundException e) {
           log.info(file.getName()+"获取图片失败");
           return "";
        }
        String str = "";
        // try-with-resources closes the stream whether upload returns or throws; an upload
        // exception is printed and an empty string is returned, as for a missing file.
        try (InputStream in = fi) {
            str = uploader.upload(file.getName(), in, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    public HttpResponse httpSend(String api, String type, String code, String serial, String timeCovert, String data) throws Exception {
        Map<String, Object> paramMap = new HashMap<>();
        // The request id is the configured key, a dash and the current epoch millis, so key k1 at
        // millis 1234 gives k1-1234; it goes into both the body and the reqId header.
        String reqId = pickerConfig.getKey() + "-" + System.currentTimeMillis();
        paramMap.put("type", type);
        paramMap.put("code", code);
        paramMap.put("sender", pickerConfig.getKey());
        paramMap.put("region", pickerConfig.getRegion());
        paramMap.put("device", serial);
        paramMap.put("requestId", reqId);
        String param = "";
        // data must be JSON object text; parseObject turns it into a nested object, so it
        // serialises as JSON rather than as a quoted string.
        paramMap.put("data", JSONObject.parseObject(data));
        String jsonString = JSONObject.toJSONString(paramMap);
        // HMAC-SHA1 hex digest, keyed by the secret, over api, sentAt, the trimmed param and the
        // body, joined with |; the entity below is this same jsonString, so the signed text
        // matches the body sent.
        String sn = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, pickerConfig.getSecret()).hmacHex(api + "|" + timeCovert + "|" + param.trim() + "|" + jsonString);
        HttpPost post = new HttpPost(pickerConfig.getHost() + api);
        post.setHeader("sender", pickerConfig.getKey());
        post.setHeader("sentAt", timeCovert);
        post.setHeader("reqId", reqId);
        post.setHeader("sign", sn);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(jsonString, "utf-8"));
        return client.execute(post);
    }
}
