/*
 * Close-initialization operation for ledger balances, plugged into CloseInitOp. It supplies the
 * gl_balance form, the BalanceCal lock, its own validator and the query that reads initial
 * balances from gl_initbalance. doUpdate streams those rows into batches of up to 10000, submits
 * each batch to GLThreadService as an UpdateBalThread, and waits for all of them. saveInitFlag
 * marks the book as initialized and purges deleted initial-balance rows. The per-row hooks
 * setBalanceUpdParam and newBalance return false and null.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;

public class CloseInitBalanceOp extends CloseInitOp {

    private static final Log logger = LogFactory.getLog(CloseInitBalanceOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("basecurrency");
        fieldKeys.add("startperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("enable");
    }

    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initBal, MainEntityType balType,
                                         List<DynamicObject> objList, List<Object> rmvList) {
        return false;
    }


    @Override
    protected void saveInitFlag(DynamicObject book) {
        // The flag is written straight through BusinessDataWriter before the cleanup below runs.
        book.set("isendinit", "1");
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
        // 关账时同步删掉之前的期初余额
        deleteInitBalance(book);
    }

    private void deleteInitBalance(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        // Only rows flagged isdeleted "1" for this org and book type are removed.
        QFilter deleteF = new QFilter("isdeleted", "=", "1");
        DeleteServiceHelper.delete("gl_initbalance", new QFilter[]{orgF, bookTypeF, deleteF});
    }

    @Override
    protected DynamicObject newBalance(Row initBalance, DynamicObject book, long endPeriodId) {
        return null;
    }

    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new CloseInitBalanceValidator();
    }

    @Override
    protected DataSet getInitData(DynamicObject book) {
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong(GLField.id_("bookstype")));
        // The account column holds the account's masterid under the alias "account".
        String sel =
                String.join(",", new String[]{"org", "booktype", "accounttable", "account.masterid account", "assgrp", "currency",
                        "measureunit",  "begindebitqty", "begindebitfor", "begindebitlocal",
                        "begincreditqty", "begincreditfor", "begincreditlocal",
                        "yeardebitqty", "yeardebitfor", "yeardebitlocal",
                        "yearcreditqty", "yearcreditfor", "yearcreditlocal"});
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", sel, new QFilter[]{orgF, bookTypeF}, null);
    }

    @Override
    protected void doUpdate(DynamicObject book) {
        try (DataSet ds = this.getInitData(book)) {
            long startPeriodId = book.getLong(GLField.id_("startperiod"));
            List<Future<Boolean>> resultList = new ArrayList<>(10);
            BatchInitInfo batchInitInfo = new BatchInitInfo();
            RequestContext context = RequestContextCreator.createForThreadPool();
            context.setTraceId(RequestContext.get().getTraceId());
            for (Row row : ds) {
                // The size is checked before adding, so each batch holds at most 10000 rows. For
                // example, 25000 rows give batches of 10000, 10000 and 5000, which means three
                // futures.
                if (batchInitInfo.getInitBal().size() >= 10000) {
                    Future<Boolean> future = GLThreadService.submitAndGetResult(CloseInitBalanceOp.class.getName(),
                            new UpdateBalThread(batchInitInfo, book));
                    resultList.add(future);
                    batchInitInfo = new BatchInitInfo();
                }
                batchInitInfo.add(row, startPeriodId);
            }
            // Submits the final partial batch; an empty result set submits nothing.
            if (!batchInitInfo.getInitBal().isEmpty()) {

                Future<Boolean> future =
                        GLThreadService.submitAndGetResult(CloseInitBalanceOp.class.getName(), new UpdateBalThread(batchInitInfo, book));
                resultList.add(future);
            }
            // Waits in submit order. The first failure is wrapped in a RuntimeException and
            // thrown, and later futures are not waited on. The DataSet is closed by the
            // try-with-resources either way.
            for (Future<Boolean> taskResult : resultList) {
                try {
                    taskResult.get();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    protected String getFormId() {
        return "gl_balance";
    }

    @Override
    protected LockKey getLockKey() {
        // This is the same lock key that BalanceRecalAllOp takes when it rebuilds account
        // balances.
        return LockKey.BalanceCal;
    }
}
