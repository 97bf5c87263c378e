/*
 * Posts one voucher. After the shared modifier stamp it records the current user and time as
 * poster and loads the voucher's references. It sets ispost only when billstatus is "C", and the
 * after-step is empty.
 */
package kd.fi.gl.voucher;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PostVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);

        voucher.set("poster_id", RequestContext.get().getUserId());
        voucher.set("posttime", new Date());

        BusinessDataServiceHelper.loadRefence(new Object[] { voucher }, voucher.getDataEntityType());
        // For any other billstatus the poster and post time are still written, but ispost is left
        // unchanged.
        if ("C".equals(voucher.getString("billstatus"))) {
            voucher.set("ispost", true);
        }
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }

}
