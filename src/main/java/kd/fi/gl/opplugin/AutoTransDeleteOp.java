/*
 * Delete-operation plugin for automatic transfer final-process bills that also removes their
 * dependent records in the same transaction. It has the entry rows, row ids and percent-expression
 * ids loaded, then collects org ids and row ids across all bills being deleted. With those it
 * deletes matching assist-group and data-expression records by org and row id, then deletes
 * percent-expression records by id. getFinalProcessEntityKey reports gl_autotrans to the base
 * class.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AutoTransDeleteOp extends AbstractFinalProcessDeleteOp {

    private static final String Key_Entryentity = "autotransentry";
    private static final String Key_Rowid = "autorowid";
    private static final String Key_PercentExp = "percentexp";

    // 级联实体中的行标识字段
    private static final String ASSGRPEXP_ROWID_KEY = "assgrprow";
    private static final String DATAEXP_ROWID_KEY = "autorowid";

    // 级联删除实体ID
    private static final String ENTITY_ASSGRP = "gl_finalprocess_assgrp";
    private static final String ENTITY_DATAEXP = "gl_autotransexpression";
    private static final String ENTITY_PERCENTEXP = "gl_autotrans_percent";

    @Override
    protected String getFinalProcessEntityKey() {
        return "gl_autotrans";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Key_Entryentity);
        fieldKeys.add(Key_Rowid);
        fieldKeys.add(Key_PercentExp);
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        List<String> rowids = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> orgids = new ArrayList<>(dataEntities.length);

        // 分录“参数设置”>“百分比”
        List<Long> percentexps = new ArrayList<>();
        for (DynamicObject billObj : dataEntities) {
            orgids.add(billObj.getLong("org.id"));

            DynamicObjectCollection entries = billObj.getDynamicObjectCollection(Key_Entryentity);
            for (DynamicObject row : entries) {
                String rowid = row.getString(Key_Rowid);
                // Rows without a row id are left out of the cascading filters but still add their
                // percent-expression id on the next line.
                if (StringUtils.isNotBlank(rowid)) { // 跳过没有rowid的分录
                    rowids.add(rowid);
                }
                percentexps.add(row.getLong(Key_PercentExp));
            }
        }

        // orgids holds one entry per bill, so it is empty only when there are no bills. When no
        // row has a row id, the assist-group and data-expression deletes are skipped.
        if (!rowids.isEmpty() && !orgids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY_ASSGRP, getFilters(orgids, rowids, ASSGRPEXP_ROWID_KEY));
            DeleteServiceHelper.delete(ENTITY_DATAEXP, getFilters(orgids, rowids, DATAEXP_ROWID_KEY));
        }
        // This delete is outside that check and runs even when percentexps is empty.
        DeleteServiceHelper.delete(ENTITY_PERCENTEXP, new QFilter("id", "in", percentexps).toArray());
    }

    /**
     * The org and row-id conditions are combined independently. Any record whose org is in orgids
     * and whose row id is in rowIds matches, whichever bill each value came from.
     */
    private QFilter[] getFilters(List<Long> orgids, List<String> rowIds, String rowidKey) {
        return new QFilter[] {
                new QFilter("org.id", "in", orgids),
                new QFilter(rowidKey, "in", rowIds) };
    }
}
