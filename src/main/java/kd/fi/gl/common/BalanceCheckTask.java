/*
 * Runs as a scheduled task that checks general-ledger data for inconsistencies and reports what it
 * finds only through the error log; data problems are never returned or thrown. execute runs four
 * checks in turn: account balances per book over a period range, cash-flow amounts against voucher
 * totals per period, duplicated account rows, and reciprocal data problems. Each check fills its
 * own StringBuilder or flag, and execute logs each non-empty result with the tenant id and name.
 * The private checks catch and log their own exceptions, so one failing check does not stop the
 * others.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.GLUtil;

public class BalanceCheckTask  extends AbstractTask {

    private static final Log logger = LogFactory.getLog("kd.fi.gl.common.BalanceCheckTask");

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {

        // The tenant comes from the thread's current RequestContext, not from the context
        // argument. For the two tenant ids below, the task returns before any query runs.
        String tenantId = RequestContext.get().getTenantId();
        if (tenantId.equals("agilepre") || tenantId.equals("pretest") ) {
            return;
        }
        String tenantName = RequestContext.get().getTenantInfo().getName();

        //账簿表平衡性检查
        StringBuilder bal = new StringBuilder();
        // The period-range check runs first, so its messages come before the book-level errors
        // appended below. List.toString wraps those book-level errors in brackets and separates
        // them with commas.
        BalanceCheckTask.this.checkBalCurPeriod(bal);
        // One book collection feeds both the account-balance and cash-flow helper checks below.
        DynamicObjectCollection books = BalanceCheckHelper.getBizBook(null);
        List<String> acctBalErr = BalanceCheckHelper.getAcctBalErrData(books,false);
        if(!acctBalErr.isEmpty()){
            bal.append(acctBalErr.toString());
        }
        //现金流量表平衡检查
        StringBuilder cf = new StringBuilder();
        BalanceCheckTask.this.checkCfBalCurPeriod(cf);
        List<String> cfBalErr = BalanceCheckHelper.getCfBalErrData(books,false);
        if(!cfBalErr.isEmpty()){
            cf.append(cfBalErr.toString());
        }

        //账簿表数据重复检查
        boolean isRepeat =  isAcctRepeat();

        // 往来数据检查
        StringBuilder reciprocalSb = new StringBuilder();
        // At most one fixed message lands here, because the scan stops at the first reciprocal
        // problem found.
        BalanceCheckTask.this.getReciprocalErrorInfo(reciprocalSb);

        // Logging starts only after every check has run. Each category is logged separately, and
        // only when it found something.
        if (isRepeat) {
            logger.error("###### GlBalanceAutoCheck acct data is repeat, please check![tenantId:" + tenantId + ",tenantName:" + tenantName + "]");
        }
        if (bal.length() > 0) {
            String  errInfo = bal.toString();
            logger.error("###### GlBalanceAutoCheck acct check error! [tenantId:" + tenantId + ",tenantName:" + tenantName + "],error info:\n" + errInfo);
        }
        if (cf.length() > 0) {
            String  errInfo = cf.toString();
            logger.error("###### GlBalanceAutoCheck cf check error! [tenantId:" + tenantId + ",tenantName:" + tenantName + "],error info:\n" + errInfo);
        }
        if(reciprocalSb.length()>0){
            String  errInfo = reciprocalSb.toString();
            logger.error("###### GlBalanceAutoCheck reciprocal check error! [tenantId:" + tenantId + ",tenantName:" + tenantName + "],error info:\n" + errInfo);
        }

    }


    /**
     * 检查账簿表数据是否重复
     */
    private boolean isAcctRepeat() {
        // 只检查 fenddate 为指定结束日期的科目
        String sql = "select a.faccounttableid,a.fnumber fnumber,a.fmasterid,u.fuseorgid," +
                " count(fnumber)  from t_bd_account_u u inner join t_bd_account a  " +
                "on a.fid=u.fdataid  where  a.fenddate=? group by  a.faccounttableid,a.fmasterid,a.fnumber,u.fuseorgid  " +
                "having count(a.fnumber) >1 order by a.faccounttableid,u.fuseorgid, a.fnumber";
        // Rows are grouped by table, master id, number and using org for accounts whose end date
        // equals GLUtil's end date. Any group with more than one row is a duplicate, so checking
        // for a first result row is enough.
        try(DataSet ds = DB.queryDataSet("", DBRoute.of("gl"), sql,
                new Object[] {GLUtil.getEndDate()})) {
            return ds.hasNext();
        } catch (Exception e) {
            // A failed query counts as no duplicates, and nothing is logged for it.
            return false;
        }
    }



    /**
     * 核算账簿余额检查，从启用期间到最大凭证期间
     */
    private void checkBalCurPeriod(StringBuilder sb) {
        try {
            // This reads the book list again, separately from the books fetched in execute.
            DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
            long org, bt, startPid, endPid;

            List<String> err = new ArrayList<>(100);
            for (DynamicObject book : col) {
                org = book.getLong("org");
                bt = book.getLong("bookstype");
                startPid = book.getLong("startperiod");
                // The range ends at whatever period getMaxVchPeriodId returns for the book's
                // current period.
                endPid = BalanceCheckHelper.getMaxVchPeriodId(org, bt, book.getLong("curperiod"));
                err.addAll(BalanceCheckHelper.checkBalPeriod(org, bt, startPid, endPid));
            }
            // Messages reach sb only after every book is checked. An exception in any book
            // therefore leaves sb empty for this check, including books already checked.
            if (!err.isEmpty()) {
                err.stream().forEach(item -> sb.append(item));
            }
        } catch (Exception e) {
            logger.error("###### gl-acct-balance execute error!" + e.getMessage());
        }
    }

    /**
     * 现金流量余额检查，从启用期间到最大凭证期间
     *
     */
    private void checkCfBalCurPeriod(StringBuilder sb) {
        try {
            DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
            long org, bt, startPid, endPid;

            List<String> err = new ArrayList<>(100);
            for (DynamicObject book : col) {
                org = book.getLong("org");
                bt = book.getLong("bookstype");
                startPid = book.getLong("startperiod");
                endPid = BalanceCheckHelper.getMaxVchPeriodId(org, bt, book.getLong("curperiod"));

                // Periods are chosen by id range, so every bd_period whose id lies between the
                // start and end ids is checked, in id order.
                QFilter fb = new QFilter("id",">=", startPid);
                QFilter fe = new QFilter("id","<=", endPid);
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_period","id",new QFilter[]{fb,fe},"id");
                for(DynamicObject period :periods){
                    // checkCfitemFlow writes mismatches straight into sb and logs its own
                    // failures, so one failing period does not stop the rest.
                    checkCfitemFlow(sb,org,bt,period.getLong("id"));
                }

            }
            if (!err.isEmpty()) {
                err.stream().forEach(item -> sb.append(item));
            }
        } catch (Exception e) {
            logger.error("###### gl-acct-balance execute error!" + e.getMessage());
        }
    }


    /**
     * 现金流量流量表和流水平衡检查
     *
     *
     */
    private void checkCfitemFlow(StringBuilder sb, long orgId, long btId, long periodId) {
        // Voucher totals are rebuilt for one org, book type and period from three parts: main
        // cash-flow amounts with their assist group, supplementary amounts under assist group 0,
        // and local credit minus debit summed onto one fixed item id. Totals are keyed by org,
        // book type, period, item master id, assist group and book base currency. Only stored rows
        // whose amount differs are returned; rows with no matching total drop out, because
        // comparing with NULL is never true.
        String sql = "SELECT b.fid,b.forgid,b.fassgrpid, b.fcfitemid,b.fperiodid,b.fendperiodid, v.famount,b.famount cfam,b.fyearamount yearam  FROM"
                + " t_gl_cashflow b  LEFT OUTER JOIN   (select forgid,fbooktypeid,fcfitemid,fassgrpid,fcurrencyid,fperiodid,sum(famount ) famount "
                + " from (SELECT  v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount "
                + " FROM  t_gl_voucher v  INNER JOIN  t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN  t_bd_accountbooks bk ON v.fbookid = bk.fid "
                + " INNER JOIN  t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid "
                + " WHERE  v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') and ve.forgid=? and ve.fperiodid=? "
                + " UNION ALL "
                + " SELECT  v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount "
                + " FROM t_gl_voucher v  INNER JOIN  t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN  t_bd_accountbooks bk ON v.fbookid = bk.fid "
                + " INNER JOIN  t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid "
                + " WHERE  v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') and ve.forgid=? and ve.fperiodid=?  ) t   group by forgid,fbooktypeid,fperiodid,fcfitemid,fassgrpid,fcurrencyid "
                + " UNION ALL "
                + " SELECT  v.forgid,v.fbooktypeid,526610992780542976 fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid,v.fperiodid, sum(ve.flocalcredit-ve.flocaldebit) famount "
                + " FROM t_gl_voucher v  INNER JOIN  t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN  t_bd_accountbooks bk ON v.fbookid = bk.fid "
                + " INNER JOIN  t_bd_account ba ON ba.fid=ve.faccountid "
                + " INNER JOIN  t_bd_accounttype bat ON bat.fid=ba.faccounttypeid "
                + " WHERE  v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') AND v.fsourcetype <> '1' AND bat.faccounttype = '4' and ve.forgid=? and ve.fperiodid=? "
                + " group by v.forgid,v.fbooktypeid,v.fperiodid,bk.fbasecurrencyid"
                + " ) v "
                + " on v.forgid=b.forgid AND v.fbooktypeid=b.fbooktypeid AND v.fperiodid=b.fperiodid AND v.fcfitemid=b.fcfitemid"
                + " AND v.FASSGRPID = b.FASSGRPID AND v.FCURRENCYID=b.fcurrencyid where b.famount<>v.famount "
                + " order by b.fcfitemid,b.fperiodid";

        // The fifteen parameters repeat org, book type, period, org, period once per union branch.
        // They fill each branch's v.forgid, v.fbooktypeid, v.fperiodid, ve.forgid and ve.fperiodid
        // placeholders in that order.
        try(DataSet ds = DB.queryDataSet("kd.fi.gl.common.BalanceCheckTask", DBRoute.of("gl"), sql,
                new Object[] {orgId, btId, periodId, orgId, periodId, orgId, btId, periodId, orgId, periodId,orgId, btId, periodId, orgId, periodId })) {
            // Each mismatch becomes one newline-terminated line holding ids only, with no amounts.
            for (Row row : ds) {
                sb.append("cf-id:").append(row.getLong("fid")).append(",org:").append(row.getLong("forgid"))
                        .append(",cfitemId:").append(row.getLong("fcfitemid"))
                        .append(",assgrp:").append(row.getLong("fassgrpid"))
                        .append(",period:").append(row.getLong("fperiodid"))
                        .append("\n");
            }
        }catch (Exception e) {
            // On failure, rows appended before the exception stay in sb.
            logger.error("###### gl-cf-balance execute error!" + e.getMessage());
        }
    }


    // 获取reciprocal的错误数据信息
    public void getReciprocalErrorInfo(StringBuilder reciprocalSb){
        try {
            DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
            for (DynamicObject book : col) {
                long org = book.getLong("org");
                long bt = book.getLong("bookstype");
                long accounttable = book.getLong("accounttable");
                // The book's org, book type and account table become filter items under the keys
                // org, booktype and accounttable, and every check service receives them.
                ReportQueryParam queryParam = new ReportQueryParam();
                FilterInfo filter = new FilterInfo();
                filter.addFilterItem("org", org);
                filter.addFilterItem("booktype", bt);
                filter.addFilterItem("accounttable", accounttable);
                queryParam.setFilter(filter);

                // A non-empty check result from any enum value ends the whole method, skipping the
                // remaining values and books.
                for (ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()) {
                    IDataCheckAndRepairService checkAndRepairService = repairEnum.getRepairObj();
                    // try-with-resources closes the data set before the return takes effect.
                    try (DataSet dataSet =checkAndRepairService.queryCheckDataSet(queryParam)) {
                        if(dataSet.hasNext()){
                            reciprocalSb.append(" have reciprocal Data Problem ");
                            return;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // An exception from any book or service ends the scan, and anything already appended
            // stays in reciprocalSb.
            logger.error("###### gl-cf-balance execute error!" + e.getMessage());
        }
    }



}
