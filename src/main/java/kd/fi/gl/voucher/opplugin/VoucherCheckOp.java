/*
 * Runs the voucher "check" action: it asks for the check, error, cashier and source fields to be
 * loaded and validates with VoucherCheckValidator.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.voucher.validate.VoucherCheckValidator;

public class VoucherCheckOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("ischeck");
        keys.add("errorstatus");
        keys.add("cashier");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // super.onAddValidators is not called here, so this method adds VoucherCheckValidator and
        // nothing else.
        e.getValidators().add(new VoucherCheckValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "check";
    }

}
