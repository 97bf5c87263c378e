/*
 * Submits a reversal voucher. After the standard submit steps it reloads the voucher by primary
 * key as gl_voucher and registers its reverse relation. It then reloads the voucher again and
 * calls updateReverseRelation with true on its sourcebill value.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.voucher.util.VoucherUtils;

public class SubmitReverseVoucherService extends SubmitStandradVoucherService {

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        super.afterDealSingleVoucher(voucher, option);

        saveReverseRelation(voucher);
        // Both relation calls receive a copy reloaded by primary key, not the object that was
        // passed in, so they work on what loadSingle returns for the saved voucher.
        updateSrcVoucher(BusinessDataServiceHelper.loadSingle(voucher.getPkValue(), EntityMetadataCache.getDataEntityType("gl_voucher")));
    }

    private void updateSrcVoucher(DynamicObject voucher) {
        VoucherUtils.updateReverseRelation(voucher.get("sourcebill"), true);
    }

    private void saveReverseRelation(DynamicObject voucher) {
        VoucherUtils.addReverseRelation(BusinessDataServiceHelper.loadSingle(voucher.getPkValue(), EntityMetadataCache.getDataEntityType("gl_voucher")));
    }

}
