// Stand-in for the host platform's kd.bos.entity.BasedataEntityType.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /**
     * Fixed; the platform reads metadata.
     */
    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
