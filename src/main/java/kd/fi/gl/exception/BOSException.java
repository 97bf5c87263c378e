package kd.fi.gl.exception;

/**
 * Unchecked wrapper of a checked exception.
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause so its type and stack trace stay reachable.
     */
    public BOSException(Throwable cause) {
        super(cause);
    }
}
