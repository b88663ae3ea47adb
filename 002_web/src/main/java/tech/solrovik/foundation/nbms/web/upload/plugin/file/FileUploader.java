/*
 * Stores uploads on local disk under a bucket directory, with one subdirectory per day named
 * yyyyMMdd. Each file is named by the MD5 of its content plus a suffix taken from the given name.
 * Upload streams into a temporary file while hashing, moves it to its content-addressed name and
 * returns a "/file"-prefixed path. Downloads resolve a path relative to the bucket and reject any
 * path that escapes it. The type key is "file".
 */
package tech.solrovik.foundation.nbms.web.upload.plugin.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.solrovik.foundation.nbms.web.upload.Uploader;
import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;

public class FileUploader implements Uploader {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private NbmsUploaderFileProperties prop;
    // DateTimeFormatter is immutable, so concurrent uploads can share it.
    private DateTimeFormatter dateFormatter;

    public FileUploader(NbmsUploaderFileProperties prop) {
        this.prop = prop;
        this.dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    }

    @Override
    public String getType() {
        return "file";
    }

    @Override
    public String upload(String file, InputStream is, byte[] meta) throws FileMetaNotValidException, UploaderIOException {
        try {
            // 1. 创建存放当天文件的目录（支持多级目录）
            Path path = Paths.get( prop.getBucket() + "/" + dateFormatter.format(LocalDate.now()));
            Files.createDirectories(path);

            // 2. 创建临时文件
            Path tmpPath = path.resolve(System.currentTimeMillis() % (24*60*60*1000) + "_" + file.replaceAll("[^A-Za-z0-9]","") + getSuffix(file));
            File tmpFile = tmpPath.toFile();
            byte[] body = new byte[8192];

            // 3. 读取并写入临时文件 计算 md5
            MessageDigest md = DigestUtils.getMd5Digest();
            int length;
            // Hashing while copying reads the content only once. The stream is read to its end but
            // not closed here, so the caller still owns it. A copy that fails midway closes and
            // removes the temporary file.
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                while ((length = is.read(body)) != -1) {
                    fos.write(body, 0, length);
                    md.update(body, 0, length);
                }
            } catch (IOException e) {
                Files.deleteIfExists(tmpPath);
                throw e;
            }

            // 4. move 临时文件
            Path realPath = path.resolve(Hex.encodeHexString(md.digest()) + getSuffix(file));
            Files.move(tmpPath, realPath, StandardCopyOption.ATOMIC_MOVE);

            // Returns "/file" plus the path after the bucket, with backslashes turned into
            // slashes. Example: "/file/yyyyMMdd/<md5>.png". The bucket is measured as Path writes
            // it, without a trailing slash.
            return "/file" + realPath.toString().replaceAll("\\\\", "/").substring(Paths.get(prop.getBucket()).toString().length());
        } catch (IOException e) {
            throw new UploaderIOException("文件保存失败(" + file + ") : " + e.getMessage());
        }
    }

    @Override
    public byte[] download(String file) throws UploaderIOException {
        try {
            return Files.readAllBytes(resolveInBucket(file));
        } catch (IOException e) {
            throw new UploaderIOException("文件读取失败: " + e.getMessage());
        }
    }

    @Override
    public InputStream downloadLarge(String file) throws UploaderIOException {
        try {
            // FileInputStream reports a path that is missing, a directory or unreadable as
            // FileNotFoundException. The open stream belongs to the caller.
            return new FileInputStream(resolveInBucket(file).toFile());
        } catch (FileNotFoundException e) {
            throw new UploaderIOException("文件不存在: " + e.getMessage());
        }
    }

    // 拒绝指向 bucket 目录之外的路径
    private Path resolveInBucket(String file) throws UploaderIOException {
        // Both paths are made absolute and normalized before the comparison, so ".." segments
        // collapse first. Example: with bucket "public", the file "../secret" normalizes to a
        // sibling of public and is rejected, while "yyyyMMdd/a.png" passes.
        Path base = Paths.get(prop.getBucket()).toAbsolutePath().normalize();
        Path target = Paths.get(prop.getBucket() + "/" + file).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new UploaderIOException("非法文件路径: " + file);
        }
        return target;
    }

    private String getSuffix(String file) {
        // Takes everything from the last dot, dot included. With no dot it takes the last six
        // characters, or the whole name if it is shorter. Example: "a.tar.gz" gives ".gz" and
        // "document" gives "cument".
        return file.lastIndexOf('.') > -1 ? file.substring(file.lastIndexOf('.')) : file.substring(Math.max(0, file.length()-6));
    }


    @Override
    public void connect() {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void validate() throws UploaderIOException {
        // Creates today's directory if it is absent, so a bucket that cannot be created or written
        // fails here with UploaderIOException.
        Path path = Paths.get(prop.getBucket() + "/" + dateFormatter.format(LocalDate.now()));
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UploaderIOException("文件夹检查失败: " + e.getMessage());
        }
    }
}
