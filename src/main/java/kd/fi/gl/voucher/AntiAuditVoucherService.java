/*
 * Undoes an audit on one voucher: after the shared modifier stamp it resets the auditor to id 0
 * and empties the audit date, and the after-step does nothing.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AntiAuditVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.beforDealSingleVoucher(voucher, option);

        voucher.set("auditor_id", 0L);
        voucher.set("auditdate", null);
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {

    }

}
