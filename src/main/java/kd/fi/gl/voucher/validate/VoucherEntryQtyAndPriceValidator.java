/*
 * Checks that a voucher entry carries a nonzero quantity and price when the organization's
 * qtymustinput parameter is on, returning the error text for that entry's sequence number or an
 * empty Optional. Entries come either as a DynamicObject, where the account's isqty flag decides
 * whether the check applies, or as a query Row, where the caller decides through isQty. Both forms
 * reduce to one boolean and a seq.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.SystemParamHelper;

public class VoucherEntryQtyAndPriceValidator {

    private VoucherEntryQtyAndPriceValidator() {
    }

    protected static Optional<String> validate(long orgId, DynamicObject voucherEntryDO) {
        return validate(getQtyAndPriceZeroSubmitable(orgId, voucherEntryDO),
                voucherEntryDO.getInt("seq"));
    }

    /**
     * With isQty false the check is skipped and the result is always empty.
     */
    protected static Optional<String> validate(long orgId, Row entryRow, boolean isQty) {
        return validate(isQty ? getQtyAndPriceZeroSubmitable(orgId, entryRow) : true,
                entryRow.getInteger("entries.seq"));
    }

    private static Optional<String> validate(boolean qtyAndPriceZeroSubmitable, int seq) {
        if (!qtyAndPriceZeroSubmitable) {
            // E.g. seq 3 fills the placeholder, giving the message for entry 3.
            return Optional.of(String.format(ResManager.loadKDString("第%s条未录数量和单价", "VoucherEntryQtyAndPriceValidator_0", "fi-gl-opplugin", new Object[0]), seq));
        }
        return Optional.empty();
    }

    private static boolean getQtyAndPriceZeroSubmitable(long orgId, DynamicObject voucherEntryDO) {
        //科目启用数量核算时，按参数校验数量和单价是否为零
        DynamicObject accountDynObj = voucherEntryDO.getDynamicObject("account");
        // An entry without an account is never flagged.
        if (null == accountDynObj) {
            return true;
        }
        if (accountDynObj.getBoolean("isqty")) {
            return getQtyAndPriceZeroSubmitable(orgId,
                    voucherEntryDO.getBigDecimal("quantity"),
                    voucherEntryDO.getBigDecimal("price"));
        }
        return true;
    }

    private static boolean getQtyAndPriceZeroSubmitable(long orgId, Row entryRow) {
        return getQtyAndPriceZeroSubmitable(orgId,
                entryRow.getBigDecimal("entries.quantity"),
                entryRow.getBigDecimal("entries.price"));
    }

    private static boolean getQtyAndPriceZeroSubmitable(long orgId, BigDecimal qty, BigDecimal price) {
        // With the parameter off, any quantity and price pass; with it on, e.g. quantity 5 and
        // price 0 gives false.
        if (SystemParamHelper.getBooleanParam("qtymustinput", orgId, false)) {
            if (qty.signum() == 0 || price.signum() == 0) {
                return false;
            }
        }
        return true;
    }

    protected static void appendEntryMsg(VoucherValidateMsgBuilder builder, Optional<String> msg) {
        // Appends nothing when the message is empty.
        msg.ifPresent(builder::appendEntryMsg);
    }
}
