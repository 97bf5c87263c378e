package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Business exception of the general ledger. The message is the code's message formatted with
 * the arguments.
 */
public class GLException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public GLException(ErrorCode code, Object... args) {
        // With GLErrorCode.common, pass exactly one argument, because it becomes the whole
        // message.
        super(code, args);
    }
}
