// Stand-in for the host platform's kd.bos.cache.CacheFactory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory() {
        // Regions are kept in this JVM's memory only and are lost when it exits, unlike the
        // platform's distributed cache, which other service nodes share.
        private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

        @Override
        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            return regions.computeIfAbsent(region, r -> new MapCache());
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    /** One named region: an in-process map shared by every thread. */
    private static final class MapCache implements DistributeSessionlessCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }
}
