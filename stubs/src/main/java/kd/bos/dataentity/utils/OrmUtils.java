// Stand-in for the host platform's kd.bos.dataentity.utils.OrmUtils.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import stubs.host.Prop;

public class OrmUtils {

    /**
     * A new DynamicObject of the same type with every property and entry row copied; references
     * are shared. With clearPrimaryKeyValue the copy and its rows carry no id, so they save as new.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copyInto(source, copy, clearPrimaryKeyValue);
        return copy;
    }

    private static void copyInto(DynamicObject source, DynamicObject target, boolean clearPrimaryKeyValue) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (clearPrimaryKeyValue && "id".equalsIgnoreCase(name)) {
                continue;
            }
            if (((Prop) property).isCollection()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyInto(row, rows.addNew(), clearPrimaryKeyValue);
                }
            } else {
                // As kept: a reference not loaded yet is copied as its id.
                target.set(name, source.getRaw(name));
            }
        }
    }
}
