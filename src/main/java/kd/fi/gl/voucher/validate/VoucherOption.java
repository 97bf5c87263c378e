/*
 * Reads voucher-specific switches from the variables of an operation option, through the lookup
 * helpers of the parent wrapper.
 */
package kd.fi.gl.voucher.validate;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.fi.gl.validate.bigdata.OptionWrapper;

public class VoucherOption extends OptionWrapper {
    public VoucherOption(OperateOption option) {
        super(option);
    }

    /**
     * Only the variable's presence counts; its value is ignored.
     */
    public boolean noVerifyBal() {
        return containsVariable("noVerifyBal");
    }

    public boolean isIgnorePeriod() {
        return containsVariable("ignorePeriod");
    }

    /**
     * An absent variable falls back to "false"; any text other than "true", in any letter case,
     * also yields false.
     */
    public boolean isIgnoreMainCFItemCheck() {
        return Boolean.parseBoolean(getVariableValue("ignoreMainCFItemCheck", "false"));
    }

    /**
     * Splits on commas and collapses duplicates, so "1,2,1" gives {1, 2}. If the variable is
     * absent, the result is {"1"}.
     */
    public Set<String> ignoreNoticeSourceTypes() {
        return Sets.newHashSet(getVariableValue("ignoreNoticeSourceTypes", "1").split(","));
    }
}
