/*
 * Cancels the error mark on vouchers. It loads errorstatus and errormsg and validates with
 * VoucherCancelMarkErrorValidator. At the start of the transaction it clears each voucher's error
 * through VoucherMarkErrorUtil.removeError, then saves the whole batch with SaveServiceHelper.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.voucher.validate.VoucherCancelMarkErrorValidator;

/**
 * 凭证取消标记异常操作
 */
public class VoucherCancelMarkErrorOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // This plugin extends the plain operation plugin, so only these two fields are added, and
        // the list is set back explicitly.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("errorstatus");
        fieldKeys.add("errormsg");
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VoucherCancelMarkErrorValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject vchDyn : dataEntities) {
            VoucherMarkErrorUtil.removeError(vchDyn);
        }
        // A single save covers all vouchers, after every one has been cleared.
        SaveServiceHelper.save(dataEntities);
    }
}
