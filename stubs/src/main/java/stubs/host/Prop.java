// The stand-in's property: one field of an entity, entry or query row type.
package stubs.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {
    public enum Kind { TEXT, INT, LONG, DECIMAL, DATE, BOOLEAN, REF, MULREF, ENTRY, ANY }

    public final String name;
    public final Kind kind;
    /** Column of a scalar or reference; table of an entry or multi-select collection. */
    public String column;
    /** Entity key of a reference or of the rows of a multi-select collection. */
    public String refEntity;
    /** Row type of an entry or multi-select collection. */
    public DynamicObjectType itemType;
    public Object defaultValue;
    /** Of a collection: the column of its rows that holds the parent row's id. */
    public String parentColumn;
    /** Of a reference: the referenced entity's ids are text, not numbers. */
    public boolean textKey;
    /** The field's name as a form shows it; the key when the metadata gives none. */
    public String displayName;

    public Prop(String name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ILocaleString getDisplayName() {
        return new OrmLocaleValue(displayName == null ? name : displayName);
    }

    public boolean isCollection() {
        return kind == Kind.ENTRY || kind == Kind.MULREF;
    }

    /** The value a new object starts with. */
    public Object initial() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (kind) {
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            case INT:
                return 0;
            case LONG:
                return 0L;
            default:
                return null;
        }
    }

    /** Converts a value handed to set() or read from the store into this property's type. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case TEXT:
                if (v instanceof ILocaleString) {
                    return ((ILocaleString) v).getLocaleValue();
                }
                if (v instanceof Boolean) {
                    return ((Boolean) v) ? "1" : "0";
                }
                return v.toString();
            case INT:
                return toNumber(v).intValue();
            case LONG:
                return toNumber(v).longValue();
            case DECIMAL:
                BigDecimal d = toDecimal(v);
                return d;
            case BOOLEAN:
                return toBoolean(v);
            case DATE:
                return toDate(v);
            case REF:
                if (v instanceof DynamicObject) {
                    return v;
                }
                if (textKey) {
                    return v.toString().trim().isEmpty() ? null : v.toString();
                }
                long id = toNumber(v).longValue();
                return id == 0L ? null : id;
            default:
                return v;
        }
    }

    /** The id of a reference to an entity whose ids are text. */
    public static String keyText(Object v) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        BigDecimal d;
        if (v instanceof BigDecimal) {
            d = (BigDecimal) v;
        } else if (v instanceof Number) {
            d = new BigDecimal(v.toString());
        } else {
            String s = v.toString().trim();
            d = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (d.scale() > 0) {
            d = d.stripTrailingZeros();
            if (d.scale() < 0) {
                d = d.setScale(0);
            }
        }
        return d;
    }

    public static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : toNumber(pk);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof Character) {
            return Long.parseLong(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return s.contains(".") ? new BigDecimal(s) : (Number) Long.valueOf(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
