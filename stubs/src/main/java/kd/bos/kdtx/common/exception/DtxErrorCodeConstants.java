// Stand-in for the host platform's kd.bos.kdtx.common.exception.DtxErrorCodeConstants.
package kd.bos.kdtx.common.exception;

public enum DtxErrorCodeConstants {

    /** A session is begun while another one is open on the thread. */
    NEST_DTX_ERROR("kdtx.nestDtx");

    private final String errorCode;

    DtxErrorCodeConstants(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
