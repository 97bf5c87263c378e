/*
 * Supplies the parent and disabled ID sets to the validators, reading from the local cache first
 * and querying only on a miss. Both public methods share one path and differ only in the cache
 * suffix.
 */
package kd.fi.gl.validate.flex;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * 核算维度获得属性
 *
 */
public class FlexValueDataGetter {
    private final FlexValueCacheManager flexValueCacheManager = new FlexValueCacheManager();

    public FlexValueDataGetter() {
    }

    /**
     * <pre>
     *      获得父数据Id
     * </pre>
     *
     * @param dataGroupKey
     * @param filter
     * @param entity
     * @param idProp
     * @return java.util.Set<java.lang.Long>
     */
    public Set<Long> getParentDataSet(String dataGroupKey, QFBuilder filter, String entity, String idProp) {
        return getDataSet(dataGroupKey, filter, entity, FlexValueCacheSuffix.PARENT_DATA, idProp);
    }

    /**
     * <pre>
     *      获得禁用数据Id
     * </pre>
     *
     * @param dataGroupKey
     * @param filter
     * @param entity
     * @param idProp
     * @return java.util.Set<java.lang.Long>
     */
    public Set<Long> getDisableDataSet(String dataGroupKey, QFBuilder filter, String entity, String idProp) {
        return getDataSet(dataGroupKey, filter, entity, FlexValueCacheSuffix.DISABLE_DATA, idProp);
    }

    private Set<Long> getDataSet(String dataGroupKey, QFBuilder qfBuilder, String entity, FlexValueCacheSuffix localCacheSuffix, String idProp) {
        // The cache key is the suffix plus dataGroupKey only; the filter and entity are not part
        // of it. A later call with the same key and suffix therefore gets the first stored set,
        // even if its filter differs.
        Set<Long> dataSet = flexValueCacheManager.loadDataCache(localCacheSuffix, dataGroupKey);
        if (dataSet == null) {
            dataSet = queryData(qfBuilder, entity, idProp);
            // An empty query result is stored too, so it is not queried again while cached.
            flexValueCacheManager.setDataCache(localCacheSuffix, dataGroupKey, dataSet);
        }
        return dataSet;
    }

    private Set<Long> queryData(QFBuilder filter, String entity, String idProp) {
        // Selects only idProp from the entity under the filter and reads each row's value as a
        // long; duplicate IDs collapse in the set.
        return QueryServiceHelper
                .query(entity, idProp, filter.toArray())
                .stream()
                .map(x -> x.getLong(idProp))
                .collect(Collectors.toSet());
    }
}
