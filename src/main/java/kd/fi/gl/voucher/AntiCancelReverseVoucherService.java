/*
 * Undoes the cancel of a reversal voucher. After the parent's after-step it calls
 * updateReverseRelation with true on the sourcebill id and dealReverseRelation with false on this
 * voucher, the opposite flags to CancelReverseVoucherService.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.voucher.util.VoucherUtils;

public class AntiCancelReverseVoucherService extends AntiCancelVoucherService {
    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.afterDealSingleVoucher(voucher, option);

        antiCancel(voucher);
    }

    private void antiCancel(DynamicObject voucher) {
        VoucherUtils.updateReverseRelation(voucher.getLong("sourcebill"), true);
        VoucherUtils.dealReverseRelation(voucher, false);
    }

}
