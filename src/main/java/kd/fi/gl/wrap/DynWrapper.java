package kd.fi.gl.wrap;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Read and write helper over a data object. Property names may be dotted paths ("org.id").
 */
public class DynWrapper {

    /**
     * Wrapped, not copied: every write through the wrapper changes this object.
     */
    private final DynamicObject dyn;

    public DynWrapper(DynamicObject dyn) {
        this.dyn = dyn;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dyn.getDynamicObjectType();
    }

    /**
     * The primary key of the object, null when it has none.
     */
    public Long getId() {
        Object pk = dyn.getPkValue();
        if (pk == null) {
            return null;
        }
        // Non-Long keys are parsed from their string form, e.g. Integer 5 gives 5L and "12" gives
        // 12L. A non-numeric key throws NumberFormatException.
        return pk instanceof Long ? (Long) pk : Long.valueOf(pk.toString());
    }

    public Object get(String prop) {
        return dyn.get(prop);
    }

    public void set(String prop, Object value) {
        dyn.set(prop, value);
    }

    public String getString(String prop) {
        return dyn.getString(prop);
    }

    public long getLong(String prop) {
        return dyn.getLong(prop);
    }

    public int getInt(String prop) {
        return dyn.getInt(prop);
    }

    public boolean getBoolean(String prop) {
        return dyn.getBoolean(prop);
    }

    public BigDecimal getBigDecimal(String prop) {
        return dyn.getBigDecimal(prop);
    }

    public Date getDate(String prop) {
        return dyn.getDate(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        return dyn.getDynamicObject(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return dyn.getDynamicObjectCollection(prop);
    }

    /**
     * A wrapper over the referenced object, or null when the reference is empty.
     */
    public DynWrapper getDynWrapper(String prop) {
        DynamicObject ref = dyn.getDynamicObject(prop);
        // Each call makes a new wrapper over the same referenced object.
        return ref == null ? null : new DynWrapper(ref);
    }

    /**
     * Sets the reference (and so its id) to the given object; null clears it.
     */
    public void setDynamicObject(String prop, DynamicObject value) {
        // The same call as set; null leaves the reference empty.
        dyn.set(prop, value);
    }
}
