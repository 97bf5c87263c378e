/*
 * Ends cash-flow initialization for an account book by merging its gl_initcashflow rows into
 * gl_cashflow balances. The base class reads the rows from getInitData and passes each one to
 * setBalanceUpdParam. That method rewrites the running yearamount on every existing balance with
 * the same org, book type, item, assist group and currency. When no balance exists, newBalance
 * creates one that starts at the current period and ends at GLUtil.MAX_PERIOD. Rows flagged
 * tabdelete take the initial value back out instead of adding it. When the updates succeed under
 * the CashflowCal lock, saveInitFlag marks the book as initialized.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.CashFlow;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;

public class CloseInitCashflowOp extends CloseInitOp {

    /**
     * {@inheritDoc}
     * <p>
     * 加载结束现金流量初始化所需的账簿字段
     *
     * @param e 准备属性
     *          <p>
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds enable, isendinit and cashinitperiod, which the validator reads, plus curperiod and
        // bookstype, which the update path reads, and isendinitcashflow, which saveInitFlag
        // writes.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("cashinitperiod");
        fieldKeys.add("isendinit");
        fieldKeys.add("startperiod");
        fieldKeys.add("curperiod");
        fieldKeys.add("enable");
        fieldKeys.add("isendinitcashflow");
    }

    /**
     * 按现金流量初始化数据更新已有的现金流量余额
     *
     * @param book        Book Of Account
     * @param initCashFlow DataRow
     * @param cashFlowType Balance Entity
     * @param objList      Update balance data rows
     * @param rmvList      Delete balance data rows
     * @return whether balance rows already exist
     */
    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initCashFlow, MainEntityType cashFlowType,
            List<DynamicObject> objList, List<Object> rmvList) {
        // The book's current period is where the initial amounts take effect; lastPeriodId starts
        // there so the first row's year check compares against it.
        long curPeriodId = book.getLong(GLField.id_("curperiod"));
        long org = initCashFlow.getLong("org");
        long bookType = initCashFlow.getLong("booktype");
        long cfitem = initCashFlow.getLong("cfitem");
        long assgrp = initCashFlow.getLong("assgrp");
        long currency = initCashFlow.getLong("currency");
        BigDecimal yearamount = initCashFlow.getBigDecimal("yearamount");
        long lastPeriodId = curPeriodId;
        boolean exist = false;
        Boolean tabDelete = initCashFlow.getBoolean("tabdelete");
        // Ordering by fendperiodid walks the balance rows in time order, so yearamount can be
        // carried forward from one row to the next.
        String sql = "select fid,fperiodid,fendperiodid from t_gl_cashflow where forgid=? and fbooktypeid=? and "
                + "fcfitemid=? and fassgrpid=? and fcurrencyid=? order by fendperiodid";
        try (DataSet balSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql,
                new Object[] { org, bookType, cfitem, assgrp, currency })) {
            boolean first = true;
            while (balSet.hasNext()) {
                exist = true;
                Row row = balSet.next();
                Long fid = row.getLong("fid");
                // The full entity is loaded because yearamount is rewritten on it and it is saved
                // again through objList.
                DynamicObject cashflowBalance = BusinessDataServiceHelper.loadSingle(fid, cashFlowType);
                long periodId = cashflowBalance.getLong(GLField.id_("period"));
                // isCurrYear is true when this row's period and the previous row's period have the
                // same quotient by GLUtil.YEAR_PERIOD_L; it is computed before lastPeriodId moves
                // on.
                boolean isCurrYear = periodId / GLUtil.YEAR_PERIOD_L.longValue() == lastPeriodId
                        / GLUtil.YEAR_PERIOD_L.longValue();
                if (periodId == curPeriodId) {
                    if (tabDelete) {
                        // A balance in the current period with zero amount and zero count holds
                        // nothing but the initial value, so it is deleted and the running total
                        // restarts at zero.
                        if (BigDecimal.ZERO.compareTo(cashflowBalance.getBigDecimal("amount")) == 0 && cashflowBalance
                                .getInt("count") == 0) {
                            rmvList.add(fid);
                            yearamount = BigDecimal.ZERO;
                            first = false;
                            lastPeriodId = periodId;
                            continue;
                        }
                        // If amount already equals yearamount, no initial value is left in the
                        // row, so the method stops and leaves later rows untouched.
                        if (cashflowBalance.getBigDecimal("amount")
                                .compareTo(cashflowBalance.getBigDecimal("yearamount")) == 0) {
                            return exist;
                        }
                        yearamount = cashflowBalance.getBigDecimal("amount");
                    } else {
                        // If init yearamount plus amount already equals the stored yearamount, the
                        // value was merged earlier and the method stops; for example, init 100
                        // with amount 30 and a stored total of 130 returns here, but a stored
                        // total of 30 becomes 130.
                        if (yearamount.add(cashflowBalance.getBigDecimal("amount"))
                                .compareTo(cashflowBalance.getBigDecimal("yearamount")) == 0) {
                            return exist;
                        }
                        yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                    }
                } else {
                    if (tabDelete) {
                        // Only the earliest row is checked for emptiness or an already-removed
                        // initial value; later rows simply carry the running total.
                        if (first) {
                            if (BigDecimal.ZERO.compareTo(cashflowBalance.getBigDecimal("amount")) == 0
                                    && cashflowBalance.getInt("count") == 0) {
                                rmvList.add(fid);
                                yearamount = BigDecimal.ZERO;
                                first = false;
                                lastPeriodId = periodId;
                                continue;
                            }
                            if (cashflowBalance.getBigDecimal("amount")
                                    .compareTo(cashflowBalance.getBigDecimal("yearamount")) == 0) {
                                return exist;
                            }
                            yearamount = cashflowBalance.getBigDecimal("amount");
                        } else if (isCurrYear) {
                            // In the same year the running total keeps growing; for example, 130
                            // followed by a row with amount 20 gives 150, while a row in a new
                            // year restarts at its own 20.
                            yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                        } else {
                            yearamount = cashflowBalance.getBigDecimal("amount");
                        }
                    } else {
                        if (first) {
                            // A first balance that starts at or before the current period but not
                            // in it is inconsistent with the book, so the whole operation is
                            // aborted.
                            if (periodId <= curPeriodId) {
                                throw new KDBizException(String.format(ResManager.loadKDString(
                                        "现金流量表数据异常，现金流量开始期间：%1$s，账簿当前期间：%2$s。",
                                        "CloseInitCashflowOp_0", "fi-gl-opplugin", new Object[0]),
                                        cashflowBalance.get("period.number"), book.get("curperiod.number")));
                            }
                            // The first existing balance starts after the current period, so a new
                            // row is added from the current period up to that start, carrying the
                            // initial yearamount.
                            objList.add(this.newBalance(initCashFlow, book, periodId));
                        }
                        if (isCurrYear) {
                            yearamount = yearamount.add(cashflowBalance.getBigDecimal("amount"));
                        } else {
                            yearamount = cashflowBalance.getBigDecimal("amount");
                        }
                    }
                }
                // Each surviving row is queued with its rewritten total; lastPeriodId and first
                // are updated only here, after the row has been handled.
                cashflowBalance.set("yearamount", yearamount);
                objList.add(cashflowBalance);
                lastPeriodId = periodId;
                first = false;
            }
            // The method returns false only when no balance row matched, and that result makes the
            // base class create a new balance.
            return exist;
        }
    }

    /**
     * 将账簿结束现金流量初始化标识设置为true，
     * 并把账簿当前期间记为现金流量初始化期间后保存账簿
     *
     * @param book 当前账簿
     */
    @Override
    protected void saveInitFlag(DynamicObject book) {
        // Setting cashinitperiod to the current period is what the validator later reads as
        // already initialized; endInit calls this only after the locked balance update succeeds.
        book.set("cashinitperiod", book.getLong(CashFlow.id_("curperiod")));
        book.set("isendinitcashflow", true);
        BusinessDataWriter.save(book.getDataEntityType(), new Object[] { book });
    }

    /**
     * {@inheritDoc}
     * <p>
     * 生成现金流量余额
     */
    @Override
    protected DynamicObject newBalance(Row initCashFlow, DynamicObject book, long endPeriodId) {
        // Only the key fields, the period range and yearamount are filled; amount and count are
        // left as the new object's defaults.
        DynamicObject b = ORM.create().newDynamicObject(getFormId());
        b.set("period", book.getLong(GLField.id_("curperiod")));
        b.set("org", initCashFlow.getLong("org"));
        b.set("booktype", initCashFlow.getLong("booktype"));
        b.set("endperiod", endPeriodId);
        b.set("cfitem", initCashFlow.getLong("cfitem"));
        b.set("assgrp", initCashFlow.getLong("assgrp"));
        b.set("currency", initCashFlow.getLong("currency"));
        b.set("yearamount", initCashFlow.getBigDecimal("yearamount"));
        return b;
    }

    /**
     * {@inheritDoc}
     * <p>
     * 获取操作校验器
     */
    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new CloseInitCashflowValidator();
    }

    /**
     * {@inheritDoc}
     * <p>
     * 加载现金流量初始化数据
     */
    @Override
    protected DataSet getInitData(DynamicObject book) {
        // The rows are limited to the book's org and book type; cfitem is read through its
        // masterid so it matches the item id stored on the balances.
        QFilter orgF = new QFilter("org", "=", book.getLong(GLField.id_("org")));
        QFilter bookTypeF = new QFilter("booktype", "=",
                book.getLong(GLField.id_("bookstype")));
        String sel = String.join(",", "org", "booktype", "cfitem.masterid cfitem",
                "assgrp", "currency", "yearamount", "id", "tabdelete");
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initcashflow", sel,
                new QFilter[] { orgF, bookTypeF }, null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * 获取余额实体编码
     */
    @Override
    protected String getFormId() {
        // The base class compares against this id to turn on tabdelete handling and the deletion
        // of initial rows.
        return "gl_cashflow";
    }

    /**
     * {@inheritDoc}
     * <p>
     * 获取账簿锁Key
     */
    @Override
    protected LockKey getLockKey() {
        // The key is combined with the book's org and book type in Lock.tryLock, so this operation
        // and others using the same key do not run together on one book.
        return LockKey.CashflowCal;
    }
}
