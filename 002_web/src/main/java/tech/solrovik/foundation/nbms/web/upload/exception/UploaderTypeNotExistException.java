/*
 * Checked exception that UploaderManager throws when an upload or download names a type with no
 * registered backend. It is also thrown when a typeless upload runs before any backend is
 * registered. The constructors delegate to Exception unchanged.
 */
package tech.solrovik.foundation.nbms.web.upload.exception;

public class UploaderTypeNotExistException extends Exception {
    public UploaderTypeNotExistException() {
        super();
    }

    public UploaderTypeNotExistException(String message) {
        super(message);
    }

    public UploaderTypeNotExistException(String message, Throwable cause) {
        super(message, cause);
    }

    public UploaderTypeNotExistException(Throwable cause) {
        super(cause);
    }

    public UploaderTypeNotExistException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
