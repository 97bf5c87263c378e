package kd.fi.gl.accountref.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceTransferUtils {

    /**
     * True when the book of the org and book type has changed its account table since it started:
     * the table in force in its start period is not the book's account table now.
     */
    public static boolean isAccountTableVersion(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable,startperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        // With no book, or a book with no start period, there is nothing to compare, so the table
        // counts as unchanged.
        if (book == null || book.getLong("startperiod") == 0) {
            return false;
        }
        Long startTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, book.getLong("startperiod"));
        // An unknown start table (null or 0) also counts as unchanged. The Long is unboxed, so the
        // ids compare by value.
        return startTableId != null && startTableId != 0L && startTableId != book.getLong("accounttable");
    }

    /**
     * The end date of open-ended records: 2999-12-31 in the default time zone.
     */
    public static Date getEndDate() {
        try {
            // SimpleDateFormat is not thread-safe, so each call makes a new one. The result is
            // midnight at the start of that day.
            return new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31");
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("日期解析异常", "BalanceTransferUtils_0", "fi-gl-opplugin"));
        }
    }
}
