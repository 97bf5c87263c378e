// Stand-in for the host platform's kd.bos.entity.MainEntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import stubs.host.Prop;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The header type under its own key and each entry's row type under the entry key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        for (IDataEntityProperty p : getProperties()) {
            Prop prop = (Prop) p;
            if (prop.kind == Prop.Kind.ENTRY) {
                all.put(prop.name, (EntityType) prop.itemType);
            }
        }
        return all;
    }
}
