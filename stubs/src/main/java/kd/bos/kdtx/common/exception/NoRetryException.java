// Stand-in for the host platform's kd.bos.kdtx.common.exception.NoRetryException.
package kd.bos.kdtx.common.exception;

public class NoRetryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoRetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
