/*
 * Lists the reciprocal records of one book whose status flag contradicts their open amounts, using
 * one SQL query on the gl route. The org, booktype and accounttable filter values, converted by
 * toLong, become its three bind parameters in that order.
 */
package kd.fi.gl.reciprocal.datarepair.service;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Reciprocal records whose status does not agree with their open amounts: "0" with something
 * written off, "2" with something open, "1" with nothing or everything written off.
 */
public class RecordStatusCheckService implements IDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        // Accounts are matched through their account table instead of a single id. For example,
        // status '1' with famountfor 100 and funverifyamountfor 100 (local amounts likewise) is
        // listed, because nothing has been written off.
        String sql = "select r.fid id, r.fstatus status from t_gl_acccurrent r"
                + " where r.forgid = ? and r.fbooktypeid = ?"
                + " and r.faccountid in (select a.fid from t_bd_account a where a.faccounttableid = ?)"
                + " and ((r.fstatus = '0' and (r.funverifyamountfor <> r.famountfor or r.funverifyamountlocal <> r.famountlocal))"
                + " or (r.fstatus = '2' and (r.funverifyamountfor <> 0 or r.funverifyamountlocal <> 0))"
                + " or (r.fstatus = '1' and ((r.funverifyamountfor = 0 and r.funverifyamountlocal = 0)"
                + " or (r.funverifyamountfor = r.famountfor and r.funverifyamountlocal = r.famountlocal))))";
        return DB.queryDataSet(getClass().getName(), DBRoute.of("gl"), sql, new Object[]{
                toLong(filter.getValue("org")), toLong(filter.getValue("booktype")), toLong(filter.getValue("accounttable"))});
    }

    static long toLong(Object value) {
        // A null value becomes 0, and any other value is parsed from its text. A Long 12 gives 12,
        // while text that is not a number throws NumberFormatException. WriteOffAmountCheckService
        // reuses this for its own parameters.
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
