/*
 * Audit service that adds nothing of its own: before handling it applies only the shared modifier
 * stamp, and its after-step is empty.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AuditVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }
}
