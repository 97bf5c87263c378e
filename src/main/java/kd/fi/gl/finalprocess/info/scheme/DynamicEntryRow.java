package kd.fi.gl.finalprocess.info.scheme;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.finalprocess.info.scheme.inittask.IInitTask;

/**
 * One entry row of a scheme, read through property keys. The properties given to the constructor
 * that have an init task (see {@link IInitTask#of(PropertyKey)}) take the value their task works
 * out from the init context, e.g. the quantity of an auto-transfer row whose quantity comes from a
 * formula; every other property is read from the row as stored.
 */
public class DynamicEntryRow {

    private final DynamicObject row;

    /**
     * Worked out once in the constructor; for these properties, later changes to the row are not
     * seen.
     */
    private final Map<PropertyKey, Object> initValues = new HashMap<>(8);

    public DynamicEntryRow(DynamicObject row, Map<String, Object> initContext, PropertyKey[] propsToInit) {
        this.row = row;
        if (propsToInit != null) {
            for (PropertyKey prop : propsToInit) {
                IInitTask task = IInitTask.of(prop);
                // Properties without a task are read from the row on each get.
                if (task != null) {
                    // A null result is still stored, and it hides the stored row value.
                    initValues.put(prop, task.init(row, initContext));
                }
            }
        }
    }

    /**
     * The value of a property of the row: the worked-out value of an initialised property, else
     * the stored one.
     */
    Object get(PropertyKey prop) {
        // containsKey, not a null check, so an initialised null does not fall back to the row.
        if (initValues.containsKey(prop)) {
            return initValues.get(prop);
        }
        // Only the key is used; the property's entry path plays no part here.
        return row.get(prop.key);
    }

    /**
     * A decimal property; zero when it has no value.
     */
    public BigDecimal getBigDecimal(PropertyKey prop) {
        Object value = get(prop);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other types go through their string form, e.g. Integer 5 gives 5 and Double 0.1 gives
        // exactly 0.1; a non-numeric string throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Id of the base data a reference property points at; 0 when it points at none.
     */
    public Object getPropertyPK(PropertyKey prop) {
        return toLong(get(prop));
    }

    /**
     * The value at the end of a path of properties, e.g. (currency, amtprecision) gives the
     * amount precision of the row's currency; null when a reference on the way is empty.
     */
    public Object getInnerProperty(PropertyKey... path) {
        Object value = get(path[0]);
        for (int i = 1; i < path.length; i++) {
            // Null, or a plain value reached before the end of the path, ends the walk with null.
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(path[i].key);
        }
        return value;
    }

    /**
     * An int at the end of a path of properties; 0 when a reference on the way is empty.
     */
    public int getInnerInt(PropertyKey... path) {
        Object value = getInnerProperty(path);
        // A value at the end that is not a Number throws ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * A long (or the id of a base data) at the end of a path of properties; 0 when a reference on
     * the way is empty.
     */
    public Long getInnerLong(PropertyKey... path) {
        return toLong(getInnerProperty(path));
    }

    /**
     * A sub-entry of the row.
     */
    public DynamicObjectCollection getDynamicObjectCollection(PropertyKey prop) {
        return row.getDynamicObjectCollection(prop.key);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            // A base data counts by its primary key, which is converted by the same rules.
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Strings are parsed, e.g. "123" gives 123; anything non-numeric throws
        // NumberFormatException.
        return Long.valueOf(value.toString());
    }
}
