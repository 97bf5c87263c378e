package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * Static access to values of the current request.
 */
public class ContextUtil {

    /**
     * Id of the user of the current request.
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
