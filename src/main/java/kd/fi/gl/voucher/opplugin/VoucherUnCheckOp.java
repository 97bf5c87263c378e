/*
 * Cancels the cashier check of vouchers. It loads ischeck, errorstatus and cashier on top of the
 * base fields, registers VoucherUnCheckValidator and gives the base class the action key
 * "uncheck".
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.voucher.validate.VoucherUnCheckValidator;

/**
 * 凭证取消出纳复核操作
 *
 */
public class VoucherUnCheckOp extends AbstractVoucherServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("ischeck");
        keys.add("errorstatus");
        keys.add("cashier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new VoucherUnCheckValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "uncheck";
    }
}
