// Stand-in for the host platform's kd.bos.coderule.api.CodeRuleEntryInfo.
package kd.bos.coderule.api;

import com.alibaba.fastjson.JSONObject;

/** One segment of a code rule, read from an element of the rule's "entries" array. */
public class CodeRuleEntryInfo {
    private final String attributeType;
    private final String valueAtribute;
    private final String format;
    private final int length;
    private final String splitSign;
    private final boolean visable;
    private final boolean isSortItem;

    public CodeRuleEntryInfo(JSONObject json) {
        this.attributeType = json.getString("attributetype");
        this.valueAtribute = json.getString("valueatribute");
        this.format = json.getString("format");
        this.length = json.getIntValue("length");
        this.splitSign = json.getString("splitsign");
        this.visable = !json.containsKey("visable") || json.getBooleanValue("visable");
        this.isSortItem = json.getBooleanValue("issortitem");
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public String getFormat() {
        return format;
    }

    public int getLength() {
        return length;
    }

    public String getSplitSign() {
        return splitSign;
    }

    public boolean getVisable() {
        return visable;
    }

    public boolean getIsSortItem() {
        return isSortItem;
    }
}
