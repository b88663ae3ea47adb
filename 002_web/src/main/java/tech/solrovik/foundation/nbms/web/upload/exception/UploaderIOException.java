/*
 * Extends IOException, so handlers that catch IOException also catch it. FileUploader wraps its
 * file-system failures in it, with a message naming the step that failed.
 */
package tech.solrovik.foundation.nbms.web.upload.exception;

import java.io.IOException;

public class UploaderIOException extends IOException {
    public UploaderIOException() {
    }

    public UploaderIOException(String message) {
        super(message);
    }

    public UploaderIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public UploaderIOException(Throwable cause) {
        super(cause);
    }
}
