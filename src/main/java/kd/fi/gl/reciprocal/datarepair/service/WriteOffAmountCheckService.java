/*
 * Lists the reciprocal records of one book whose written-off amount does not match their write-off
 * logs. It uses one SQL query on the gl route, bound to the book's org, booktype and accounttable
 * filter values.
 */
package kd.fi.gl.reciprocal.datarepair.service;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Reciprocal records whose written-off original amount differs from the sum of their write-off
 * logs.
 */
public class WriteOffAmountCheckService implements IDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        // The written-off amount is |famountfor - funverifyamountfor|. So 100 with 40 open, or
        // -100 with -40 open, both need logs summing to 60. A log counts when the record is either
        // its buyer entry or its write-off entry, and a record with no logs compares against 0.
        String sql = "select r.fid id, r.famountfor amountfor, r.funverifyamountfor unverifyamountfor"
                + " from t_gl_acccurrent r"
                + " where r.forgid = ? and r.fbooktypeid = ?"
                + " and r.faccountid in (select a.fid from t_bd_account a where a.faccounttableid = ?)"
                + " and abs(r.famountfor - r.funverifyamountfor) <> coalesce((select sum(l.famountfor)"
                + " from t_gl_reciprocal_log l where l.fbuyerentry = r.fid or l.fwriteoffentry = r.fid), 0)";
        return DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), sql, new Object[]{
                RecordStatusCheckService.toLong(filter.getValue("org")),
                RecordStatusCheckService.toLong(filter.getValue("booktype")),
                RecordStatusCheckService.toLong(filter.getValue("accounttable"))});
    }
}
