// Stand-in for the host platform's kd.bos.flex.FlexService.
package kd.bos.flex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.Database;

/**
 * Assist-group persistence: a value set is one row (fid, fvalue JSON) of the type's table (T_GL_ASSIST).
 * Saving finds the row whose value equals the set (whatever the key order) or inserts a new one, with
 * its values also written to gl_assist_bd (ids) and gl_assist_txt (texts).
 */
public class FlexService {

    /** The assist-group id of the value set (0 for an empty set); equal sets give the same id. */
    public static synchronized long saveFlexData(MainEntityType type, FlexEntireData data) {
        String value = canonical(JSON.parseObject(data.concatFlexData()));
        long id = 0L;
        if (!"{}".equals(value)) {
            String table = type.getAlias();
            for (Object[] row : Database.query("select fid, fvalue from " + table)) {
                if (row[1] != null && value.equals(canonical(JSON.parseObject(row[1].toString())))) {
                    id = ((Number) row[0]).longValue();
                    break;
                }
            }
            if (id == 0L) {
                id = Database.genLongId();
                Database.execute("insert into " + table + " (fid, fvalue) values (?, ?)", id, value);
                saveValues(id, data);
            }
        }
        data.setId(id);
        return id;
    }

    /** Saves each value set and sets its id. */
    public static void batchSaveFlexData(MainEntityType type, List<FlexEntireData> datas) {
        for (FlexEntireData data : datas) {
            saveFlexData(type, data);
        }
    }

    private static void saveValues(long id, FlexEntireData data) {
        for (FlexEntireData.FlexData d : data.getFlexDatas()) {
            if (d.getValue() == null) {
                continue;
            }
            boolean isLong = d.getDbType() == FlexEntireData.FlexFieldDataType.LONG
                    || d.getDbType() == null && d.getValue() instanceof Number;
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(isLong ? "gl_assist_bd" : "gl_assist_txt");
            row.set("hg", id);
            row.set("asstype", d.getPropId());
            row.set("assval", isLong ? Long.valueOf(d.getValue().toString().trim()) : d.getValue().toString());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Value JSON with sorted keys and whole numbers as longs, for comparing stored and new sets. */
    private static String canonical(JSONObject json) {
        Map<String, Object> values = new TreeMap<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Number && !(v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).scale() > 0)) {
                v = ((Number) v).longValue();
            } else if (v != null && !(v instanceof Number)) {
                v = v.toString();
            }
            if (v != null) {
                values.put(e.getKey(), v);
            }
        }
        return JSON.toJSONString(values);
    }
}
