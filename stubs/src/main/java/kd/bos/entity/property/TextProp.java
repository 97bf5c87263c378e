// Stand-in for the host platform's kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

import stubs.host.Prop;

public class TextProp extends Prop {
    private final int maxLength;

    public TextProp(String name, int maxLength) {
        super(name, Kind.TEXT);
        this.maxLength = maxLength;
    }

    /** A text field reads as an empty string until it is set. */
    @Override
    public Object initial() {
        Object v = super.initial();
        return v == null ? "" : v;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
