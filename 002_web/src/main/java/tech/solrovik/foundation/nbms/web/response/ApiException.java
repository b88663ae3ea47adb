package tech.solrovik.foundation.nbms.web.response;

/**
 * Carries an HTTP status (code) and the envelope's subcode, submessage and extra data. Unchecked,
 * so it passes out of response handlers and filters unchanged.
 */
public class ApiException extends RuntimeException {
    private final int code;
    private final Integer subcode;
    private final String submessage;
    private final Object extra;

    public ApiException(int code, String message, Integer subcode, String submessage, Object extra) {
        super(message);
        this.code = code;
        this.subcode = subcode;
        this.submessage = submessage;
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public Integer getSubcode() {
        return subcode;
    }

    public String getSubmessage() {
        return submessage;
    }

    public Object getExtra() {
        return extra;
    }
}
