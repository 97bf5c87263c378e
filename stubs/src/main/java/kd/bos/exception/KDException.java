// Stand-in for the host platform's kd.bos.exception.KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
