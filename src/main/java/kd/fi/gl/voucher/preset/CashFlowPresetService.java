/*
 * Entry point for presetting cash flow on a set of vouchers. It loads their entry rows in one
 * query ordered by voucher id, wraps each change of voucher id in a new VoucherHead, and feeds
 * every row to a BatchPresetProcessor, finishing with endProcess.
 */
package kd.fi.gl.voucher.preset;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;

/**
 * 凭证现金流量预设相关类
 */
public class CashFlowPresetService {

    /**
     * entries.id is aliased to entryid, the name the processor reads. The account flags and
     * account table feed the cash, profit-and-loss and grouping checks.
     */
    private static final String VOUCHER_SELECT_FIELDS = "id,org,mainstatus,suppstatus,entries.id entryid,entries.account,entries.account.iscash,"
                + "entries.account.isbank,entries.account.iscashequivalent,entries.account.accounttype,entries.assgrp,"
                + "entries.assgrp.value,entries.creditlocal,entries.debitlocal,entries.maincfitem,"
                + "entries.maincfamount,entries.maincfassgrp,entries.suppcfitem,"
                + "entries.suppcfamount,entries.account.longnumber,entries.entrydc,entries.account.accounttable";

    /**
     * Row cap for each preset batch, passed to both PresetBatch and VoucherBatchProcessor.
     */
    private static final int BATCH_PRESET_SIZE = 1000;

    public static void batchPreset(VoucherPresetParm param) {
        Set<Long> voucherIds = param.getVoucherIds();
        if (CollectionUtils.isEmpty(voucherIds)) {
            return;
        }
        // A set with no usable ids still writes the temporary table, unlike an empty set, which
        // writes nothing.
        List<Long> voucherIdList = distinctIdColl(voucherIds);
        if (CollectionUtils.isEmpty(voucherIdList)) {
            TempVoucherCFService.updateOrInsert(param.getVoucherIds(), param.getvId2orgId(), param.getVoucher2Cashflow());
            return;
        }

        try (DataSet voucherDataSet = queryVoucherDataSet(voucherIdList)) {
            BatchPresetProcessor batchPresetProcessor = BatchPresetProcessor.create(BATCH_PRESET_SIZE, param);
            VoucherHead lastVoucherHead = null;

            for (Row row : voucherDataSet) {
                // Rows stay in the batch after the cursor moves on, so each one is persisted
                // first.
                row = (Row) RowUtil.persist(row);

                Long id = row.getLong("id");

                // Ordering by id keeps each voucher's entries contiguous, which this id-change
                // check and PresetBatch.nextVoucher rely on. A voucher's org and account table
                // come from its first row.
                if (lastVoucherHead == null || id!= lastVoucherHead.getId()) {
                     lastVoucherHead = new VoucherHead(id,
                            row.getString("mainstatus"),
                            row.getString("suppstatus"),
                            row.getLong("org"),
                            row.getLong("entries.account.accounttable"));
                }

                batchPresetProcessor.processing(lastVoucherHead, row);
            }
            // endProcess runs only when at least one row was read.
            if (lastVoucherHead != null) {
                batchPresetProcessor.endProcess();
            }
        }
    }

    private static DataSet queryVoucherDataSet(Collection<Long> voucherIdColl) {
        QFilter idFilter = new QFilter("id", "in", voucherIdColl);

        DataSet voucherDataSet = QueryServiceHelper.queryDataSet(
                CashFlowPresetService.class.getName(),
                "gl_voucher",
                VOUCHER_SELECT_FIELDS,
                idFilter.toArray(),
                "id");
        return voucherDataSet;
    }

    /**
     * Drops duplicates, nulls and non-positive ids: {5, 0, null} gives [5].
     */
    private static List<Long> distinctIdColl(Collection<Long> idColl) {
        return idColl.stream().distinct().filter(x -> x != null && x > 0).collect(Collectors.toList());
    }

}
