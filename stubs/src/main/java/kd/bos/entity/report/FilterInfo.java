// Stand-in for the host platform's kd.bos.entity.report.FilterInfo.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String name, Object value) {
        items.put(name, value);
    }

    /** Value of a filter item, for the checks that receive the report parameter. */
    public Object getValue(String name) {
        return items.get(name);
    }
}
