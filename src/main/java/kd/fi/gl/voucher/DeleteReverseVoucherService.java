/*
 * Runs after a reversal voucher is deleted. It performs the parent's after-step, removes this
 * voucher's reverse relation, then calls updateReverseRelation with false, passing the sourcebill
 * value as the raw object from get rather than as a long.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.voucher.util.VoucherUtils;

public class DeleteReverseVoucherService extends DeleteVoucherService {

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.afterDealSingleVoucher(voucher, option);

        clearReverseRelation(voucher);
        updateSrcVoucher(voucher);
    }

    private void updateSrcVoucher(DynamicObject voucher) {
        VoucherUtils.updateReverseRelation(voucher.get("sourcebill"), false);
    }

    private void clearReverseRelation(DynamicObject voucher) {
        VoucherUtils.deleteReverseRelation(voucher);
    }
}
