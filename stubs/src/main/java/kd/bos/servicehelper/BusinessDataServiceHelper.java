// Stand-in for the host platform's kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import stubs.host.Metadata;
import stubs.host.Prop;
import stubs.host.Query;
import stubs.host.Store;

/** Objects are always loaded whole, so the select lists only name what the caller reads. */
public class BusinessDataServiceHelper {
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (((Prop) p).kind == Prop.Kind.REF) {
                    obj.get(p.getName());
                }
            }
        }
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.type(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.objects(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(main(type), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    private static MainEntityType main(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : Metadata.type(type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, Metadata.type(entity));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> list = Store.load(main(type), Arrays.asList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Query.objects(entity, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Each FromCache variant here reads the store again on every call, with no cache in between,
     * unlike the platform's helper, which serves these loads through its business data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, Metadata.type(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(Store.load(main(type), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(Query.objects(entity, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : list) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
