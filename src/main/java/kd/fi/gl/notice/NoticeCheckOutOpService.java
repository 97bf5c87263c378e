/*
 * Sets the checkout flag to "1" on notice records within the operation transaction, after
 * onPreparePropertys has made sure the field is loaded. Only records not already at "1" are
 * changed and saved, and the operation continues with just those records.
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

public class NoticeCheckOutOpService extends AbstractOperationServicePlugIn {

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
            // Records already at "1" are skipped. If every record is already checked out, an empty
            // array is saved and passed on.
            if (!Objects.equals("1", noticeDynObj.getString("checkout"))) {
                noticeDynObj.set("checkout", "1");
                successDynObjs.add(noticeDynObj);
            }
        }
        DynamicObject[] saveDatas = successDynObjs.toArray(new DynamicObject[0]);
        Object[] saveResult = SaveServiceHelper.save(saveDatas);
        // A save result shorter than the input counts as a failure, and the exception aborts the
        // transaction.
        if (saveResult.length != saveDatas.length) {
            throw new KDBizException(ResManager.loadKDString("保存数据存在失败，请联系管理员查看日志。", "NoticeCheckOutOpService_0", "fi-gl-opplugin", new Object[0]));
        }
        e.setDataEntities(saveDatas);
    }

}
