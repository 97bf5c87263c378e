/*
 * Before notices are deleted, runs the back_cancelcheck operation of the same entity over the
 * records being deleted, inside the delete transaction. The voucherentry and checkstatus fields
 * are added to the loaded properties first.
 */
package kd.fi.gl.notice;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class NoticeDeleteOpService extends AbstractOperationServicePlugIn {

    private static final String[] SELECTFIELDS = new String[]{"voucherentry", "checkstatus"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        for (String field : SELECTFIELDS) {
            e.getFieldKeys().add(field);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // billEntityType is the entity of the running operation, so the nested operation targets
        // the same form. Its returned result is not inspected here.
        OperationServiceHelper.executeOperate("back_cancelcheck", billEntityType.getName(), e.getDataEntities(), OperateOption.create());
    }

}
