// Stand-in for the host platform's kd.bos.entity.property.EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubs.host.Prop;

public class EntryProp extends Prop {
    public EntryProp(String name, DynamicObjectType rowType, String table) {
        super(name, Kind.ENTRY);
        this.itemType = rowType;
        this.column = table;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
