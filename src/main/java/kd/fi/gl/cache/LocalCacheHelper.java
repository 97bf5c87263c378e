package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Process-local cache. Values stay until they are replaced.
 */
public class LocalCacheHelper {

    /**
     * Static, so the cache is shared by the whole process. ConcurrentHashMap holds no nulls, which
     * is why put turns null into a removal.
     */
    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    /**
     * The cached value, or null when nothing is cached under the key. A cached empty value is
     * returned as it is.
     */
    public static <T> T get(CacheKey key, Class<T> type) {
        // A value cached under the key with another type throws ClassCastException.
        return type.cast(CACHE.get(key));
    }

    /**
     * Caches the value; a null value removes the entry.
     */
    public static void put(CacheKey key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    /**
     * The cached value; on a miss the loader's value is cached and returned. Loaders that may find
     * nothing return an empty Optional so that the miss is cached too.
     */
    public static <T> T getIfAbsent(CacheKey key, Class<T> type, Supplier<T> loader) {
        T value = get(key, type);
        // A loader result of null is not cached, so such a miss loads again next time. Two threads
        // missing at once may both load, and the last put wins.
        if (value == null) {
            value = loader.get();
            put(key, value);
        }
        return value;
    }
}
