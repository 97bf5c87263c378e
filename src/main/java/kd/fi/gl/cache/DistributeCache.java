package kd.fi.gl.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Text cache shared by all requests, one region of the host's shared cache per module.
 */
public class DistributeCache {

    private final DistributeSessionlessCache cache;

    public DistributeCache(CacheModule module) {
        // For example, book uses the region "gl_book".
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("gl_" + module.name());
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    /**
     * Drops the entry: the shared cache removes a key that is given no value.
     */
    public void remove(String key) {
        cache.put(key, null);
    }
}
