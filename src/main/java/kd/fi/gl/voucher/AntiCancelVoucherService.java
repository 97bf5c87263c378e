/*
 * Undoes a cancel on one voucher: after the shared modifier stamp it sets the creator to the
 * current user and resets the canceller to id 0, and the after-step does nothing.
 */
package kd.fi.gl.voucher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AntiCancelVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);

        voucher.set("creator_id", RequestContext.get().getUserId());
        voucher.set("canceller_id", 0L);
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }

}
