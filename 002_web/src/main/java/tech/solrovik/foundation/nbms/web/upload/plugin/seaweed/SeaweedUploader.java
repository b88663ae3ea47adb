/*
 * Stores and fetches files through a seaweed master and its volume servers over HTTP. The
 * constructor normalizes the endpoint, builds one response handler and calls validate(), which
 * opens a pooled client. Every request goes through that handler, which buffers a 2xx body and
 * throws on any other status. Upload asks the master's /dir/assign for a fid and a volume URL,
 * then posts the file there. Download asks /dir/lookup for locations and GETs from the first one.
 * connect() builds the client lazily, and shutdown() clears the connected flag so a later
 * connect() builds a new one.
 */
package tech.solrovik.foundation.nbms.web.upload.plugin.seaweed;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import tech.solrovik.foundation.nbms.web.upload.Uploader;
import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;

public class SeaweedUploader implements Uploader {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private NbmsUploaderSeaweedProperties prop;

    private CloseableHttpClient client;

    private ResponseHandler<InputStream> handler;

    private PoolingHttpClientConnectionManager phccm;

    private boolean connected = false;

    private ObjectMapper om = new ObjectMapper();

    public SeaweedUploader(NbmsUploaderSeaweedProperties prop) throws UploaderIOException {
        logger.info("seaweed endpoint: {}", prop.getEndpoint());
        this.prop = prop;
        if (!Pattern.matches("^https?://.*", prop.getEndpoint())) {
            prop.setEndpoint(prop.getEndpoint().startsWith("/") ? "http:/" + prop.getEndpoint() : "http://" + prop.getEndpoint());
        }
        // Any 2xx returns the body, or "{}" when there is none, so the JSON reads after it
        // still parse. Other statuses throw UploaderIOException carrying the status and the body
        // text.
        this.handler = httpResponse -> {
            try {
                HttpEntity entity = httpResponse.getEntity();
                int status = httpResponse.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    // execute() closes the response once this returns, so the body is read here.
                    return entity != null ? new ByteArrayInputStream(EntityUtils.toByteArray(entity)) : new ByteArrayInputStream("{}".getBytes());
                } else {
                    if (entity != null) {
                        String resp = EntityUtils.toString(entity);
                        if (resp != null) {
                            throw new UploaderIOException("seaweed 连接异常: " + status + " @ " + resp);
                        } else {
                            throw new UploaderIOException("seaweed 连接异常: " + status);
                        }
                    } else {
                        throw new UploaderIOException("seaweed 连接异常: " + status);
                    }
                }
            } catch (Throwable t) {
                // sneakyThrow lets the UploaderIOException built above, or any other throwable,
                // reach the caller of client.execute unchanged instead of being wrapped.
                throw sneakyThrow(t);
            }
        };
        // Construction fails if the endpoint is unreachable or answers with a non-2xx status.
        validate();
    }

    @Override
    public String getType() {
        return "seaweed";
    }

    @Override
    public String upload(String name, InputStream is, byte[] meta) throws FileMetaNotValidException, UploaderIOException {
        // meta is optional JSON. When it is null or empty, parsing is skipped and the assign
        // request carries no collection or ttl.
        SeaweedFileMeta seaweedFileMeta = null;
        if (meta != null && meta.length > 0) {
            try {
                seaweedFileMeta = om.readValue(meta, SeaweedFileMeta.class);
            } catch (IOException e) {
                throw new FileMetaNotValidException("文件保存参数解析异常");
            }
        }
        // This rebuilds the client if shutdown() ran since the last request.
        connect();
        try {
            // setPath replaces any path already in the endpoint, so only its scheme, host and port
            // are used.
            URIBuilder builder = new URIBuilder(prop.getEndpoint()).setPath("/dir/assign");
            if (seaweedFileMeta != null) {
                if (StringUtils.hasText(seaweedFileMeta.getCategory())) {
                    builder.setParameter("collection", seaweedFileMeta.getCategory());
                }
                if (StringUtils.hasText(seaweedFileMeta.getTtl())) {
                    builder.setParameter("ttl", seaweedFileMeta.getTtl());
                }
            }
            HttpGet request = new HttpGet(builder.build());
            InputStream res = client.execute(request, handler);
            SeaweedAssign sa = om.readValue(res, SeaweedAssign.class);
            // The master can answer 2xx with an error field set, so a successful status alone does
            // not mean a fid was assigned.
            if (sa.getError() != null && sa.getError().length() > 0) {
                throw new UploaderIOException("seaweed 上传失败：" + sa.getError());
            }
            if (sa.getUrl() == null || sa.getUrl().trim().length() <= 0
                    || sa.getFid() == null || sa.getFid().trim().length() <= 0) {
                throw new UploaderIOException("seaweed 上传失败：文件索引分配失败");
            }
            HttpPost upload = new HttpPost((prop.getSsl() != null && prop.getSsl() ? "https://" : "http://")
                    + sa.getUrl() + "/" + sa.getFid());
            MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
            meBuilder.addBinaryBody("file", is, ContentType.APPLICATION_OCTET_STREAM, name);
            upload.setEntity(meBuilder.build());
            // The upload's response body is discarded. A non-2xx status still throws through the
            // handler.
            client.execute(upload, handler);
            // The returned reference is "/seaweed/" followed by the assigned fid, which is the
            // value callers would later pass to download.
            return "/seaweed/" + sa.getFid();
        } catch (IOException | URISyntaxException e) {
            throw new UploaderIOException("seaweed 上传失败：" + e.getMessage());
        }

    }

    @Override
    public byte[] download(String name) throws UploaderIOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // This copies the whole file into a byte array. The stream from downloadLarge is
            // already held in memory by the handler.
            IOUtils.copyLarge(downloadLarge(name), byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new UploaderIOException("seaweed 文件读取失败：" + e.getMessage());
        }
    }

    @Override
    public InputStream downloadLarge(String name) throws UploaderIOException {
        connect();
        try {
            URIBuilder builder = new URIBuilder(prop.getEndpoint()).setPath("/dir/lookup");
            // The whole name is sent as volumeId, and the same name is appended to the volume URL
            // below.
            builder.setParameter("volumeId", name);
            HttpGet request = new HttpGet(builder.build());
            InputStream res = client.execute(request, handler);
            SeaweedLookup sl = om.readValue(res, SeaweedLookup.class);
            // Only the first returned location is used. If it has no publicUrl, the download
            // fails, even when other locations exist.
            if (sl.getLocations() == null || sl.getLocations().size() <= 0
                    || sl.getLocations().get(0).getPublicUrl() == null || sl.getLocations().get(0).getPublicUrl().trim().length() <= 0
            ) {
                throw new UploaderIOException("seaweed 文件查询失败: " + name);
            }
            HttpGet down = new HttpGet((prop.getSsl() != null && prop.getSsl() ? "https://" : "http://")
                    + sl.getLocations().get(0).getPublicUrl() + "/" + name);
            // The handler has already read the body into memory, so the HTTP connection is
            // released before the caller reads the stream.
            return client.execute(down, handler);
        } catch (IOException | URISyntaxException e) {
            throw new UploaderIOException("seaweed 下载失败：" + e.getMessage());
        }
    }

    @Override
    public void connect() {
        if (!connected) {
            // The pool allows 100 connections in total and 50 to any one host.
            phccm = new PoolingHttpClientConnectionManager();
            phccm.setMaxTotal(100);
            phccm.setDefaultMaxPerRoute(50);
            client = HttpClients.custom().setConnectionManager(phccm).build();
            connected = true;
        }
    }

    @Override
    public void shutdown() throws UploaderIOException {
        if (connected) {
            try {
                client.close();
                phccm.close();
                // The flag is reset only after both closes succeed. If a close throws, connected
                // stays true and connect() will not rebuild.
                connected = false;
            } catch (IOException e) {
                throw new UploaderIOException("seaweed 连接关闭失败：" + e.getMessage());
            }
        }
    }

    @Override
    public void validate() throws UploaderIOException {
        connect();
        // This is a plain GET on the endpoint. Only whether the handler accepts the status
        // matters, and the body is ignored.
        HttpGet request = new HttpGet(prop.getEndpoint());
        try {
            client.execute(request, handler);
        } catch (IOException e) {
            // A failed check closes the client it opened. Later calls reconnect through connect().
            shutdown();
            throw new UploaderIOException("seaweed 连接异常: " + e.getMessage());
        }
    }

    // Rethrows any throwable unchanged, bypassing checked-exception rules of the response handler
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
