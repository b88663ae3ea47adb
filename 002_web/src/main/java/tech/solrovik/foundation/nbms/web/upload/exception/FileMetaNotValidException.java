/*
 * Checked exception that Uploader.upload and every UploaderManager upload overload declare, so
 * callers must handle it. Its constructors pass straight to Exception, including the suppression
 * and writable-stack-trace flags.
 */
package tech.solrovik.foundation.nbms.web.upload.exception;

public class FileMetaNotValidException extends Exception{
    public FileMetaNotValidException() {
        super();
    }

    public FileMetaNotValidException(String message) {
        super(message);
    }

    public FileMetaNotValidException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileMetaNotValidException(Throwable cause) {
        super(cause);
    }

    public FileMetaNotValidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
