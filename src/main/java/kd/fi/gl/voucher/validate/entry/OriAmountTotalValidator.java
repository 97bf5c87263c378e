/*
 * Rejects a voucher whose original-currency debit and credit totals differ, only for the vouchers
 * and org settings isEnable admits.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class OriAmountTotalValidator implements IVchEntriesSummaryValidator {

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {
        // All four conditions must hold. For example, a single-currency non-profit voucher without
        // off-balance-sheet accounts is checked only if the org's original-amount setting is on,
        // and a multi-currency voucher is always skipped.
        long orgId = vchDynWrapper.getOrgId();

        return !vchDynWrapper.isProfitVch()   // 损益类不参与原币平衡
                && !vchDynWrapper.isMultiCurrency() // 多币别凭证不在此校验
                && (!vchDynWrapper.isExistsOffBalanceSheetAccount() || pluginContext.getOffSheetAccountValidateConfigCache().get(orgId)) // 含表外科目时按配置参与
                && pluginContext.getOriAmountValidateConfigCache().get(orgId); // 按原币平衡时进行原币平衡校验
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {
        ValidateResult errorResult = ValidateResult.create();
        /**分录汇总信息*/
        VoucherEntriesSummary voucherEntriesSummary = vchDynWrapper.getVoucherEntriesSummary();

        // 原币只比较是否相等
        if (voucherEntriesSummary.getDebitOriTotal().compareTo(voucherEntriesSummary.getCreditOriTotal()) != 0) {
            // Compared by compareTo, so equal values with different scales count as balanced.
            return errorResult.setErrorMsg(String.format((ResManager.loadKDString("原币借贷不相等，借方金额%1$s，贷方金额%2$s", "OriAmountTotalValidator_0", GLApp.instance.oppluginModule())),
                    voucherEntriesSummary.getDebitOriTotal(), voucherEntriesSummary.getCreditOriTotal().toString()));
        }
        return errorResult;
    }
}
