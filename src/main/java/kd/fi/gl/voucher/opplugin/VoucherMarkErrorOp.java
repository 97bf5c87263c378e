/*
 * Marks vouchers as errored inside the operation transaction. The two status fields are loaded and
 * a validator is attached first. Then each voucher whose bill status is "B" gets error status "1",
 * and the whole batch is saved.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.voucher.validate.VoucherMarkErrorValidator;

public class VoucherMarkErrorOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billstatus is read and errorstatus is written in setErrorStatus, so both are added to
        // the fields loaded for the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("errorstatus");
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VoucherMarkErrorValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject vchDyn : dataEntities) {
            setErrorStatus(vchDyn);
        }
        // Saves every entity of the batch, including those left unchanged because their status is
        // not "B".
        SaveServiceHelper.save(dataEntities);
    }

    private void setErrorStatus(DynamicObject vchDyn) {
        String vchStatus = vchDyn.getString("billstatus");
        // Only status "B" is marked; any other status, or null, leaves errorstatus as it was.
        if ("B".equals(vchStatus)) {
            vchDyn.set("errorstatus", "1"); //已错误
        }
    }
}
