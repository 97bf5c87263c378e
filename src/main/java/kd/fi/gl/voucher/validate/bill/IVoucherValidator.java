package kd.fi.gl.voucher.validate.bill;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证校验器
 */
public interface IVoucherValidator {

    /**
     * 是否启用，默认启用
     *
     * @param vchExtDataEntityWrapper voucher dyn entity
     * @param voucherContext voucher context
     * @return is enable
     */
    default boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        // Validators run by default; override to skip a check for particular vouchers or contexts.
        return true;
    }

    /**
     * 校验凭证
     *
     * @param vchExtDataEntityWrapper voucher dyn entity
     * @param voucherContext voucher context
     * @return result
     */
    ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}
