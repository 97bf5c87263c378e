package kd.fi.gl.reciprocal;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Reciprocal opening (init) settings.
 */
public class ReciprocalInitUtils {

    /**
     * One row per reciprocal account of the account table, with the init state the org and book
     * type keep for it (gl_reci_init_state, matched on the account's master id): columns id (the
     * account), isendinit, endinitperiod and booktype, the last three null for an account without
     * a state. An account table of 0 stands for the account table of the org's book of the type.
     */
    public static DataSet queryAllEndInitReciprocalInit(long orgId, long bookTypeId, long accountTableId) {
        // When the account table is 0 it is looked up from the org's book of this type. With no
        // such book it stays 0, so only accounts of table 0 match.
        if (accountTableId == 0L) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            accountTableId = book == null ? 0L : book.getAccountTableId();
        }
        // The left join keeps every reciprocal account even when it has no state. A state saved on
        // any account sharing the master id counts, so an account can come back once per matching
        // state row.
        String sql = "select a.fid id, s.fisendinit isendinit, s.fendinitperiod endinitperiod, s.fbooktypeid booktype"
                + " from t_bd_account a"
                + " left join t_gl_reci_init_state s on s.forgid = ? and s.fbooktypeid = ?"
                + " and s.faccountid in (select sa.fid from t_bd_account sa where sa.fmasterid = a.fmasterid)"
                + " where a.faccounttableid = ? and a.faccheck = ?";
        // Parameters follow the placeholders: org and book type in the join, then account table
        // and the accheck flag "1" in the where.
        return DB.queryDataSet(ReciprocalInitUtils.class.getName(), DBRoute.of("gl"), sql,
                new Object[]{orgId, bookTypeId, accountTableId, "1"});
    }
}
