// Stand-in for the host platform's kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-local cache. */
public class LocalCacheHelper {
    private static final Map<LocalCacheKey, Object> CACHE = new ConcurrentHashMap<>();

    /** The cached value, or null. */
    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    public static void put(LocalCacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
