// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import stubs.host.Prop;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, Prop> index = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return findProp(name);
    }

    /** The property of that key, without regard to case, or null. */
    public Prop findProp(String key) {
        return index.get(key.toLowerCase());
    }

    public void addProp(Prop p) {
        Prop old = index.put(p.name.toLowerCase(), p);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
    }

    public IDataEntityProperty registerProperty(String name, Class<?> cls, Object defaultValue, boolean readOnly) {
        Prop.Kind kind = Prop.Kind.ANY;
        if (cls == String.class) {
            kind = Prop.Kind.TEXT;
        } else if (cls == Long.class || cls == long.class) {
            kind = Prop.Kind.LONG;
        } else if (cls == Integer.class || cls == int.class) {
            kind = Prop.Kind.INT;
        } else if (cls == java.math.BigDecimal.class) {
            kind = Prop.Kind.DECIMAL;
        } else if (cls == Boolean.class || cls == boolean.class) {
            kind = Prop.Kind.BOOLEAN;
        } else if (java.util.Date.class.isAssignableFrom(cls)) {
            kind = Prop.Kind.DATE;
        }
        Prop p = new Prop(name, kind);
        p.defaultValue = defaultValue;
        addProp(p);
        return p;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public PkSnapshotSet getPkSnapshot(DynamicObject obj) {
        return obj.getDataEntityState().getPkSnapshot();
    }

    @Override
    public String toString() {
        return name;
    }
}
