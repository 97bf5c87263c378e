package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

/**
 * Assist dimension relations (gl_assgrprelation): an org's table of which value of one assist
 * dimension (fromasstype) goes with which value of another (toasstype). Each row of entryentity
 * pairs a source value (fromvalue, a base data id) with a target base data id (tovalue) or text
 * (totext).
 */
public class AssgrpRelationUtil {

    /**
     * The values of other dimensions that the org's relations give for one dimension value: for
     * each relation from the dimension of fromFlexField (whose values are base data of fromEntity)
     * to one of the target dimensions, the target value paired with fromValue, by the target's
     * flex field.
     */
    public static Map<String, Object> getAssgrpValByRelation(String fromFlexField, Set<String> targetFlexFields,
            String fromEntity, Object fromValue, long orgId) {
        Map<String, Object> values = new HashMap<>();
        if (targetFlexFields == null || targetFlexFields.isEmpty() || fromValue == null) {
            return values;
        }
        long fromId;
        try {
            // A value that is not a whole number, such as text, gives no related values.
            fromId = Long.parseLong(fromValue.toString().trim());
        } catch (NumberFormatException e) {
            return values;
        }
        // Only relations created by the org are used.
        QFilter filter = new QFilter("createorg", "=", orgId)
                .and(new QFilter("fromasstype.flexfield", "=", fromFlexField))
                .and(new QFilter("toasstype.flexfield", "in", targetFlexFields));
        Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("gl_assgrprelation", filter.toArray());
        for (DynamicObject relation : relations.values()) {
            DynamicObject fromType = relation.getDynamicObject("fromasstype");
            DynamicObject toType = relation.getDynamicObject("toasstype");
            // Skips relations whose source dimension draws its values from another entity, where
            // fromId would name different base data.
            if (fromType == null || toType == null || !takesValuesOf(fromType, fromEntity)) {
                continue;
            }
            String toFlexField = toType.getString("flexfield");
            // When several relations lead to the same target dimension, the first one that yields
            // a value wins. The order of the loaded map decides which one is first.
            if (values.containsKey(toFlexField)) {
                continue;
            }
            // Text targets are read from totext, and the others from the base data id in tovalue.
            boolean toText = AssistValueType.isManualTxt(toType.getString("valuetype"));
            for (DynamicObject row : relation.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("fromvalue") != fromId) {
                    continue;
                }
                Object toValue = toText ? row.getString("totext") : (Object) row.getLong("tovalue");
                // Blank text and id 0 count as no value, and the search goes on to the next row
                // with the same source value.
                if (toText ? StringUtils.isNotBlank((String) toValue) : (Long) toValue != 0L) {
                    values.put(toFlexField, toValue);
                    break;
                }
            }
        }
        return values;
    }

    /**
     * True when the dimension takes its values from the entity (or no entity is given).
     */
    private static boolean takesValuesOf(DynamicObject asstType, String entity) {
        // With no entity given, every relation from the dimension is used.
        if (StringUtils.isBlank(entity)) {
            return true;
        }
        // Assist data dimensions always take their values from bos_assistantdata_detail, whatever
        // valuesource holds.
        String source = AssistValueType.isAssistData(asstType.getString("valuetype"))
                ? "bos_assistantdata_detail" : asstType.getString("valuesource");
        return entity.equals(source);
    }
}
