// Stand-in for the host platform: its unchecked base exception; the message is the code's template filled with
// the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }

    protected KDException(String message) {
        super(message);
    }
}
