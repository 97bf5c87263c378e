package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBookHelper {

    /**
     * A book is referred to once its org and book type have vouchers. Balances alone do not count:
     * a book without vouchers or opening balances may move its start period, and its saving then
     * drops the balances left behind.
     */
    public static boolean checkAccountBookIsRefered(long bookId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "org,bookstype",
                new QFilter[]{new QFilter("id", "=", bookId)});
        // A book id with no record counts as not referred to.
        if (book == null) {
            return false;
        }
        QFilter orgFilter = new QFilter("org", "=", book.getLong("org"));
        QFilter bookTypeFilter = new QFilter("booktype", "=", book.getLong("bookstype"));
        // Any voucher of the org and book type counts, whatever its status or period.
        return QueryServiceHelper.exists("gl_voucher", new QFilter[]{orgFilter, bookTypeFilter});
    }
}
