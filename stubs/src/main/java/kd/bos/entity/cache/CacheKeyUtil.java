// Stand-in for the host platform's kd.bos.entity.cache.CacheKeyUtil.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** The data centre (account) of the current request. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
