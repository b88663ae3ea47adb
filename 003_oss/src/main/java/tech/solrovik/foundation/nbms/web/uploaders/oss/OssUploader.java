/*
 * Stores files in one Aliyun OSS bucket and reads them back, reporting each under an "/oss/" path.
 * The constructor checks the required settings and calls validate, which opens a client, confirms
 * the bucket exists and closes the client again. upload and the download methods later reopen the
 * shared client lazily through connect. upload parses the optional OssFileMeta JSON, rejects path
 * separators, builds the object key from category, date folder and either the original name or a
 * generated ID, then puts the stream. Jackson and OSS SDK errors are mapped to the uploader's
 * exception types.
 */
package tech.solrovik.foundation.nbms.web.uploaders.oss;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.PutObjectRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.lang.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import tech.solrovik.foundation.nbms.web.idman.Idman;
import tech.solrovik.foundation.nbms.web.idman.IdmanProperties;
import tech.solrovik.foundation.nbms.web.upload.Uploader;
import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;

/**
 * 阿里云存储上传器
 */
public class OssUploader implements Uploader {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private NbmsUploaderOssProperties prop;
    /**
     * Null until connect builds it and null again after shutdown; both methods are synchronized,
     * so they never build or close it at the same moment.
     */
    private OSS client;
    private Idman idman;
    // DateTimeFormatter is immutable, so concurrent uploads can share it.
    private DateTimeFormatter dateFormatter;
    private ObjectMapper om;

    public OssUploader(NbmsUploaderOssProperties prop) throws UploaderIOException {
        Assert.hasText(prop.getEndpoint(), "请填写阿里云 OSS 服务器地址");
        Assert.hasText(prop.getBucket(), "请填写阿里云 OSS Bucket 名称");
        Assert.hasText(prop.getKey(), "请填写阿里云 OSS KEY");
        Assert.hasText(prop.getSecret(), "请填写阿里云 OSS SECRET");
        this.prop = prop;
        // Each OssUploader builds its own Idman with fixed settings; its IDs name objects when
        // useOriginalName is off.
        this.idman = new Idman(new IdmanProperties(
                1, 1, 1, 1577836800000L, 1, 1
        ));
        this.dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        this.om = new ObjectMapper();
        // Running validate here makes a missing bucket fail construction, and it leaves client
        // null afterwards.
        validate();
    }

    /**
     * 获取上传器类型
     *
     * @return 文件上传器类型
     */
    @Override
    public String getType() {
        return "oss";
    }

    /**
     * 上传文件
     *
     * @param name 文件名称
     * @param is   文件流，本方法不负责关闭
     * @param meta Java JSON 格式说明，格式见 OssFileMeta
     * @return 文件路径，类似 '/oss/20200210/398289535716921344'
     * @throws FileMetaNotValidException 文件 META 不合法
     * @throws UploaderIOException       I/O 异常
     */
    @Override
    public String upload(String name, InputStream is, byte[] meta) throws FileMetaNotValidException, UploaderIOException {
        try {
            // Null or empty meta gives fm null, so every option falls back: no category, no date
            // folder, generated ID.
            OssFileMeta fm = (meta != null && meta.length > 0) ? om.readValue(meta, OssFileMeta.class) : null;
            // Separators are refused so the category stays one key segment; "avatars" is accepted,
            // "a/b" is not.
            if (fm != null && StringUtils.hasText(fm.getCategory()) && (fm.getCategory().contains("\\") || fm.getCategory().contains("/"))) {
                throw new FileMetaNotValidException("FILE META 的 category 含有不应有的字符");
            }
            // The name is checked only when it will actually become the key.
            if (fm != null && fm.getUseOriginalName() != null && fm.getUseOriginalName() && name != null && (name.contains("\\") || name.contains("/"))) {
                throw new FileMetaNotValidException("文件名称含有不应有的字符");
            }

            connect();

            // Example: category "doc", byDate true, useOriginalName false, on 2020-02-10, gives
            // "doc/20200210/<id>", returned as "/oss/doc/20200210/<id>".
            String filename = (fm != null && StringUtils.hasText(fm.getCategory()) ? (fm.getCategory() + "/") : "") +
                    (fm != null && fm.getByDate() != null && fm.getByDate() ? (dateFormatter.format(LocalDate.now()) + "/") : "") +
                    (fm != null && fm.getUseOriginalName() != null && fm.getUseOriginalName() ? name : idman.getIdStr());
            PutObjectRequest req = new PutObjectRequest(prop.getBucket(), filename, is);
            logger.info("uploaded: {}", filename);
            client.putObject(req);
            return "/oss/" + filename;
        } catch (IOException e) {
            throw new FileMetaNotValidException("文件 FILE META 解析失败: " + e.getMessage());
        } catch (OSSException oe) {
            // Host, request ID and error code are kept so a server-side rejection can be traced on
            // the OSS side.
            throw new UploaderIOException("OSS 上传失败：" + oe.getHostId() + " >> " +
                    oe.getRequestId() + " >> " + oe.getErrorCode() + "@" + oe.getErrorMessage());
        } catch (ClientException ce) {
            throw new UploaderIOException("OSS 连接失败：" + ce.getErrorMessage());
        }
    }

    /**
     * 下载文件
     *
     * @param fid 文件 ID，类似 '20200210/398289535716921344'
     * @return 文件二进制内容
     * @throws UploaderIOException 上传器I/O异常
     */
    @Override
    public byte[] download(String fid) throws UploaderIOException {
        // Loads the whole object into memory, then closes the object stream. downloadLarge
        // streams instead.
        try (InputStream in = downloadLarge(fid)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UploaderIOException("OSS 文件读取失败: " + e.getMessage());
        }
    }

    /**
     * 下载大文件
     *
     * @param fid 文件 ID，类似 '20200210/398289535716921344'
     * @return 文件流
     */
    @Override
    public InputStream downloadLarge(String fid) {
        connect();
        // The returned stream is tied to the OSS response; the caller must close it, as download
        // does.
        OSSObject ossObject = client.getObject(prop.getBucket(), fid);
        return ossObject.getObjectContent();
    }


    /**
     * 连接 OSS
     */
    public synchronized void connect() {
        if (client == null) {
            client = new OSSClientBuilder().build(prop.getEndpoint(), prop.getKey(), prop.getSecret());
        }
    }

    /**
     * 关闭 OSS 连接
     */
    public synchronized void shutdown() {
        if (client != null) {
            client.shutdown();
            // Resetting to null lets the next connect build a fresh client.
            client = null;
        }
    }

    /**
     * 验证存储信息，验证失败则抛出异常
     *
     * @throws UploaderIOException 上传器I/O异常
     */
    @Override
    public void validate() throws UploaderIOException {
        connect();
        // Closes the client opened for this check, whatever its outcome. Later calls reconnect
        // through connect().
        try {
            if (!client.doesBucketExist(prop.getBucket())) {
                throw new UploaderIOException("您所配置的阿里云 oss bucket (" + prop.getBucket() + ") 不存在");
            }
        } finally {
            shutdown();
        }
    }

}
