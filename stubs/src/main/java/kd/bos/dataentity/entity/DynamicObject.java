// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubs.host.Prop;
import stubs.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                values.put(p.getName().toLowerCase(), ((Prop) p).initial());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String key) {
        return type.findProp(key) != null;
    }

    /** The property of a key, or null. */
    private Prop prop(String key) {
        return type == null ? null : type.findProp(key);
    }

    public Object get(String key) {
        Prop p = prop(key);
        if (p != null) {
            return value(p);
        }
        Prop ref = refOfIdKey(key);
        if (ref != null) {
            return refId(ref);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Prop head = prop(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head != null && head.kind == Prop.Kind.REF && "id".equalsIgnoreCase(rest)) {
                return refId(head);
            }
            Object v = get(key.substring(0, dot));
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v == null) {
                return null;
            }
        }
        throw new IllegalArgumentException("entity " + (type == null ? "?" : type.getName()) + " has no property " + key);
    }

    /** The reference property named by a key such as "org_id", or null. */
    private Prop refOfIdKey(String key) {
        if (key.length() > 3 && key.toLowerCase().endsWith("_id")) {
            Prop p = prop(key.substring(0, key.length() - 3));
            if (p != null && p.kind == Prop.Kind.REF) {
                return p;
            }
        }
        return null;
    }

    private Object value(Prop p) {
        String k = p.name.toLowerCase();
        Object v = values.get(k);
        if (p.kind == Prop.Kind.REF && v != null && !(v instanceof DynamicObject)) {
            DynamicObject loaded = Store.loadRef(p.refEntity, v);
            if (loaded == null) {
                return null;
            }
            values.put(k, loaded);
            return loaded;
        }
        if (p.isCollection() && v == null) {
            v = new DynamicObjectCollection(p.itemType, this);
            values.put(k, v);
        }
        return v;
    }

    /** The id of a reference: 0 when unset, text for an entity whose ids are text. */
    private Object refId(Prop p) {
        Object v = values.get(p.name.toLowerCase());
        if (p.textKey) {
            return v == null ? null : Prop.keyText(v);
        }
        if (v == null) {
            return 0L;
        }
        return Prop.toNumber(v).longValue();
    }

    /** The stored value as kept, without loading a reference (a reference may be a bare id). */
    public Object getRaw(String key) {
        return values.get(key.toLowerCase());
    }

    public void set(String key, Object value) {
        Prop p = prop(key);
        if (p == null) {
            Prop ref = refOfIdKey(key);
            if (ref != null) {
                p = ref;
            } else {
                int dot = key.indexOf('.');
                if (dot > 0) {
                    DynamicObject head = getDynamicObject(key.substring(0, dot));
                    if (head != null) {
                        head.set(key.substring(dot + 1), value);
                        return;
                    }
                }
                throw new IllegalArgumentException("entity " + (type == null ? "?" : type.getName()) + " has no property " + key);
            }
        }
        Object v = p.convert(value);
        String k = p.name.toLowerCase();
        Object old = values.get(k);
        values.put(k, v);
        if (!sameValue(old, v)) {
            state.markChanged(p);
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "true" : "false";
        }
        return v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        return v == null ? 0L : Prop.toNumber(v).longValue();
    }

    public int getInt(String key) {
        Object v = get(key);
        return v == null ? 0 : Prop.toNumber(v).intValue();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v != null && Prop.toBoolean(v);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? BigDecimal.ZERO : Prop.toDecimal(v);
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v == null ? null : Prop.toDate(v);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        throw new IllegalArgumentException(key + " is not a collection of " + type.getName());
    }

    public ILocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new OrmLocaleValue(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
