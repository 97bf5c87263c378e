package kd.fi.gl.finalprocessing.info;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.finalprocess.info.AbstractSchemeInfo;

/**
 * A voucher amortisation scheme (gl_voucheramortacheme) with its book and period.
 */
public class AmortGenVchInfo extends AbstractSchemeInfo {

    public AmortGenVchInfo(DynamicObject scheme, OperateOption option) {
        // The book is read from "accountbooks" and the voucher type from "vouchertype".
        super(scheme, option, "accountbooks", "vouchertype");
    }

    /**
     * The amounts per target row, account and assist group (the scheme's own collection).
     */
    public DynamicObjectCollection getDetailEntry() {
        // Each detail row points at a target row by "detailrowid", which matches that row's
        // "targetrowid".
        return getDataEntity().getDynamicObjectCollection("detailentry");
    }

    /**
     * The accounts amortised from.
     */
    public DynamicObjectCollection getTargetEntry() {
        return getDataEntity().getDynamicObjectCollection("targetaccounts");
    }
}
