package kd.fi.gl.cache;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Key of a cache entry: a prefix and any number of parts. Two keys are equal when their text is.
 */
public final class CacheKey {

    private final String key;

    private CacheKey(String key) {
        this.key = key;
    }

    /**
     * The key of the prefix and the parts, written as "PREFIX_part1_part2".
     */
    public static CacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        // For example, SYS_PARAM with parts 1 and 2 gives "SYS_PARAM_1_2"; a null part is written
        // as "null".
        StringBuilder key = new StringBuilder(prefix.name());
        // With no parts the key is just the prefix name.
        if (parts != null && parts.length > 0) {
            key.append('_').append(Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining("_")));
        }
        return new CacheKey(key.toString());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CacheKey && key.equals(((CacheKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
