/*
 * Cancels a reversal voucher. After the relation step from CancelVoucherService, it calls
 * updateReverseRelation with false on the sourcebill voucher id and dealReverseRelation with true
 * on this voucher.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.voucher.util.VoucherUtils;

public class CancelReverseVoucherService extends CancelVoucherService {

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.afterDealSingleVoucher(voucher, option);

        updateRelation(voucher);
    }

    private void updateRelation(DynamicObject voucher) {
        VoucherUtils.updateReverseRelation(voucher.getLong("sourcebill"), false);
        VoucherUtils.dealReverseRelation(voucher, true);
    }
}
