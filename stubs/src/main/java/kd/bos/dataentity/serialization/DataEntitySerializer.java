// Stand-in for the host platform's kd.bos.dataentity.serialization.DataEntitySerializer.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import stubs.host.Prop;

public class DataEntitySerializer {

    /** JSON of a DynamicObject: one key per property, references as their id, entries as arrays of rows. */
    public static String serializerToString(Object dataEntity) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (((Prop) property).isCollection()) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
                continue;
            }
            Object value = obj.getRaw(name);
            if (value instanceof DynamicObject) {
                json.put(name, ((DynamicObject) value).getPkValue());
            } else {
                json.put(name, value);
            }
        }
        return json;
    }
}
