// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: a reference to one base-data object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stubs.host.Metadata;
import stubs.host.Prop;

public class BasedataProp extends Prop {
    public BasedataProp(String name, String refEntity) {
        super(name, Kind.REF);
        this.refEntity = refEntity;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return Metadata.type(refEntity);
    }
}
