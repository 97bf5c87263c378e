/*
 * Contract for per-entry validators, in one form taking an entry wrapper and one also taking a
 * voucher row wrapper. Both isEnable overloads default to true and cancelValidate to false, so an
 * implementer overrides them only to narrow when it runs or to flag a result, as
 * ReciEntryValidator does for failed ones.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public interface IVchEntryValidator {

    default boolean cancelValidate(ValidateResult result) {
        return false;
    }

    default boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext pluginContext) {
        return true;
    }

    default boolean isEnable(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowMapper, VoucherContext pluginContext) {
        return true;
    }

    ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext pluginContext);

    ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntry, VoucherRowWrapper vchRowMapper,
                            VoucherContext pluginContext);

}
