/*
 * Rebuilds one accounting book's gl_balance records from a batch of initial balances and writes
 * the changes. call() first runs updateBal, which reads the book's existing balance rows. These
 * are sorted so that each account/assist group/currency/unit key forms one run. updateBal fills
 * the shared infos map with every key that needs work. call() then walks each key's recalculated
 * rows backwards to chain their end periods and split them into updates and removals. Finally it
 * flushes deletes, inserts and SQL updates in batches of 2000.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.closeinit.BalInfo;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.closeinit.InitBalInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

class UpdateBalThread implements Callable<Boolean> {

    /**
     * Maps keys, in getKey format, to the initial balances that updateBal found changed or new.
     * call() writes only what this map holds, so a key left out here produces no database change.
     */
    Map<String, InitBalInfo> infos = new HashMap<>(1000);
    private BatchInitInfo batchInitInfo;
    private DynamicObject book;
    private static final Log logger = LogFactory.getLog(CloseInitBalanceOp.class);

    /**
     * Columns read from gl_balance for each row. getKey and isBalChange read values by these
     * names, so any column they use must stay in this list.
     */
    private static final String FIELD = String.join(",", "id", "accounttable", "assgrp", "account", "currency",
            "measureunit", "period", "endperiod", "beginqty", "beginfor", "beginlocal", "debitqty", "debitfor",
            "debitlocal", "creditqty", "creditfor", "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal",
            "yearcreditqty", "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal");

    public UpdateBalThread(BatchInitInfo batchInitInfo, DynamicObject book) {
        this.batchInitInfo = batchInitInfo;
        this.book = book;
    }

    /**
     * Builds the grouping key for a balance row from the book's org and book type plus the row's
     * five dimension ids, e.g. "1-2-3-4-5-6-7". It must match the other getKey and the keys of
     * batchInitInfo.getInitBal(), because initBals and infos are looked up by these strings.
     */
    private String getKey(Row initBal, long orgId, long btId) {
        return new StringBuilder().append(orgId).append("-")
                .append(btId).append("-")
                .append(initBal.getLong("accounttable")).append("-")
                .append(initBal.getLong("account")).append("-")
                .append(initBal.getLong("assgrp")).append("-")
                .append(initBal.getLong("currency")).append("-")
                .append(initBal.getLong("measureunit")).toString();
    }

    /**
     * Builds the same key from an initial balance's own fields. It is used for initial balances
     * that have no balance rows.
     */
    private String getKey(InitBalInfo initBal) {
        return new StringBuilder()
                .append(initBal.getOrg()).append("-")
                .append(initBal.getBookType()).append("-")
                .append(initBal.getAccounttable()).append("-")
                .append(initBal.getAccount()).append("-")
                .append(initBal.getAssgrp()).append("-")
                .append(initBal.getCurrency()).append("-")
                .append(initBal.getMeasureunit()).toString();
    }

    /**
     * compareTo ignores scale, so both 0 and 0.00 count as zero here.
     */
    private boolean isZero(BigDecimal decimal) {
        return decimal.compareTo(BigDecimal.ZERO) == 0;
    }

    // 初始化余额的值全部为零时返回null，否则创建一条待插入的余额记录
    protected DynamicObject newBalance(InitBalInfo initBalInfo, DynamicObject book, long endPeriodId) {

        BigDecimal beginQty = initBalInfo.getBeginqty();
        BigDecimal beginFor = initBalInfo.getBeginfor();
        BigDecimal beginLocal = initBalInfo.getBeginlocal();
        BigDecimal ydq = initBalInfo.getYeardebitqty();
        BigDecimal ydf = initBalInfo.getYeardebitfor();
        BigDecimal ydl = initBalInfo.getYeardebitlocal();
        BigDecimal ycq = initBalInfo.getYearcreditqty();
        BigDecimal ycf = initBalInfo.getYearcreditfor();
        BigDecimal ycl = initBalInfo.getYearcreditlocal();
        if (isZero(beginQty) && isZero(beginFor) && isZero(beginLocal) &&
                isZero(ydq) && isZero(ydf) && isZero(ydl) &&
                isZero(ycq) && isZero(ycf) && isZero(ycl)) {
            return null;
        }
        // The new record always starts at the book's start period and runs to endPeriodId. Its end
        // amounts equal its begin amounts because no period activity is included yet.
        DynamicObject b = ORM.create().newDynamicObject("gl_balance");
        b.set("period", book.getLong(GLField.id_("startperiod")));
        b.set("org", initBalInfo.getOrg());
        b.set("booktype", initBalInfo.getBookType());
        b.set("endperiod", endPeriodId);
        b.set("accounttable", initBalInfo.getAccounttable());
        b.set("account", initBalInfo.getAccount());
        b.set("measureunit", initBalInfo.getMeasureunit());
        b.set("assgrp", initBalInfo.getAssgrp());
        b.set("currency", initBalInfo.getCurrency());
        b.set("beginqty", beginQty);
        b.set("beginfor", beginFor);
        b.set("beginlocal", beginLocal);
        b.set("endqty", beginQty);
        b.set("endfor", beginFor);
        b.set("endlocal", beginLocal);
        b.set("yeardebitqty", ydq);
        b.set("yeardebitfor", ydf);
        b.set("yeardebitlocal", ydl);
        b.set("yearcreditqty", ycq);
        b.set("yearcreditfor", ycf);
        b.set("yearcreditlocal", ycl);
        return b;
    }

    /**
     * Tells whether an initial balance differs from the balance row at the start period. Begin
     * amounts are compared directly. Year totals are compared with the row's year totals minus its
     * own period amounts, that is, what had accumulated before the start period. Example:
     * yeardebitfor 500 and debitfor 200 give 300, so an initial yeardebitfor of 300 counts as
     * unchanged.
     */
    private boolean isBalChange(InitBalInfo initBal, Row bal) {
        if (initBal.getBeginqty().compareTo(bal.getBigDecimal("beginqty")) != 0
                || initBal.getBeginfor().compareTo(bal.getBigDecimal("beginfor")) != 0
                || initBal.getBeginlocal().compareTo(bal.getBigDecimal("beginlocal")) != 0) {
            return true;
        } else {
            BigDecimal ydq = initBal.getYeardebitqty();
            BigDecimal ydf = initBal.getYeardebitfor();
            BigDecimal ydl = initBal.getYeardebitlocal();
            BigDecimal ycq = initBal.getYearcreditqty();
            BigDecimal ycf = initBal.getYearcreditfor();
            BigDecimal ycl = initBal.getYearcreditlocal();
            BigDecimal debitqty = bal.getBigDecimal("yeardebitqty").subtract(bal.getBigDecimal("debitqty"));
            BigDecimal debitfor = bal.getBigDecimal("yeardebitfor").subtract(bal.getBigDecimal("debitfor"));
            BigDecimal debitlocal = bal.getBigDecimal("yeardebitlocal").subtract(bal.getBigDecimal("debitlocal"));
            BigDecimal creditqty = bal.getBigDecimal("yearcreditqty").subtract(bal.getBigDecimal("creditqty"));
            BigDecimal creditfor = bal.getBigDecimal("yearcreditfor").subtract(bal.getBigDecimal("creditfor"));
            BigDecimal creditlocal = bal.getBigDecimal("yearcreditlocal").subtract(bal.getBigDecimal("creditlocal"));
            if (debitqty.compareTo(ydq) == 0 && debitfor.compareTo(ydf) == 0 && debitlocal.compareTo(ydl) == 0
                    && creditqty.compareTo(ycq) == 0 && creditfor.compareTo(ycf) == 0 && creditlocal.compareTo(ycl) == 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Walks the sorted balance rows once. The first row of each key found in initBals decides
     * whether that key needs work. If that row is later than the start period, a new start-period
     * record is inserted that ends at the row's period. If it is at the start period, the key is
     * skipped when isBalChange reports no difference. Every row of a worked key is then rebased on
     * the running end amounts.
     */
    private void updateBal(BatchInitInfo batchInitInfo, DynamicObject book) {
        long startPeriodId = book.getLong(GLField.id_("startperiod"));
        long org = book.getLong(GLField.id_("org"));
        long bookType = book.getLong(GLField.id_("bookstype"));

        // Each "in" filter matches one dimension on its own. Rows for combinations not in the
        // batch can therefore come back, and the containsKey check below drops them.
        QFilter[] filter = {
                new QFilter("org", "=", org),
                new QFilter("booktype", "=", bookType),
                new QFilter("account", "in", batchInitInfo.getAccounts()),
                new QFilter("assgrp", "in", batchInitInfo.getAssgrps()),
                new QFilter("currency", "in", batchInitInfo.getCurrencys()),
                new QFilter("measureunit", "in", batchInitInfo.getMeasureunits())
        };
        // initBals is changed in place, and each key is removed once its run of rows ends. The
        // entries left at the end are initial balances with no balance row at all.
        Map<String, InitBalInfo> initBals = batchInitInfo.getInitBal();
        String lastKey = null;
        // The sort keeps each key's rows together and in endperiod order. The lastKey run
        // detection and the running totals below both depend on that order.
        try (DataSet balSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance", FIELD, filter,
                "account,assgrp,currency,measureunit,endperiod")) {
            InitBalInfo initBalInfo = null;
            // Set when the current key's run is skipped. The remaining rows of that run are passed
            // over until the key changes.
            boolean isContinue = false;
            for (Row row : balSet) {
                String key = getKey(row, org, bookType);
                if (key.equals(lastKey) && isContinue) {
                    lastKey = key;
                    continue;
                }
                // A new key ends the previous run, so its initial balance leaves initBals whether
                // it was worked or skipped. On the first row lastKey is still null.
                if (!key.equals(lastKey)) {
                    initBals.remove(lastKey);
                }

                if (initBals.containsKey(key)) {
                    long periodId = row.getLong("period");
                    if (!key.equals(lastKey)) {
                        isContinue = false;
                        initBalInfo = initBals.get(key);
                        initBalInfo.setExist(true);
                        // The existing rows start after the start period, so a record for the
                        // start period itself is inserted, ending at this row's period.
                        if (periodId != startPeriodId) {
                            DynamicObject newBal = newBalance(initBalInfo, book, periodId);
                            // The initial balance is all zero, so nothing is inserted and this
                            // key's existing rows are left unchanged.
                            if (newBal == null) {
                                logger.info("initbalance is null,key=" + key);
                                isContinue = true;
                                lastKey = key;
                                continue;
                            }
                            initBalInfo.getInserts().add(newBal);
                        } else {
                            // The start-period row already matches the initial balance, so all
                            // rows of this key stay as they are.
                            if (!isBalChange(initBalInfo, row)) {
                                isContinue = true;
                                lastKey = key;
                                continue;
                            }
                        }
                        infos.put(key, initBalInfo);
                    }

                    // Guard for a row reached while no initial balance is current.
                    if (initBalInfo == null) {
                        continue;
                    }

                    BalInfo balInfo = new BalInfo(row);
                    //初始值 = 期末值
                    balInfo.setBeginfor(initBalInfo.getEndfor());
                    balInfo.setBeginqty(initBalInfo.getEndqty());
                    balInfo.setBeginlocal(initBalInfo.getEndlocal());
                    // Periods are grouped into years by integer division by GLUtil.YEAR_PERIOD_L.
                    // The row falls in the same year when its quotient equals that of
                    // getLastPeriodId().
                    boolean isCurrYear = (periodId / GLUtil.YEAR_PERIOD_L) == (initBalInfo.getLastPeriodId() / GLUtil.YEAR_PERIOD_L);
                    // 同一年度累加本年发生额，新年度重新计算
                    if (isCurrYear) {
                        initBalInfo.setYeardebitfor(initBalInfo.getYeardebitfor().add(balInfo.getDebitfor()));
                        initBalInfo.setYeardebitqty(initBalInfo.getYeardebitqty().add(balInfo.getDebitqty()));
                        initBalInfo.setYeardebitlocal(initBalInfo.getYeardebitlocal().add(balInfo.getDebitlocal()));
                        initBalInfo.setYearcreditfor(initBalInfo.getYearcreditfor().add(balInfo.getCreditfor()));
                        initBalInfo.setYearcreditqty(initBalInfo.getYearcreditqty().add(balInfo.getCreditqty()));
                        initBalInfo.setYearcreditlocal(initBalInfo.getYearcreditlocal().add(balInfo.getCreditlocal()));
                    } else {
                        initBalInfo.setYeardebitfor(balInfo.getDebitfor());
                        initBalInfo.setYeardebitqty(balInfo.getDebitqty());
                        initBalInfo.setYeardebitlocal(balInfo.getDebitlocal());
                        initBalInfo.setYearcreditfor(balInfo.getCreditfor());
                        initBalInfo.setYearcreditqty(balInfo.getCreditqty());
                        initBalInfo.setYearcreditlocal(balInfo.getCreditlocal());
                    }
                    balInfo.setYeardebitqty(initBalInfo.getYeardebitqty());
                    balInfo.setYeardebitfor(initBalInfo.getYeardebitfor());
                    balInfo.setYeardebitlocal(initBalInfo.getYeardebitlocal());
                    balInfo.setYearcreditqty(initBalInfo.getYearcreditqty());
                    balInfo.setYearcreditfor(initBalInfo.getYearcreditfor());
                    balInfo.setYearcreditlocal(initBalInfo.getYearcreditlocal());

                    // Running end = previous end + debit - credit. For example, end 100, debit 30
                    // and credit 10 give 120, which becomes the begin value of this key's next
                    // row.
                    initBalInfo.setEndqty(initBalInfo.getEndqty().add(balInfo.getDebitqty()).subtract(balInfo.getCreditqty()));
                    initBalInfo.setEndfor(initBalInfo.getEndfor().add(balInfo.getDebitfor()).subtract(balInfo.getCreditfor()));
                    initBalInfo.setEndlocal(initBalInfo.getEndlocal().add(balInfo.getDebitlocal()).subtract(balInfo.getCreditlocal()));
                    balInfo.setEndqty(initBalInfo.getEndqty());
                    balInfo.setEndfor(initBalInfo.getEndfor());
                    balInfo.setEndlocal(initBalInfo.getEndlocal());

                    // Rows are appended in endperiod order. call() walks this list backwards to
                    // set the end periods.
                    initBalInfo.getInfoTemp().add(balInfo);
                    initBalInfo.setLastPeriodId(periodId);

                }
                lastKey = key;
            }
            // Removes the last run, which no key change ended.
            initBals.remove(lastKey);
            // 余额表中不存在的初始化余额，新建记录
            if (!initBals.isEmpty()) {
                for (Iterator<InitBalInfo> iterator = initBals.values().iterator(); iterator.hasNext(); ) {
                    InitBalInfo itBalInfo = iterator.next();
                    String key = getKey(itBalInfo);
                    // No balance row exists for these keys, so the new record runs to
                    // GLUtil.MAX_PERIOD. All-zero balances produce no record and stay out of
                    // infos.
                    DynamicObject newBal = newBalance(itBalInfo, book, GLUtil.MAX_PERIOD);
                    if (newBal != null) {
                        itBalInfo.getInserts().add(newBal);
                        infos.put(key, itBalInfo);
                    }
                }
            }
        }
    }

    @Override
    public Boolean call() throws Exception {
        // This must run first, because it fills infos and each initial balance's insert and row
        // lists.
        updateBal(batchInitInfo, book);
        for (Map.Entry<String, InitBalInfo> infosEntry : infos.entrySet()) {
            InitBalInfo initBalInfo = infosEntry.getValue();
            List<BalInfo> infoTemps = initBalInfo.getInfoTemp();
            // Walking back from the latest row, each kept row ends at the period of the next kept
            // row, and the latest kept row ends at GLUtil.MAX_PERIOD. Rows whose values are all
            // zero are queued for removal and do not move lastPeriod. Example: rows at periods 3,
            // 5 and 7, with 5 all zero, give 7 ending at MAX_PERIOD, 5 removed, and 3 ending at 7.
            long lastPeriod = GLUtil.MAX_PERIOD;
            for (int i = infoTemps.size() - 1; i >= 0; i--) {
                BalInfo balInfo = infoTemps.get(i);
                balInfo.setEndperiod(lastPeriod);
                boolean isAllZero = true;
                for (BigDecimal val : balInfo.getAllValues()) {
                    if (val.compareTo(BigDecimal.ZERO) != 0) {
                        lastPeriod = balInfo.getPeriod();
                        initBalInfo.getUpdateList().add(balInfo);
                        isAllZero = false;
                        break;
                    }
                }
                if (isAllZero) {
                    initBalInfo.getRmvList().add(balInfo.getId());
                }
            }
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_balance");
        List<Object> deletes = new ArrayList<>(2000);
        List<DynamicObject> inserts = new ArrayList<>(2000);
        List<Object[]> updates = new ArrayList<>(2000);
        // The statement has fourteen placeholders: the twelve amounts in SET order, then
        // fendperiod, then fid. The params below are built in that order, so getNocurValues() must
        // return exactly those twelve values in this order.
        String sql =
                "update t_gl_balance set fbeginqty=?,fbeginfor=?,fbeginlocal=?,fendqty=?,fendfor=?,fendlocal=?,fyeardebitqty=?,fyeardebitfor=?,fyeardebitlocal=?,fyearcreditqty=?,fyearcreditfor=?,fyearcreditlocal=?,fendperiod=? where fid=?";
        for (Map.Entry<String, InitBalInfo> infosEntry : infos.entrySet()) {
            InitBalInfo initBalInfo = infosEntry.getValue();
            deletes.addAll(initBalInfo.getRmvList());
            inserts.addAll(initBalInfo.getInserts());
            for (BalInfo updateInfo : initBalInfo.getUpdateList()) {
                List<Object> params = new ArrayList<>(updateInfo.getNocurValues().length + 2);
                for (Object val : updateInfo.getNocurValues()) {
                    params.add(val);
                }
                params.add(updateInfo.getEndperiod());
                params.add(updateInfo.getId());
                updates.add(params.toArray());
            }

            // Each list is flushed once it reaches 2000 entries. The check runs after each key, so
            // a list can exceed 2000 by up to one key's rows.
            if (deletes.size() >= 2000) {
                BusinessDataWriter.delete(entityType, deletes.toArray());
                deletes.clear();
            }
            if (inserts.size() >= 2000) {
                BusinessDataWriter.save(entityType, inserts.toArray());
                inserts.clear();
            }
            if (updates.size() >= 2000) {
                // Pending deletes are written before each batch of updates.
                if (!deletes.isEmpty()) {
                    BusinessDataWriter.delete(entityType, deletes.toArray());
                    deletes.clear();
                }
                executeBatchCur(DBRoute.of("gl"), sql, updates);
                updates.clear();
            }
        }
        // Final flush of whatever remains: deletes, then inserts, then updates.
        if (!deletes.isEmpty()) {
            BusinessDataWriter.delete(entityType, deletes.toArray());
            deletes.clear();
        }
        if (!inserts.isEmpty()) {
            BusinessDataWriter.save(entityType, inserts.toArray());
            inserts.clear();
        }
        if (!updates.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), sql, updates);
            updates.clear();
        }
        return true;
    }

    /**
     * Runs one update batch on the given route; the in-loop flushes use it.
     */
    private void executeBatchCur(DBRoute gl, String sql, List<Object[]> updates) {
        DB.executeBatch(gl, sql, updates);
    }


}
