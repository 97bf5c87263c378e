/*
 * Clears the checkout flag on notice records inside the operation transaction. onPreparePropertys
 * makes sure the checkout field is loaded. beginOperationTransaction then sets the flag to "0" on
 * each record that is not already "0", saves only those records and narrows the operation's data
 * entities to the saved set.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NoticeCancelCheckOutOpService extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("checkout");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successDynObjs = new ArrayList<>(dataEntities.length);
        for (DynamicObject noticeDynObj : dataEntities) {
            // Records already at "0" are left out, so they are neither saved again nor passed on
            // to later stages of the operation.
            if (!Objects.equals("0", noticeDynObj.getString("checkout"))) {
                noticeDynObj.set("checkout", "0");
                successDynObjs.add(noticeDynObj);
            }
        }
        DynamicObject[] saveDatas = successDynObjs.toArray(new DynamicObject[0]);
        Object[] saveResult = SaveServiceHelper.save(saveDatas);
        // A shorter result array than the input means at least one save failed; throwing here
        // inside the transaction aborts the whole operation.
        if (saveResult.length != saveDatas.length) {
            throw new KDBizException(ResManager.loadKDString("保存数据存在失败，请联系管理员查看日志。", "NoticeCancelCheckOutOpService_0", "fi-gl-opplugin", new Object[0]));
        }
        // Later stages of the operation see only the records whose flag actually changed.
        e.setDataEntities(saveDatas);
    }

}
