package kd.fi.gl.accsys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Books by org and book type. The book id of each org and book type is kept once found; the book
 * itself is read again on every call, so its current period is never stale.
 */
public class AccSysUtil {

    /**
     * This map is static and shared by all threads, hence concurrent. Only book ids are kept here,
     * never book data.
     */
    private static final Map<String, Long> BOOK_IDS = new ConcurrentHashMap<>();

    private static String key(long orgId, long bookTypeId) {
        // For example, org 100 and book type 200 give the key "100_200".
        return orgId + "_" + bookTypeId;
    }

    /**
     * The book of the org and book type, or null when there is none.
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId) {
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        String key = key(orgId, bookTypeId);
        Long bookId = BOOK_IDS.get(key);
        if (bookId != null) {
            DynamicObject book = AccountBookInfo.query(new QFilter("id", "=", bookId));
            // The kept id only counts while it still names a book of this org and book type.
            if (book != null && book.getLong("org") == orgId && book.getLong("bookstype") == bookTypeId) {
                return new AccountBookInfo(book);
            }
            // The kept id no longer names a matching book (the book is gone or was changed), so
            // drop it and search by org and book type again.
            BOOK_IDS.remove(key);
        }
        DynamicObject book = AccountBookInfo.query(new QFilter("org", "=", orgId),
                new QFilter("bookstype", "=", bookTypeId));
        if (book == null) {
            return null;
        }
        // Only a book that was found is remembered; a missing book is looked up again on every
        // call.
        BOOK_IDS.put(key, book.getLong("id"));
        return new AccountBookInfo(book);
    }

    /**
     * Id of the account table in force for the book in the period; period 0 means the book's
     * current period. 0 when there is no book.
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        long period = periodId;
        // A period of 0 means no period was given.
        if (period == 0L) {
            AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
            if (book == null) {
                return 0L;
            }
            period = book.getCurPeriodId();
        }
        Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, period);
        // A period with no table in force also yields 0, so callers see one value for "none".
        return accountTableId == null ? 0L : accountTableId;
    }

    /**
     * The book of the org and book type with the given properties loaded, or null.
     */
    public static DynamicObject loadSingleBook(long orgId, long bookTypeId, String selectFields) {
        // This is not cached: each call loads the book again with only the listed properties.
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", selectFields,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
    }

    /**
     * Forgets what is kept for the org and book type, after its book was added or changed.
     */
    public static void clearAccountBookVersionsFromCache(long orgId, long bookTypeId) {
        BOOK_IDS.remove(key(orgId, bookTypeId));
    }

    /**
     * Forgets the book id of the org and book type, after its book was deleted.
     */
    public static void disabledBookIDCache(long orgId, long bookTypeId, String orgNumber, String bookTypeNumber) {
        BOOK_IDS.remove(key(orgId, bookTypeId));
    }
}
