/*
 * Contract for checks run once per voucher over all its entries; isEnable defaults to true.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public interface IVchEntriesSummaryValidator {

    default boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VoucherContext pluginContext);
}
