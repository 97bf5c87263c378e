/*
 * Undoes posting on one voucher: after the shared modifier stamp it clears ispost when it is set,
 * resets the poster to id 0 and empties the post time, and the after-step does nothing.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AntiPostVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);

        if (voucher.getBoolean("ispost")) {
            voucher.set("ispost", false);
        }
        voucher.set("poster_id", 0L);
        voucher.set("posttime", null);
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }

}
