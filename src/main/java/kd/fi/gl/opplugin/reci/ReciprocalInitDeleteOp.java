/*
 * Deletes the reciprocal records linked to the reciprocal-init entities being deleted, inside the
 * operation transaction. onPreparePropertys makes sure the reciprocalrecord reference is loaded,
 * so beginOperationTransaction can gather the linked record ids. Any reciprocal log rows whose
 * buyerentry or writeoffentry points at those ids are reversed through
 * ReciprocalUtils.doUnWriteOff before the records themselves are removed. Entities without a
 * linked record are skipped, and nothing is queried or deleted when none has one.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class ReciprocalInitDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载往来记录
        e.getFieldKeys().add("reciprocalrecord");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        IDataEntityType type = null;
        List<Long> recordList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDynamicObject("reciprocalrecord");
            if (record != null) {
                recordList.add(record.getLong("id"));
                // The entity type comes from the first linked record found and is used for the
                // bulk delete of all collected ids.
                if (type == null) {
                    type = record.getDataEntityType();
                }
            }
        }
        if (recordList.size() != 0) {
            QFilter reciLogFilter = new QFilter("buyerentry", "in", recordList).or("writeoffentry", "in", recordList);
            DataSet reciprocalLogDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reciprocal_log", "id", new QFilter[]{reciLogFilter}, null);
            List<Long> reciLogIds = new ArrayList<>();
            for (Row row : reciprocalLogDt) {
                reciLogIds.add(row.getLong("id"));
            }
            // Write-offs are undone first, while the records they reference still exist.
            if (!reciLogIds.isEmpty()) {
                ReciprocalUtils.doUnWriteOff(reciLogIds);
            }

            DeleteServiceHelper.delete(type, recordList.toArray());
        }
    }
    
}
