/*
 * Prepares a voucher for submit. A null voucher is skipped. Otherwise it applies the shared
 * modifier stamp, fills the user fields through VoucherUtils.fillUser and copies the book's base
 * currency id into localcur_id.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.voucher.util.VoucherUtils;

public class SubmitStandradVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucherInfo, OperateOption option) {

        // Checked before super so that fillUser and the book lookup never receive a null voucher.
        if (voucherInfo == null) {
            return;
        }

        super.beforDealSingleVoucher(voucherInfo, option);

        VoucherUtils.fillUser(voucherInfo, option);
        filledHeadVoucher(voucherInfo);

    }

    private void filledHeadVoucher(DynamicObject voucherInfo) {
        DynamicObject book = voucherInfo.getDynamicObject("book");
        // A voucher without a book stops the operation with a KDBizException instead of leaving
        // localcur_id unset.
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("凭证账簿未赋值！", "SubmitStandradVoucherService_0",
                "fi-gl-opplugin", new Object[0]));
        }
        voucherInfo.set("localcur_id", book.getLong("basecurrency.id"));
    }

}
