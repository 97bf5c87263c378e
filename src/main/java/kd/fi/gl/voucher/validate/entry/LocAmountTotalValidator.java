/*
 * Rejects a voucher whose local-currency debit and credit totals in the entries summary differ,
 * with both totals in the message.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class LocAmountTotalValidator implements IVchEntriesSummaryValidator {

    // 启用条件设定：含表外科目的凭证仅在配置要求时启用此校验
    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {
        // A voucher without an off-balance-sheet account is always checked; with one, the org's
        // cached setting decides.
        long orgId = vchDynWrapper.getOrgId();

        return !vchDynWrapper.isExistsOffBalanceSheetAccount()
                || pluginContext.getOffSheetAccountValidateConfigCache().get(orgId);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {
        ValidateResult errorResult = ValidateResult.create();
        /**分录汇总信息*/
        VoucherEntriesSummary voucherEntriesSummary = vchDynWrapper.getVoucherEntriesSummary();
        /**本位币借贷校验*/
        if (voucherEntriesSummary.getDebitTotal().compareTo(voucherEntriesSummary.getCreditTotal()) != 0) {
            // compareTo ignores scale, so 100.00 against 100.0 passes, while 100.00 against 99.99
            // fails.
            return errorResult.setErrorMsg(String.format((ResManager.loadKDString("本位币币借贷不相等，借方金额%1$s，贷方金额%2$s", "LocAmountTotalValidator_0", GLApp.instance.oppluginModule())),
                    voucherEntriesSummary.getDebitTotal(), voucherEntriesSummary.getCreditTotal().toString()));
        }
        return errorResult;
    }
}
