// Stand-in for the host platform's kd.bos.coderule.api.CodeRuleInfo.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The code rule of an entity as it applies to one org: the "coderule" object of the entity's metadata.
 * The id is the rule's id joined with the org id, so numbers and recycled numbers count per org.
 */
public class CodeRuleInfo {
    private final String id;
    private final boolean isNonBreak;
    private final boolean isModifiable;
    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();
    private final List<Object> conditionEntry = new ArrayList<>();

    public CodeRuleInfo(JSONObject json, String orgId) {
        this.id = json.getString("id") + "@" + orgId;
        this.isNonBreak = json.getBooleanValue("isnonbreak");
        this.isModifiable = json.getBooleanValue("ismodifiable");
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ruleEntry.add(new CodeRuleEntryInfo(entries.getJSONObject(i)));
            }
        }
        JSONArray conditions = json.getJSONArray("conditions");
        if (conditions != null) {
            conditionEntry.addAll(conditions);
        }
    }

    public String getId() {
        return id;
    }

    public boolean getIsNonBreak() {
        return isNonBreak;
    }

    public boolean getIsModifiable() {
        return isModifiable;
    }

    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }

    /** The rule's conditions: objects {"field": path, "value": text}; the rule applies when all match. */
    public List<Object> getConditionEntry() {
        return conditionEntry;
    }
}
