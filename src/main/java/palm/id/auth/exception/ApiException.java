package palm.id.auth.exception;

/**
 * A failed server call: the error code and message that reach the caller's listener.
 */
public class ApiException extends Exception {
    public final int errorCode;
    public final String errorMessage;

    public ApiException(int errorCode, String errorMessage) {
        // The message joins both values. For example, code 40102 with message "x" gives "40102:x".
        super(errorCode + ":" + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
