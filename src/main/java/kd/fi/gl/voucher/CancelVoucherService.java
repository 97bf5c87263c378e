/*
 * Cancels a voucher: before handling it applies the shared modifier stamp, and afterwards it calls
 * VoucherUtils.dealVoucherRelation with the voucher id, its period id and false.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.voucher.util.VoucherUtils;

public class CancelVoucherService extends AbstractVoucherService {

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        VoucherUtils.dealVoucherRelation(voucher.getLong("id"), voucher.getLong("period.id"), false);
    }

}
