package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the general ledger.
 */
public class GLErrorCode {

    /**
     * For example, code "common" becomes "fi.gl.common". Build every code here so none lacks the
     * prefix.
     */
    private static ErrorCode create(String code, String message) {
        // Every code gets the prefix "fi.gl.", like the codes of FIGLErrorCode.
        return new ErrorCode("fi.gl." + code, message);
    }

    /**
     * A general error whose whole text is the single argument.
     */
    public static final ErrorCode common = create("common", "%s");

}
