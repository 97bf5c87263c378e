// Stand-in for the host platform's kd.bos.dataentity.serialization.DcJsonSerializer.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;
    private boolean serializeComplexProperty;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /**
     * Both flags are stored but never read here, whereas the platform's serializer changes its
     * output by them.
     */
    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    /**
     * Rebuilds an object of the bound type from the JSON DataEntitySerializer writes: references
     * by id (or as an object with its id), entries as arrays of rows.
     */
    public Object deserializeFromString(String text, Object target) {
        DynamicObject obj = target == null ? new DynamicObject(binder.getType()) : (DynamicObject) target;
        fill(obj, JSON.parseObject(text));
        return obj;
    }

    private static void fill(DynamicObject obj, Map<String, Object> json) {
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (!properties.containsKey(name) && !name.endsWith("_id")) {
                continue;
            }
            if (value instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object row : (List<?>) value) {
                    fill(rows.addNew(), asMap(row));
                }
            } else if (value instanceof Map) {
                obj.set(name, asMap(value).get("id"));
            } else {
                obj.set(name, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
