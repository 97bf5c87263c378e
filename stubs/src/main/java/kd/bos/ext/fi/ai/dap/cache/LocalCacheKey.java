// Stand-in for the host platform's kd.bos.ext.fi.ai.dap.cache.LocalCacheKey.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

/** A local cache key: a prefix and its parts; equal when both are equal. */
public class LocalCacheKey {
    private final CacheKeyPrefix prefix;
    private final String[] parts;

    private LocalCacheKey(CacheKeyPrefix prefix, String[] parts) {
        this.prefix = prefix;
        this.parts = parts;
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, String... parts) {
        return new LocalCacheKey(prefix, parts.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && prefix == ((LocalCacheKey) o).prefix && Arrays.equals(parts, ((LocalCacheKey) o).parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, Arrays.hashCode(parts));
    }
}
