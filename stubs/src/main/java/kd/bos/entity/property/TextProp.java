// Stand-in for the host platform's kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

import stubs.host.Prop;

public class TextProp extends Prop {
    private final int maxLength;

    public TextProp(String name, int maxLength) {
        super(name, Kind.TEXT);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
