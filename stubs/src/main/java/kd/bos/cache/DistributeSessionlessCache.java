// Stand-in for the host platform's kd.bos.cache.DistributeSessionlessCache.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    <T> T get(String key);

    void put(String key, String value);
}
