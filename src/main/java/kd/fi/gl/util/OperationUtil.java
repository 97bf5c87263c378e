/*
 * Helpers for operation plugins. Two overloads index entities by their "id" field into a HashMap.
 * A third method asks the base data service whether a record's number clashes with another record
 * of the same entity type under its create org, and returns a localized message or an empty
 * string.
 */
package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OperationUtil {

    public static HashMap<Long, DynamicObject> getDynamicDatas(ExtendedDataEntity[] dataEntities) {

        HashMap<Long, DynamicObject> map = new HashMap<Long, DynamicObject>();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject object = extendedDataEntity.getDataEntity();
            // A later entity with the same id replaces the earlier one, so the map holds one entry
            // per id.
            long id = (long) object.getLong("id");
            map.put(id, object);
        }
        return map;
    }

    public static HashMap<Long, DynamicObject> getDynamicDatas(DynamicObject[] dyos) {
        HashMap<Long, DynamicObject> map = new HashMap<Long, DynamicObject>();

        for (DynamicObject dyo : dyos) {
            long id = (long) dyo.getLong("id");
            map.put(id, dyo);
        }
        return map;
    }

    /**
     * 判断编码重复性
     */
    public static String isRepetition(DynamicObject dynamic, Map<String, String> map) {

        StringBuilder error = new StringBuilder();

        // The record's own id is passed along with its entity name and create org id.
        Boolean checknumber = BaseDataServiceHelper.chectDuplicate(dynamic.getDataEntityType().getName(),
                map, dynamic.getLong("createorg.id"), dynamic.getLong("id"));

        // Returns "" when the service reports no duplicate, so callers can treat an empty string
        // as passing.
        error.append(checknumber.booleanValue() ? ResManager.loadKDString("编码已存在", "OperationUtil_0", "fi-gl-opplugin")
                : "");

        return error.toString();

    }

}
