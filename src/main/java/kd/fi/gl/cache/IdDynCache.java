package kd.fi.gl.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Objects of one entity by id, loaded with the given properties on first use. An id that finds
 * nothing is remembered as null.
 */
public class IdDynCache {

    /**
     * A plain HashMap: an instance is meant for one thread at a time.
     */
    private final Map<Long, DynamicObject> cache;

    private final String entity;

    private final String selectFields;

    public IdDynCache(int initialCapacity, String entity, String selectFields) {
        this.cache = new HashMap<>(initialCapacity);
        this.entity = entity;
        this.selectFields = selectFields;
    }

    public DynamicObject get(Long id) {
        // Tests containsKey rather than the value, so an id remembered as null is not loaded
        // again.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(id, entity, selectFields);
        cache.put(id, dyn);
        return dyn;
    }

    /**
     * Loads the ids that are not cached yet in one query.
     */
    public void batchFillCache(Collection<Long> ids) {
        List<Long> missing = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // Null ids and ids already held, including those held as null, are left out of the
            // query.
            if (id != null && !cache.containsKey(id)) {
                missing.add(id);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        // All missing ids are fetched in one query with an "in" filter.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entity, selectFields,
                new QFilter[]{new QFilter("id", "in", missing)});
        for (DynamicObject dyn : dyns) {
            cache.put(dyn.getLong("id"), dyn);
        }
        for (Long id : missing) {
            // Ids the query did not return are held as null; putIfAbsent keeps the objects just
            // loaded.
            cache.putIfAbsent(id, null);
        }
    }
}
