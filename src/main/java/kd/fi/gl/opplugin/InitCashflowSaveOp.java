/*
 * Saves opening cash-flow balances by deleting stored rows that share a key with the incoming
 * ones. onAddValidators registers InitCashFlowSaveValidator, which fills this instance's filter
 * sets and existedKeyMap. beforeExecuteOperationTransaction then queries stored rows by those sets
 * and keeps the ids whose five-part key is in the map, and beginOperationTransaction deletes them
 * inside the transaction.
 */
package kd.fi.gl.opplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.balcal.InitCashFlowKey;

/**
 * 现金流量初始化保存
 *
 */
public class InitCashflowSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Set in beforeExecuteOperationTransaction, which must run before beginOperationTransaction
     * reads it.
     */
    private Set<Long> existIds;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InitCashFlowSaveValidator(this));
    }

    protected Set<Long> orgs = new HashSet<>(8);
    protected Set<Long> booktypes = new HashSet<>(2);
    protected Set<Long> cfItemMids = new HashSet<>(32);
    /**
     * Null when the validator saw more than 1000 distinct groups, meaning no dimension filter is
     * applied.
     */
    protected Set<Long> assgrps;
    protected Set<Long> currencys = new HashSet<>(2);
    protected Map<InitCashFlowKey, Long> existedKeyMap;

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        existIds = new HashSet<>();
        // 组织、账簿、现金流量项目、核算维度和币别
        // 核算维度过多时不按核算维度过滤
        QFilter assgrpF = QFilter.of("1=1");
        if (assgrps != null) {
            assgrpF = new QFilter("assgrp", "in", assgrps);
        }
        QFilter[] filters = new QFilter[] { 
                new QFilter("org", "in", orgs),
                new QFilter("booktype", "in", booktypes),
                new QFilter("cfitem.masterid", "in", cfItemMids),
                assgrpF,
                new QFilter("currency", "in", currencys)  };
        String cashFlowKey = "id, org, booktype, cfitem.masterid, assgrp, currency";
        DataSet initCashDs = QueryServiceHelper.queryDataSet("queryInitCash", "gl_initcashflow", cashFlowKey, filters, null, -1);
        try {
            initCashDs.forEachRemaining(initCashDyo -> {
            InitCashFlowKey initCashFlowKey =new InitCashFlowKey(initCashDyo.getLong("org"), 
                    initCashDyo.getLong("booktype"), initCashDyo.getLong("cfitem.masterid"), 
                    initCashDyo.getLong("assgrp"), initCashDyo.getLong("currency"));
            // Separate in-filters also match mixed combinations of values, so a stored row is kept
            // for deletion only when its full key is in existedKeyMap with a non-null id.
            Optional.ofNullable(existedKeyMap.get(initCashFlowKey)).ifPresent(ignore -> existIds.add(initCashDyo.getLong("id")));});
        } finally {
            initCashDs.close();
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (existIds.size() > 0)
            DeleteServiceHelper.delete("gl_initcashflow", new QFilter[] { new QFilter("id", "in", existIds) });
    }


}
