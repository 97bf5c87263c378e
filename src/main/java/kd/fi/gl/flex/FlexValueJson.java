package kd.fi.gl.flex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The values of an assist group as stored in its value JSON: flex field to value (a base-data id
 * or a text).
 */
public class FlexValueJson {

    private final Map<String, Object> valueMap = new LinkedHashMap<>();

    /**
     * @param valueJson the value JSON of the assist group; blank for none
     */
    public FlexValueJson(String valueJson) {
        // A null, empty or blank text leaves the map empty, so nothing is parsed.
        if (valueJson != null && !valueJson.trim().isEmpty()) {
            JSONObject json = JSON.parseObject(valueJson);
            if (json != null) {
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    // Null values are dropped, so every key in the map has a value. The
                    // LinkedHashMap keeps the keys in the order they were iterated.
                    if (entry.getValue() != null) {
                        valueMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes show in this object.
     */
    public Map<String, Object> getValueMap() {
        return valueMap;
    }
}
