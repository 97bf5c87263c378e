// Stand-in for the sibling module's kd.fi.bd.util.MsgBuilder.
package kd.fi.bd.util;

public class MsgBuilder {

    private final int maxLength;
    private final StringBuilder builder = new StringBuilder();

    public MsgBuilder(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Appends while the text is under the cap; the text never grows past it. */
    public void appendMsg(String msg) {
        if (msg == null || builder.length() >= maxLength) {
            return;
        }
        builder.append(msg);
        if (builder.length() > maxLength) {
            builder.setLength(maxLength);
        }
    }

    public StringBuilder getBuilder() {
        return builder;
    }

    public void clear() {
        builder.setLength(0);
    }
}
