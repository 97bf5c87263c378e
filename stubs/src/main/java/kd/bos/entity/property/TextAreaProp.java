// Stand-in for the host platform's kd.bos.entity.property.TextAreaProp.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp(String name, int maxLength) {
        super(name, maxLength);
    }
}
