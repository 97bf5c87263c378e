package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * General-ledger application parameters of an org. Each parameter is one gl_sysparam row (org,
 * param, value) holding its value as text; boolean parameters hold "true" or "false".
 */
public class SystemParamHelper {

    private static final String ENTITY = "gl_sysparam";

    /**
     * The parameter as a boolean; an org without the parameter gets the default.
     */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        Object value = getObjectParam(key, orgId);
        // Also reached when the row exists but its value is null.
        if (value == null) {
            return defaultValue;
        }
        // getObjectParam turns "true" and "false" text into Boolean, so text flags are handled
        // here.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A numeric flag counts as well: "1" is on, anything else off.
        return "1".equals(value.toString().trim());
    }

    /**
     * The parameter value, or null when the org has none. "true" and "false" come back as
     * Boolean, any other text as String (e.g. "0", "1", "2" for checkmaincf).
     */
    public static Object getObjectParam(String key, long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("param", "=", key)});
        if (row == null) {
            return null;
        }
        String value = row.getString("value");
        if (value == null) {
            return null;
        }
        // Trimmed and case-insensitive, so " TRUE " reads as Boolean.TRUE.
        String text = value.trim();
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        // Other text is returned untrimmed. getBooleanParam trims it again before comparing.
        return value;
    }
}
