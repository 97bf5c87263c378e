// Stand-in for the sibling module's kd.fi.bd.util.FlexUtils.
package kd.fi.bd.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexUtils {

    /** Flex field key -> id of its accounting dimension (bd_asstacttype). */
    public static Map<String, Long> getAllFlexFieldIdMap() {
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype", "id,flexfield", null)) {
            ids.put(row.getString("flexfield"), row.getLong("id"));
        }
        return ids;
    }

    /** Flex field key -> its flex property, for the keys that name a dimension. */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> properties = new HashMap<>();
        for (String flexField : flexFields) {
            FlexProperty property = FlexEntityMetaUtils.getFlexProperty(flexField);
            if (property != null) {
                properties.put(flexField, property);
            }
        }
        return properties;
    }
}
