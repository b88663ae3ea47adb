/*
 * Defines the storage-backend contract. Each implementation names itself through getType, and
 * UploaderManager uses that name as its registry key. The backend then serves uploads, byte-array
 * or streamed downloads, and lifecycle checks.
 */
package tech.solrovik.foundation.nbms.web.upload;

import java.io.InputStream;

import tech.solrovik.foundation.nbms.web.upload.exception.FileMetaNotValidException;
import tech.solrovik.foundation.nbms.web.upload.exception.UploaderIOException;

public interface Uploader {
    String getType();
    String upload(String file, InputStream is, byte[] meta) throws FileMetaNotValidException, UploaderIOException;

    byte[] download(String file) throws UploaderIOException;

    InputStream downloadLarge(String file) throws UploaderIOException;

    void connect() throws UploaderIOException;
    void shutdown() throws UploaderIOException;
    void validate() throws UploaderIOException;
}
