/*
 * Runs VoucherValidateUtil.setSummary on the voucher wrapper and returns a result with no error
 * set, so it never fails a voucher.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherValidateUtil;

/**
 * 分录汇总数据
 */
public class VchEntriesSummarySetter implements IVchEntriesSummaryValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {
        VoucherValidateUtil.setSummary(vchDynWrapper);
        return ValidateResult.create();
    }
}
