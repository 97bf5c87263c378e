package kd.fi.gl.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Values made from the objects of one entity by id. The objects come from an {@link IdDynCache};
 * each is converted once, and an id without an object gives null.
 */
public class IdDynCacheWrapper<T> {

    /**
     * Makes the cached value from a loaded object.
     */
    public interface Converter<V> {
        V convert(DynamicObject dyn);
    }

    private final IdDynCache idDynCache;

    private final Converter<T> converter;

    private final Map<Long, T> cache;

    /**
     * The objects of the preload ids are loaded at once, in one query.
     */
    public IdDynCacheWrapper(Collection<Long> preloadIds, String entity, String selectFields, Converter<T> converter) {
        // Both maps start at a capacity of at least 16, or at the preload count when that is
        // larger.
        this.idDynCache = new IdDynCache(Math.max(16, preloadIds.size()), entity, selectFields);
        this.converter = converter;
        this.cache = new HashMap<>(Math.max(16, preloadIds.size()));
        idDynCache.batchFillCache(preloadIds);
    }

    public T get(Long id) {
        // containsKey lets a held null answer without another lookup.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        DynamicObject dyn = idDynCache.get(id);
        // The converter only ever sees a loaded object; a missing one is cached as null.
        T value = dyn == null ? null : converter.convert(dyn);
        cache.put(id, value);
        return value;
    }

    public IdDynCache getIdDynCache() {
        return idDynCache;
    }

    /**
     * The converted values by id; an entry put here is returned by get as it is.
     */
    public Map<Long, T> getCache() {
        // This is the live map; entries put here bypass the converter.
        return cache;
    }
}
