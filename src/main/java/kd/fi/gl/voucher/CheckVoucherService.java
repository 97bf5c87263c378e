/*
 * Marks a voucher as checked by the cashier. After the shared modifier stamp it records the
 * current user as cashier, loads the voucher's references and sets ischeck to "c", which
 * UnCheckVoucherService sets back to "b".
 */
package kd.fi.gl.voucher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);

        // A return inside the base method does not end this one, so null is checked again here
        // before any field is set.
        if (voucher == null) {
            return;
        }

        voucher.set("cashier_id", RequestContext.get().getUserId());
        BusinessDataServiceHelper.loadRefence(new Object[] { voucher }, voucher.getDataEntityType());
        voucher.set("ischeck", "c");
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }

}
