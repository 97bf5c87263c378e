package kd.fi.gl.util;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Accounts (bd_accountview) of an account table that an org may use and that are in force on a
 * date: started on or before it and not yet ended on it.
 */
public class AccountUtils {

    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date date, boolean onlyLeaf,
            QFilter custom, String[] fields) {
        QFBuilder filters = buildFilter(orgId, accountTableId, date, onlyLeaf, custom);
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview",
                String.join(",", fields), filters.toArray(), null);
    }

    /**
     * Same filter for the end date of the period; period 0 leaves out the date condition.
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, long periodId, Boolean onlyLeaf,
            QFilter custom) {
        Date date = null;
        if (periodId != 0L) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                    new QFilter[]{new QFilter("id", "=", periodId)});
            // A period id with no record also drops the date condition, the same as period 0.
            date = period == null ? null : period.getDate("enddate");
        }
        // A null onlyLeaf counts as false.
        return buildFilter(orgId, accountTableId, date, Boolean.TRUE.equals(onlyLeaf), custom);
    }

    private static QFBuilder buildFilter(long orgId, long accountTableId, Date date, boolean onlyLeaf,
            QFilter custom) {
        QFBuilder filters = new QFBuilder("accounttable", "=", accountTableId);
        // Narrows the accounts to those the org may use under the base-data rules of
        // bd_accountview.
        filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        if (date != null) {
            // Start is inclusive and end exclusive. An account that starts on the date is in
            // force; one that ends on it is not.
            filters.add("startdate", "<=", date);
            filters.add("enddate", ">", date);
        }
        if (onlyLeaf) {
            filters.add("isleaf", "=", Boolean.TRUE);
        }
        filters.add(custom);
        return filters;
    }
}
