// Stand-in for the host platform's kd.bos.kdtx.sdk.exception.BeginDtxException.
package kd.bos.kdtx.sdk.exception;

import kd.bos.exception.ErrorCode;

public class BeginDtxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public BeginDtxException(ErrorCode errorCode) {
        super(errorCode.getCode());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
