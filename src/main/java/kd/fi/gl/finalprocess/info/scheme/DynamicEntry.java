package kd.fi.gl.finalprocess.info.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows of one entry of a scheme. The entry is the one holding the first key given (or the
 * first key itself when it is an entry of the header); each row is read through the keys given,
 * see {@link DynamicEntryRow}.
 */
public class DynamicEntry {

    private final List<DynamicEntryRow> rowList;

    public DynamicEntry(DynamicObject dataEntity, PropertyKey... entryPath) {
        // At least one key is needed; an empty path throws ArrayIndexOutOfBoundsException.
        PropertyKey first = entryPath[0];
        // A dotted path is walked one level at a time, e.g. "entryentity.subentryentity" gives the
        // sub-entry rows of all entryentity rows, flattened in row order.
        String path = first.entryPath.isEmpty() ? first.key : first.entryPath;
        List<DynamicObject> rows = Collections.singletonList(dataEntity);
        for (String entryKey : path.split("\\.")) {
            List<DynamicObject> children = new ArrayList<>();
            for (DynamicObject parent : rows) {
                children.addAll(parent.getDynamicObjectCollection(entryKey));
            }
            rows = children;
        }
        rowList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Every row gets an empty init context, so init tasks see no context values here.
            rowList.add(new DynamicEntryRow(row, Collections.emptyMap(), entryPath));
        }
    }

    public List<DynamicEntryRow> getRowList() {
        return rowList;
    }

    /**
     * The distinct values of a property over the rows, in row order (base data count as equal by
     * id); rows without a value are left out.
     */
    public Set<Object> getEntryPropSet(PropertyKey prop) {
        Map<Object, Object> values = new LinkedHashMap<>();
        for (DynamicEntryRow row : rowList) {
            Object value = row.get(prop);
            if (value != null) {
                // Equality by primary key: the first instance met of a base data is the one kept.
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                values.putIfAbsent(id, value);
            }
        }
        return new LinkedHashSet<>(values.values());
    }
}
