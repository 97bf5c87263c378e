/*
 * Checks whether a voucher may be submitted, returning at the first failing rule with a localized
 * message, or an empty result when every rule passes. The rules run in a fixed order. First, the
 * stored voucher must still exist and its stored status must match the page's. Next, a status "B"
 * voucher needs a number, and only status "A" or "B" vouchers that are neither checked nor posted
 * pass. Finally, the attachment count must not be negative, and an entry collection that is
 * present must not be empty.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 校验状态
 */
public class BillValidator implements IVoucherValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();

        /* 校验凭证状态、二次编辑、是否过账、是否已复核 */
        long id = vchExtDataEntityWrapper.getId();

        // A missing status map on the context is treated as empty, so every lookup returns null.
        Map<Long, String> voucherStatusMap = voucherContext.getVoucherStatusMapFromDb() == null ? Collections
            .emptyMap() : voucherContext.getVoucherStatusMapFromDb();
        String statusFromDb = voucherStatusMap.get(id);

        // 来自数据库的凭证在库中已不存在
        if (vchExtDataEntityWrapper.isFromDb() && statusFromDb == null) {
            return result.setErrorMsg(
                    ResManager.loadKDString("该条数据不存在，可能被删除了", "BillValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
        }

        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        // 页面状态
        String statusOnVch = vchDynWrapper.getString("billstatus");
        // db状态
        String status = statusFromDb != null ? statusFromDb : statusOnVch;

        // For a voucher not loaded from the database, the page status stands in for the stored
        // one, so this comparison passes. For a stored voucher, a differing status means the
        // record changed after the page loaded it.
        if (!statusOnVch.equals(status)) {
            return result.setErrorMsg(
                    ResManager.loadKDString("该数据已被提交过，请重新打开", "BillValidator_1", GLApp.instance.oppluginModule(), new Object[0]));
        }

        String billNo = vchDynWrapper.getString("billno");
        if (StringUtils.isEmpty(billNo) && status.equals("B")) {
            return result.setErrorMsg(
                    ResManager.loadKDString("凭证编码不能为空", "BillValidator_2", GLApp.instance.oppluginModule(), new Object[0]));
        }

        if ((!status.equals("A") && !status.equals("B")) || "c".equals(vchDynWrapper.getString("ischeck"))
                || vchDynWrapper.getBoolean("ispost")) {
            return result.setErrorMsg(
                    ResManager.loadKDString("暂存或提交凭证才允许提交", "BillValidator_3", GLApp.instance.oppluginModule(), new Object[0]));
        }

        if (vchDynWrapper.getInt("attachment") < 0) {
            return result.setErrorMsg(
                    ResManager.loadKDString("附件数不允许为负数", "BillValidator_4", GLApp.instance.oppluginModule(), new Object[0]));
        }

        DynamicObjectCollection entries = vchExtDataEntityWrapper.getEntries();
        // A null entry collection is let through; only a present but empty one fails.
        if (entries != null && entries.isEmpty()) {
            return result.setErrorMsg(
                    ResManager.loadKDString("凭证分录不允许为空", "BillValidator_5", GLApp.instance.oppluginModule(), new Object[0]));
        }

        return result;
    }
}
