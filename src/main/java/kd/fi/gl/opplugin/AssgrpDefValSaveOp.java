/*
 * Save-operation plugin for assist-group default values. It registers AssgrpDefValValidator and
 * asks for the user-type flag and the applicable-user field to be loaded. Inside the transaction
 * it empties the applicable users of every bill whose user type is not "1", so only bills flagged
 * for specified users keep a user list.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AssgrpDefValSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new AssgrpDefValValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("usertype");// 全用户标识
        fieldKeys.add("muluser");// 适用人员
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String usertype = bill.getString("usertype");
            // Calling equalsIgnoreCase on the constant also handles a null usertype, which counts
            // as not "1" and clears the list.
            if (!"1".equalsIgnoreCase(usertype)) {
                DynamicObjectCollection users = bill.getDynamicObjectCollection("muluser");
                if (users != null) {
                    users.clear();
                    bill.set("muluser", users);
                }
            }
        }
        e.setDataEntities(bills);
    }

}
