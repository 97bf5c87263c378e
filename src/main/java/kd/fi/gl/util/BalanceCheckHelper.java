/*
 * Read-only consistency checks over the general ledger balance tables. Book lists from getBizBook
 * or getAllBooks feed getAcctBalErrData and getCfBalErrData. These scan each book's rows sorted by
 * key and period and compare every row only with the row just before it. checkBalPeriod instead
 * works period by period, matching summed balance movements against sums built from voucher
 * entries. All queries run on the gl route. The private helpers turn result rows into dash-joined
 * keys and null-free BigDecimal arrays.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Consistency checks of the balance tables (gl_balance, gl_cashflow) against themselves and against
 * the vouchers. The checks only report; they change nothing.
 */
public class BalanceCheckHelper {

    private static final String BOOK_SELECT = "id,org,bookstype,startperiod,curperiod,accounttable";

    /**
     * Columns that identify one balance line. key() joins their values in this order, and the
     * balance queries sort by them.
     */
    private static final String[] BAL_KEYS = { "faccounttableid", "faccountid", "fcurrencyid", "fassgrpid",
            "fmeasureunitid" };
    private static final String[] BAL_BEGINS = { "fbeginqty", "fbeginfor", "fbeginlocal" };
    /**
     * Debits come first, then credits, each in qty, for, local order. So mov[i] and mov[i + 3] are
     * the debit and credit matching BAL_BEGINS[i] and BAL_ENDS[i], and indexes 2 and 5 are the
     * local amounts.
     */
    private static final String[] BAL_MOVEMENTS = { "fdebitqty", "fdebitfor", "fdebitlocal", "fcreditqty",
            "fcreditfor", "fcreditlocal" };
    private static final String[] BAL_YEARS = { "fyeardebitqty", "fyeardebitfor", "fyeardebitlocal",
            "fyearcreditqty", "fyearcreditfor", "fyearcreditlocal" };
    private static final String[] BAL_ENDS = { "fendqty", "fendfor", "fendlocal" };

    /**
     * Sums voucher entries into the shape of a gl_balance row. The account's master id is selected
     * as faccountid. Quantity counts as debit when fentrydc is '1' and as credit otherwise, and
     * null amounts count as 0. Only vouchers of the one period with status B or C are summed.
     */
    private static final String VOUCHER_SUM_SQL = "select a.faccounttableid, a.fmasterid faccountid, e.fcurrencyid, "
            + "e.fassgrpid, e.fmeasureunitid, "
            + "sum(case when e.fentrydc = '1' then coalesce(e.fquantity, 0) else 0 end) fdebitqty, "
            + "sum(coalesce(e.fdebitori, 0)) fdebitfor, sum(coalesce(e.flocaldebit, 0)) fdebitlocal, "
            + "sum(case when e.fentrydc = '1' then 0 else coalesce(e.fquantity, 0) end) fcreditqty, "
            + "sum(coalesce(e.fcreditori, 0)) fcreditfor, sum(coalesce(e.flocalcredit, 0)) fcreditlocal "
            + "from t_gl_voucher v inner join t_gl_voucherentry e on e.fid = v.fid "
            + "inner join t_bd_account a on a.fid = e.faccountid "
            + "where v.forgid = ? and v.fbooktypeid = ? and v.fperiodid = ? and v.fbillstatus in ('B','C') "
            + "group by a.faccounttableid, a.fmasterid, e.fcurrencyid, e.fassgrpid, e.fmeasureunitid";

    /**
     * Books of business units (isbizunit), with id, org, bookstype, startperiod, curperiod and
     * accounttable; filter narrows them further and may be null.
     */
    public static DynamicObjectCollection getBizBook(QFilter filter) {
        return getBooks(filter, true);
    }

    /**
     * Every book, with the fields of getBizBook; filter may be null.
     */
    public static DynamicObjectCollection getAllBooks(QFilter filter) {
        return getBooks(filter, false);
    }

    /**
     * A null filter adds no condition, and the books come back sorted by id.
     */
    private static DynamicObjectCollection getBooks(QFilter filter, boolean bizOnly) {
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        if (bizOnly) {
            filters.add(new QFilter("isbizunit", "=", Boolean.TRUE));
        }
        return QueryServiceHelper.query("gl_accountbook", BOOK_SELECT, filters.toArray(new QFilter[0]), "id");
    }

    /**
     * Rows of gl_balance that do not follow from the row before them: begin must be that row's end,
     * end must be begin + debit - credit, the year amounts must carry on within a year, and each row
     * must end where the next one begins (the last one at GLUtil.MAX_PERIOD).
     *
     * @param detail one message per wrong row when true, else one message per book with wrong rows
     */
    public static List<String> getAcctBalErrData(DynamicObjectCollection books, boolean detail) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject book : books) {
            long org = book.getLong("org");
            long bookType = book.getLong("bookstype");
            // Sorting by the key columns and then by period keeps each key's rows together and in
            // period order. The loop below needs this because it only looks back one row.
            String sql = "select fid, fperiodid, fendperiod, " + join(BAL_KEYS) + ", " + join(BAL_BEGINS) + ", "
                    + join(BAL_MOVEMENTS) + ", " + join(BAL_YEARS) + ", " + join(BAL_ENDS)
                    + " from t_gl_balance where forgid = ? and fbooktypeid = ? order by " + join(BAL_KEYS)
                    + ", fperiodid";
            List<String> bad = DB.query(DBRoute.of("gl"), sql, new Object[] { org, bookType }, rs -> {
                List<String> found = new ArrayList<>();
                // The last* variables describe the row read just before this one, whatever its
                // key.
                String lastKey = null;
                long lastPeriod = 0L;
                long lastEndPeriod = 0L;
                BigDecimal[] lastEnd = null;
                BigDecimal[] lastYear = null;
                while (rs.next()) {
                    String key = key(rs, BAL_KEYS);
                    long period = rs.getLong("fperiodid");
                    BigDecimal[] begin = read(rs, BAL_BEGINS);
                    BigDecimal[] mov = read(rs, BAL_MOVEMENTS);
                    BigDecimal[] year = read(rs, BAL_YEARS);
                    BigDecimal[] end = read(rs, BAL_ENDS);
                    List<String> wrong = new ArrayList<>();
                    // Checks the end amount for qty, for and local. For example, begin 100, debit
                    // 30 and credit 10 require end 90. One wrong column is enough to flag the row,
                    // and it is flagged only once.
                    for (int i = 0; i < 3; i++) {
                        if (begin[i].add(mov[i]).subtract(mov[i + 3]).compareTo(end[i]) != 0) {
                            wrong.add("end");
                            break;
                        }
                    }
                    // Continuity is checked only between two rows of the same key. The first row
                    // of each key is therefore never checked for begin, year amounts or the
                    // previous row's end period.
                    if (key.equals(lastKey)) {
                        // The row before must end at the period where this row starts, leaving no
                        // gap or overlap.
                        if (lastEndPeriod != period) {
                            wrong.add("endperiod of the row before");
                        }
                        if (!same(begin, lastEnd)) {
                            wrong.add("begin");
                        }
                        // Periods with the same quotient by GLUtil.YEAR_PERIOD_L are treated as
                        // one year. Within a year, each year amount must equal the previous row's
                        // year amount plus this row's movement. In a new year it must equal this
                        // row's movement alone.
                        boolean sameYear = period / GLUtil.YEAR_PERIOD_L == lastPeriod / GLUtil.YEAR_PERIOD_L;
                        for (int i = 0; i < year.length; i++) {
                            BigDecimal carried = sameYear ? lastYear[i] : BigDecimal.ZERO;
                            if (carried.add(mov[i]).compareTo(year[i]) != 0) {
                                wrong.add("year amounts");
                                break;
                            }
                        }
                    } else if (lastKey != null && lastEndPeriod != GLUtil.MAX_PERIOD) {
                        // The key has just changed, so the previous key's last row must end at
                        // GLUtil.MAX_PERIOD.
                        found.add(String.format("org:%s,booktype:%s,key:%s: last row ends at %s%n", org, bookType,
                                lastKey, lastEndPeriod));
                    }
                    if (!wrong.isEmpty()) {
                        found.add(String.format("bal-id:%s,org:%s,booktype:%s,period:%s,key:%s: wrong %s%n",
                                rs.getLong("fid"), org, bookType, period, key, String.join(", ", wrong)));
                    }
                    // These values are kept even when the row is wrong, so the next row is
                    // compared with its actual predecessor.
                    lastKey = key;
                    lastPeriod = period;
                    lastEndPeriod = rs.getLong("fendperiod");
                    lastEnd = end;
                    lastYear = year;
                }
                // The final key has no following row to trigger the check inside the loop, so it
                // is checked once after the loop ends.
                if (lastKey != null && lastEndPeriod != GLUtil.MAX_PERIOD) {
                    found.add(String.format("org:%s,booktype:%s,key:%s: last row ends at %s%n", org, bookType,
                            lastKey, lastEndPeriod));
                }
                return found;
            });
            // detail decides whether the messages themselves or one count per book go into the
            // result.
            report(errors, bad, detail, "gl_balance", org, bookType);
        }
        return errors;
    }

    /**
     * Rows of gl_cashflow whose year amount does not follow from the row before them (its year
     * amount within the same year plus the row's amount), or that do not end where the next one
     * begins.
     *
     * @param detail one message per wrong row when true, else one message per book with wrong rows
     */
    public static List<String> getCfBalErrData(DynamicObjectCollection books, boolean detail) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject book : books) {
            long org = book.getLong("org");
            long bookType = book.getLong("bookstype");
            String sql = "select fid, fperiodid, fendperiodid, fcfitemid, fcurrencyid, fassgrpid, famount, fyearamount "
                    + "from t_gl_cashflow where forgid = ? and fbooktypeid = ? "
                    + "order by fcfitemid, fcurrencyid, fassgrpid, fperiodid";
            List<String> bad = DB.query(DBRoute.of("gl"), sql, new Object[] { org, bookType }, rs -> {
                List<String> found = new ArrayList<>();
                String lastKey = null;
                long lastPeriod = 0L;
                long lastEndPeriod = 0L;
                BigDecimal lastYear = BigDecimal.ZERO;
                while (rs.next()) {
                    // Cash-flow lines are keyed by item, currency and assistant group only.
                    String key = key(rs, new String[] { "fcfitemid", "fcurrencyid", "fassgrpid" });
                    long period = rs.getLong("fperiodid");
                    BigDecimal amount = nz(rs.getBigDecimal("famount"));
                    BigDecimal year = nz(rs.getBigDecimal("fyearamount"));
                    // As in getAcctBalErrData, the first row of a key is not checked. When both
                    // problems occur, an end-period gap is reported instead of a wrong year
                    // amount.
                    if (key.equals(lastKey)) {
                        boolean sameYear = period / GLUtil.YEAR_PERIOD_L == lastPeriod / GLUtil.YEAR_PERIOD_L;
                        // For example, a previous year amount of 50 in the same year plus an
                        // amount of 20 requires 70. In a new year, 20 alone is required.
                        BigDecimal carried = sameYear ? lastYear : BigDecimal.ZERO;
                        if (lastEndPeriod != period || carried.add(amount).compareTo(year) != 0) {
                            found.add(String.format("cf-id:%s,org:%s,booktype:%s,period:%s,key:%s: wrong %s%n",
                                    rs.getLong("fid"), org, bookType, period, key,
                                    lastEndPeriod != period ? "endperiod of the row before" : "year amount"));
                        }
                    }
                    lastKey = key;
                    lastPeriod = period;
                    // The end-period column here is fendperiodid, whereas gl_balance uses
                    // fendperiod.
                    lastEndPeriod = rs.getLong("fendperiodid");
                    lastYear = year;
                }
                return found;
            });
            report(errors, bad, detail, "gl_cashflow", org, bookType);
        }
        return errors;
    }

    /**
     * The latest period of the book with submitted or audited vouchers, or the current period when
     * that is later.
     */
    public static long getMaxVchPeriodId(long org, long bookType, long curPeriodId) {
        // max() over no rows returns one row holding null. wasNull turns that into null, and the
        // method then falls back to curPeriodId.
        Long max = DB.query(DBRoute.of("gl"),
                "select max(fperiodid) fperiodid from t_gl_voucher where forgid = ? and fbooktypeid = ? and fbillstatus in ('B','C')",
                new Object[] { org, bookType }, rs -> {
                    if (rs.next()) {
                        long period = rs.getLong("fperiodid");
                        return rs.wasNull() ? null : period;
                    }
                    return null;
                });
        // For example, a voucher maximum of 8 with current period 10 gives 10, and a maximum of 12
        // gives 12.
        return max == null || max < curPeriodId ? curPeriodId : max;
    }

    /**
     * Checks each period of the book from start to end: the local debit of gl_balance equals its local
     * credit, and the debit and credit amounts of gl_balance equal those of the submitted and audited
     * vouchers of the period. One message, ending with a line break, per wrong period.
     */
    public static List<String> checkBalPeriod(long org, long bookType, long startPeriodId, long endPeriodId) {
        List<String> errors = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("id", ">=", startPeriodId),
                new QFilter("id", "<=", endPeriodId)));
        // The book's period type narrows the periods. With no book, or a zero type, every
        // bd_period id in the range is used.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "periodtype",
                new QFilter[] { new QFilter("org", "=", org), new QFilter("bookstype", "=", bookType) });
        if (book != null && book.getLong("periodtype") != 0L) {
            filters.add(new QFilter("periodtype", "=", book.getLong("periodtype")));
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filters.toArray(new QFilter[0]),
                "id")) {
            long periodId = period.getLong("id");
            // Both sides go through sums, so rows of either query that share a key are added
            // together before the comparison.
            Map<String, BigDecimal[]> balance = sums(
                    "select " + join(BAL_KEYS) + ", " + join(BAL_MOVEMENTS)
                            + " from t_gl_balance where forgid = ? and fbooktypeid = ? and fperiodid = ?",
                    org, bookType, periodId);
            Map<String, BigDecimal[]> vouchers = sums(VOUCHER_SUM_SQL, org, bookType, periodId);
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            // Only the local columns (indexes 2 and 5) are totalled for the test that debit equals
            // credit.
            for (BigDecimal[] mov : balance.values()) {
                debit = debit.add(mov[2]);
                credit = credit.add(mov[5]);
            }
            // Taking the union of keys catches lines that appear on only one side. A missing side
            // counts as all zeros, so a key with zero movements on one side and absent on the
            // other is not counted.
            Set<String> keys = new HashSet<>(balance.keySet());
            keys.addAll(vouchers.keySet());
            int differ = 0;
            BigDecimal[] none = zeros(BAL_MOVEMENTS.length);
            for (String key : keys) {
                if (!same(balance.getOrDefault(key, none), vouchers.getOrDefault(key, none))) {
                    differ++;
                }
            }
            // Amounts are printed without trailing zeros, so 100.00 appears as 100.
            if (debit.compareTo(credit) != 0 || differ > 0) {
                errors.add(String.format(
                        "org:%s,booktype:%s,period:%s: balance debitlocal %s, creditlocal %s, %s key(s) differ from vouchers%n",
                        org, bookType, periodId, debit.stripTrailingZeros().toPlainString(),
                        credit.stripTrailingZeros().toPlainString(), differ));
            }
        }
        return errors;
    }

    /** Movements by key; the sql selects the key columns and the movement columns. */
    private static Map<String, BigDecimal[]> sums(String sql, long org, long bookType, long periodId) {
        return DB.query(DBRoute.of("gl"), sql, new Object[] { org, bookType, periodId }, rs -> {
            Map<String, BigDecimal[]> result = new HashMap<>();
            while (rs.next()) {
                BigDecimal[] mov = read(rs, BAL_MOVEMENTS);
                // Rows that produce the same key are added column by column, in place, into the
                // array first stored for that key.
                BigDecimal[] held = result.get(key(rs, BAL_KEYS));
                if (held == null) {
                    result.put(key(rs, BAL_KEYS), mov);
                } else {
                    for (int i = 0; i < held.length; i++) {
                        held[i] = held[i].add(mov[i]);
                    }
                }
            }
            return result;
        });
    }

    private static void report(List<String> errors, List<String> bad, boolean detail, String table, long org,
            long bookType) {
        if (bad.isEmpty()) {
            return;
        }
        if (detail) {
            errors.addAll(bad);
        } else {
            // Summary mode reports only the number of wrong rows, e.g.
            // "gl_balance,org:1,booktype:2: 3 wrong row(s)".
            errors.add(String.format("%s,org:%s,booktype:%s: %s wrong row(s)%n", table, org, bookType, bad.size()));
        }
    }

    /**
     * Each column is read with getLong, so a null id becomes 0. For example, values 1, 22, 3, 0
     * and 0 give "1-22-3-0-0".
     */
    private static String key(ResultSet rs, String[] columns) throws SQLException {
        StringBuilder key = new StringBuilder();
        for (String column : columns) {
            if (key.length() > 0) {
                key.append('-');
            }
            key.append(rs.getLong(column));
        }
        return key.toString();
    }

    /**
     * Null amounts become zero, so later add and compareTo calls never receive null.
     */
    private static BigDecimal[] read(ResultSet rs, String[] columns) throws SQLException {
        BigDecimal[] values = new BigDecimal[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = nz(rs.getBigDecimal(columns[i]));
        }
        return values;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] values = new BigDecimal[size];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }

    /**
     * Values are compared with compareTo, so 1.0 and 1.00 count as equal. others must be at least
     * as long as values and must hold no nulls.
     */
    private static boolean same(BigDecimal[] values, BigDecimal[] others) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].compareTo(others[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    private static String join(String[] columns) {
        return String.join(", ", columns);
    }
}
