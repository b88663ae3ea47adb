/*
 * Routes upload and download requests to storage backends kept in a map keyed by each backend's
 * type. Backends must be registered before use, and register also picks the default backend that
 * the typeless upload overloads use. The byte-array and String overloads turn their content into
 * an InputStream and pass it to the two stream-based upload methods, which do the lookup.
 */
package tech.solrovik.foundation.nbms.web.upload;

import io.jsonwebtoken.lang.Assert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderTypeNotExistException;

public class UploaderManager {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private Uploader defaultUploader = null;
    /**
     * Lookup by type here is exact and case-sensitive, unlike the default selection in register.
     */
    private Map<String, Uploader> uploaders = new HashMap<>();
    private UploaderProperties prop;

    public UploaderManager(UploaderProperties prop) {
        this.prop = prop;
    }

    /**
     * A type that is already registered returns false and keeps the existing entry. Assert.hasText
     * throws IllegalArgumentException for a null or blank type. The first backend registered
     * becomes the default, and a later one replaces it only if its type equals the configured
     * defaultUploader, ignoring case. Example: with defaultUploader "FILE", registering seaweed
     * and then file leaves file as the default; with no setting, seaweed stays.
     */
    public boolean register(Uploader up) {
        Assert.hasText(up.getType(), "uploader 插件必须显式声明 Type");
        if(uploaders.containsKey(up.getType())) return false;
        uploaders.put(up.getType(), up);
        log.info("uploader 插件 ({}) 注册成功", up.getType());
        if(defaultUploader == null || (prop.getDefaultUploader() != null && prop.getDefaultUploader().equalsIgnoreCase(up.getType()))) {
            defaultUploader = up;
            log.info("默认 uploader 插件设置为：{}", up.getType());
        }
        return true;
    }

    public String upload(String uploaderType, String file, byte[] is, byte[] meta) throws FileMetaNotValidException, UploaderIOException, UploaderTypeNotExistException {
        return upload(uploaderType, file, new ByteArrayInputStream(is), meta);
    }

    /**
     * The String content is encoded as UTF-8 before upload, so a body of "é" is stored as two
     * bytes.
     */
    public String upload(String uploaderType, String file, String is, byte[] meta) throws FileMetaNotValidException, UploaderIOException, UploaderTypeNotExistException {
        return upload(uploaderType, file, is.getBytes(StandardCharsets.UTF_8), meta);
    }
    public String upload(String uploaderType, String file, InputStream is, byte[] meta) throws FileMetaNotValidException, UploaderIOException, UploaderTypeNotExistException {
        if(!uploaders.containsKey(uploaderType))
            throw new UploaderTypeNotExistException("所选择的 uploader 插件 (" + uploaderType + ") 不存在");
        return uploaders.get(uploaderType).upload(file, is, meta);
    }

    public String upload(String file, byte[] is, byte[] meta) throws FileMetaNotValidException, UploaderIOException, UploaderTypeNotExistException {
        return upload(file, new ByteArrayInputStream(is), meta);
    }

    public String upload(String file, String is, byte[] meta) throws FileMetaNotValidException, UploaderIOException, UploaderTypeNotExistException {
        return upload(file, is.getBytes(StandardCharsets.UTF_8), meta);
    }

    /**
     * Throws UploaderTypeNotExistException until some backend has been registered, because
     * register sets the default on its first call.
     */
    public String upload(String file, InputStream is, byte[] meta) throws FileMetaNotValidException, UploaderIOException, UploaderTypeNotExistException {
        if(defaultUploader == null)
            throw new UploaderTypeNotExistException("未配置默认 uploader 插件");
        return defaultUploader.upload(file, is, meta);
    }

    public byte[] download(String uploaderType, String file) throws UploaderTypeNotExistException, UploaderIOException {
        log.info("使用 uploader 插件 ({}) 下载文件 {}", uploaderType, file);
        if(!uploaders.containsKey(uploaderType))
            throw new UploaderTypeNotExistException("所选择的 uploader 插件 (" + uploaderType + ") 不存在");
        return uploaders.get(uploaderType).download(file);
    }

    /**
     * The backend's stream is returned unclosed, so the caller must close it.
     */
    public InputStream downloadLarge(String uploaderType, String file) throws UploaderTypeNotExistException, UploaderIOException {
        log.info("使用 uploader 插件 ({}) 下载文件 {}", uploaderType, file);
        if(!uploaders.containsKey(uploaderType))
            throw new UploaderTypeNotExistException("所选择的 uploader 插件 (" + uploaderType + ") 不存在");
        return uploaders.get(uploaderType).downloadLarge(file);
    }
}
