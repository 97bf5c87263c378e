// Stand-in for the host platform's kd.bos.entity.FlexEntityType.
package kd.bos.entity;

public class FlexEntityType extends MainEntityType {
    public FlexEntityType(String name) {
        super(name);
    }
}
