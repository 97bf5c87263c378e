// Stand-in for the host platform's kd.bos.dataentity.serialization.DynamicObjectSerializationBinder.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    private final DynamicObjectType type;
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    /** Every stand-in property is stored, so the flag changes nothing. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    DynamicObjectType getType() {
        return type;
    }
}
