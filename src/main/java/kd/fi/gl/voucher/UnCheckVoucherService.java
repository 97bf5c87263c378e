/*
 * Reverses a cashier check: after the shared modifier stamp it resets the cashier to id 0 and sets
 * ischeck back to "b" from the "c" that CheckVoucherService writes.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class UnCheckVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);

        if (voucher == null) {
            return;
        }

        voucher.set("cashier_id", 0L);
        voucher.set("ischeck", "b");
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }

}
