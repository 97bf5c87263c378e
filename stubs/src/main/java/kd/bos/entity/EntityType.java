// Stand-in for the host platform's kd.bos.entity.EntityType.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public ILocaleString getDisplayName() {
        return new OrmLocaleValue(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
