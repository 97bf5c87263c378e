/*
 * Checks values of properties whose value type is "1", using the property's value source as the
 * entity to query. Before querying, it checks once per entity per validator instance whether the
 * entity's metadata has an isleaf or enable field. Entities lacking the needed field get an empty
 * set, so that check passes. Subclasses can replace getDataSet and keep the two hook methods.
 */
package kd.fi.gl.validate.flex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.QFBuilder;

/**
 * 基础资料核算维度校验器
 *
 */
public class BaseDataFlexValueValidator extends AbstractFlexValueValidator {
    private final static String ISLEAF = "isleaf";
    private final static String ENABLE = "enable";

    /**
     * Per-instance memo from entity name to the pair (has isleaf, has enable), a plain HashMap
     * filled lazily by loadProp.
     */
    private final Map<String, Tuple<Boolean, Boolean>> entityPropCache = new HashMap<>(8);

    @Override
    public Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        return getDataSet(flexValueDataGetter, flexProperty, ISLEAF);
    }

    @Override
    public Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        return getDataSet(flexValueDataGetter, flexProperty, ENABLE);
    }

    /**
     * <pre>
     *     按类型获得上级数据id或禁用数据id
     * </pre>
     *
     * @param flexProperty FlexProperty
     * @return java.util.Set<java.lang.Long>
     */
    Set<Long> getDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty, String type) {
        String entityName = getEntity(flexProperty);
        if (StringUtils.isBlank(entityName)) {
            return Collections.emptySet();
        }
        // The filter tests the named field for false: isleaf = false selects parent rows and
        // enable = false selects disabled rows. The entity name is also the cache key, so the two
        // kinds of set are kept apart only by the suffix the getter adds.
        QFBuilder qfBuilder = new QFBuilder(type, "=", Boolean.FALSE);
        switch (type) {
            case ISLEAF:
                if (hasLeafProp(entityName)) {
                    return flexValueDataGetter.getParentDataSet(entityName, qfBuilder, entityName, "id");
                }
                break;
            case ENABLE:
                if (hasEnableProp(entityName)) {
                    return flexValueDataGetter.getDisableDataSet(entityName, qfBuilder, entityName, "id");
                }
                break;
            default:
                break;
        }
        return Collections.emptySet();
    }

    private Boolean hasLeafProp(String entityName) {
        // Both flags come from one cached tuple, so metadata is loaded at most once per entity,
        // whichever check runs first.
        return entityPropCache.computeIfAbsent(entityName, this::loadProp).item1;
    }

    private Boolean hasEnableProp(String entityName) {
        return entityPropCache.computeIfAbsent(entityName, this::loadProp).item2;
    }

    private Tuple<Boolean, Boolean> loadProp(String entityName) {
        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        return Tuple.create(props.containsKey(ISLEAF), props.containsKey(ENABLE));
    }

    /**
     * <pre>
     *      获得表单标识
     * </pre>
     *
     * @param flexProperty FlexProperty
     * @return java.lang.String
     */
    private String getEntity(FlexProperty flexProperty) {
        // Any other value type yields null, which getDataSet turns into an empty set.
        if ("1".equals(flexProperty.getValueType())) {
            return flexProperty.getValueSource();
        }
        return null;
    }
}
