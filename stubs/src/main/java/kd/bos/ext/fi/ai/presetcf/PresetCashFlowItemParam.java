// Stand-in for the host platform's kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam.
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

/** Key of a preset cash-flow item lookup; equal when all parts are equal. */
public class PresetCashFlowItemParam {
    public final long accountId;
    public final String accountLongNumber;
    public final long assgrpId;
    public final String assgrpValue;
    public final String dc;
    /** "1" main table item, "3" supplementary item. */
    public final String type;

    private PresetCashFlowItemParam(long accountId, String accountLongNumber, long assgrpId, String assgrpValue, String dc, String type) {
        this.accountId = accountId;
        this.accountLongNumber = accountLongNumber;
        this.assgrpId = assgrpId;
        this.assgrpValue = assgrpValue;
        this.dc = dc;
        this.type = type;
    }

    public static PresetCashFlowItemParam create(long accountId, String accountLongNumber, long assgrpId, String assgrpValue, String dc, String type) {
        return new PresetCashFlowItemParam(accountId, accountLongNumber, assgrpId, assgrpValue, dc, type);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        return accountId == p.accountId && assgrpId == p.assgrpId && Objects.equals(accountLongNumber, p.accountLongNumber)
                && Objects.equals(assgrpValue, p.assgrpValue) && Objects.equals(dc, p.dc) && Objects.equals(type, p.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, accountLongNumber, assgrpId, assgrpValue, dc, type);
    }
}
