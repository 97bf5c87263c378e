package kd.fi.gl.closeperiod;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Period helpers of period close and anti-close.
 */
public class ClosePeriodUtils {

    private static final Log logger = LogFactory.getLog(ClosePeriodUtils.class);

    private static final String PERIOD_SELECT = "id,periodyear,periodnumber,begindate,periodtype";

    /**
     * Whether the period of the book was reopened after closing (recorded in gl_openedperiod) and
     * lies before the book's current period.
     */
    public static boolean isHistoryOpenedPeriod(long orgId, long bookTypeId, long periodId) {
        // The book is only looked up when a reopened-period record exists.
        boolean opened = QueryServiceHelper.exists("gl_openedperiod", new QFilter[] { new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId) });
        if (!opened) {
            return false;
        }
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        // Strictly earlier: the book's current period itself gives false, and so does a missing
        // book.
        return book != null && comparePeriod(periodId, book.getLong("curperiod")) < 0;
    }

    /**
     * Calendar order of two periods: negative when the first comes earlier, 0 for the same period,
     * positive when it comes later. Periods are ordered by year and period number; a period that
     * does not exist is ordered by its id.
     */
    public static int comparePeriod(long periodId, long otherPeriodId) {
        // Equal ids give 0 without loading either period.
        if (periodId == otherPeriodId) {
            return 0;
        }
        DynamicObject period = getPeriod(periodId, PERIOD_SELECT);
        DynamicObject other = getPeriod(otherPeriodId, PERIOD_SELECT);
        // When either period is missing, ids decide the order.
        if (period == null || other == null) {
            return Long.compare(periodId, otherPeriodId);
        }
        // The year decides first, so period 12 of one year comes before period 1 of the next.
        int result = Integer.compare(period.getInt("periodyear"), other.getInt("periodyear"));
        if (result == 0) {
            result = Integer.compare(period.getInt("periodnumber"), other.getInt("periodnumber"));
        }
        // Same year and number with different ids still orders by id, so 0 is returned only for
        // the same id.
        return result == 0 ? Long.compare(periodId, otherPeriodId) : result;
    }

    /**
     * The book's own period for a period that may be of another period type: the period itself when
     * the book uses its type, else the book's period that holds its begin date. 0 when there is no
     * such period; the period itself when there is no such book.
     */
    public static long getSelfPeriodIdByPeriodId(Long periodId, Long bookTypeId, Long orgId) {
        // A missing period id gives 0, not the period itself.
        if (periodId == null) {
            return 0L;
        }
        DynamicObject period = getPeriod(periodId, PERIOD_SELECT);
        if (period == null) {
            return 0L;
        }
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "periodtype",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        // With no book, or when the book uses the period's own type, the period is its own.
        if (book == null || book.getLong("periodtype") == period.getLong("periodtype_id")) {
            return periodId;
        }
        // Without a begin date no period of the book's type can be found.
        if (period.getDate("begindate") == null) {
            return 0L;
        }
        // The book's period whose range holds the begin date. Adjustment periods are left out, so
        // only a regular period matches.
        DynamicObject self = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[] { new QFilter("periodtype", "=", book.getLong("periodtype")),
                        new QFilter("begindate", "<=", period.getDate("begindate")),
                        new QFilter("enddate", ">=", period.getDate("begindate")),
                        new QFilter("isadjustperiod", "=", Boolean.FALSE) });
        return self == null ? 0L : self.getLong("id");
    }

    /**
     * The period before the book's own period of the given period; 0 when there is none.
     */
    public static long getSelfPreviousPeriodIdByPeriodId(Long periodId, long bookTypeId, long orgId) {
        long selfPeriodId = getSelfPeriodIdByPeriodId(periodId, bookTypeId, orgId);
        // Without an own period there is no previous one; 0 is returned before any lookup.
        if (selfPeriodId <= 0L) {
            return 0L;
        }
        DynamicObject previous = GLUtil.getPreviousPeriod(selfPeriodId);
        // A null result from getPreviousPeriod also gives 0.
        return previous == null ? 0L : previous.getLong("id");
    }

    /**
     * The period with the given fields, or null.
     */
    public static DynamicObject getPeriod(long periodId, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", selectFields,
                new QFilter[] { new QFilter("id", "=", periodId) });
    }

    /**
     * Writes an entry of the batch (close or anti-close) operation log.
     */
    public static void addBatchLog(String text, String opName, Long orgId) {
        // Goes to the application log at info level as "[operation] org id: text".
        logger.info(String.format("[%s] org %s: %s", opName, orgId, text));
    }
}
