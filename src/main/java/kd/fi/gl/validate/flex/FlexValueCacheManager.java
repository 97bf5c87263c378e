/*
 * Reads and writes ID sets in the local cache under a key built from a fixed prefix, the
 * parent/disabled suffix and a group key. The same prefix serves both suffixes, so the suffix
 * alone separates the two sets.
 */
package kd.fi.gl.validate.flex;

import java.util.Set;

import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;

/**
 * 核算维度校验数据的本地缓存
 *
 */
public class FlexValueCacheManager {
    protected Set<Long> loadDataCache(FlexValueCacheSuffix cacheSuffix, String dataGroupKey) {
        return LocalCacheHelper.get(CacheKey.getCacheKey(
                CacheKeyPrefix.GL_ASSGRP_DISABLE,
                cacheSuffix,
                dataGroupKey), Set.class);
    }

    protected void setDataCache(FlexValueCacheSuffix cacheSuffix, String dataGroupKey, Set<Long> dataCache) {
        LocalCacheHelper.put(CacheKey.getCacheKey(
                CacheKeyPrefix.GL_ASSGRP_DISABLE,
                cacheSuffix,
                dataGroupKey), dataCache);
    }
}
