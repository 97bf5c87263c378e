package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class GLUtil {

    /**
     * Period ids are laid out as year, period number and one more digit (2024 001 0 is period 1 of
     * 2024), so id / YEAR_PERIOD_L is the year and (id % YEAR_PERIOD_L) / 10 the period number.
     */
    public static final Long YEAR_PERIOD_L = 10000L;

    /**
     * End period of a balance row that stays open: larger than any period id.
     */
    public static final long MAX_PERIOD = 99999999L;

    /**
     * Every period lookup here selects these fields.
     */
    private static final String PERIOD_SELECT = "id,number,name,periodyear,periodnumber,begindate,enddate,periodtype";

    /**
     * Open periods of the book of the org and book type: the periods reopened after closing
     * (gl_openedperiod) and the book's current period. Empty when there is no such book.
     */
    public static List<Long> getOpenPeriod(long orgId, long bookTypeId) {
        List<Long> periods = new ArrayList<>();
        DynamicObjectCollection opened = QueryServiceHelper.query("gl_openedperiod", "period",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        for (DynamicObject row : opened) {
            long periodId = row.getLong("period");
            // Zero ids and repeats are skipped. Reopened periods come first and the current period
            // last.
            if (periodId != 0 && !periods.contains(periodId)) {
                periods.add(periodId);
            }
        }
        long curPeriodId = getCurPeriodId(orgId, bookTypeId);
        // When no book exists the current period is 0, so the list may be empty.
        if (curPeriodId != 0 && !periods.contains(curPeriodId)) {
            periods.add(curPeriodId);
        }
        return periods;
    }

    /**
     * A period is closed when it lies before the book's current period and was not reopened.
     */
    public static boolean isClosePeriod(long orgId, long bookTypeId, long periodId) {
        long curPeriodId = getCurPeriodId(orgId, bookTypeId);
        // Compares ids as numbers, which relies on the year-period layout putting later periods
        // higher. Without a book the current period is 0, so no positive period counts as closed.
        if (periodId >= curPeriodId) {
            return false;
        }
        return !getOpenPeriod(orgId, bookTypeId).contains(periodId);
    }

    private static long getCurPeriodId(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("curperiod");
    }

    /**
     * The period of the same period type that begins right after the given one (adjustment
     * periods are skipped), or null at the end of the calendar.
     */
    public static DynamicObject getNextPeriod(Object periodId) {
        return getNeighbourPeriod(periodId, true);
    }

    /**
     * The period of the same period type that begins right before the given one (adjustment
     * periods are skipped), or null at the start of the calendar.
     */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        return getNeighbourPeriod(periodId, false);
    }

    private static DynamicObject getNeighbourPeriod(Object periodId, boolean next) {
        if (periodId == null) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", PERIOD_SELECT,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(periodId.toString()))});
        // An unknown id, or a period without a begin date, gives null.
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        Date begin = period.getDate("begindate");
        DynamicObjectCollection candidates = QueryServiceHelper.query("bd_period", PERIOD_SELECT,
                new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
                        new QFilter("begindate", next ? ">" : "<", begin),
                        new QFilter("isadjustperiod", "=", Boolean.FALSE)});
        if (candidates.isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> byBegin = Comparator.comparing(p -> p.getDate("begindate"));
        // The next period is the earliest begin date after this one; the previous is the latest
        // before it.
        return next ? Collections.min(candidates, byBegin) : Collections.max(candidates, byBegin);
    }

    /**
     * The period of the period type whose date range holds the date (adjustment periods are
     * skipped), or null.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        if (date == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_period", PERIOD_SELECT,
                new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                        new QFilter("begindate", "<=", DateUtil.makeDateOnDayEnd(date)),
                        new QFilter("enddate", ">=", DateUtil.makeDateOnDayStrart(date)),
                        new QFilter("isadjustperiod", "=", Boolean.FALSE)});
    }

    /**
     * Cash accounts are the cash, bank and cash-equivalent accounts; a missing account is none.
     */
    public static boolean isCashAcct(DynamicObject account) {
        if (account == null) {
            return false;
        }
        // Any one of the three flags makes a cash account.
        return account.getBoolean("iscash") || account.getBoolean("isbank")
                || account.getBoolean("iscashequivalent");
    }

    /**
     * Same as isCashAcct(DynamicObject) for a voucher query row that selected
     * entries.account.iscash, entries.account.isbank and entries.account.iscashequivalent.
     */
    public static boolean isCashAcct(Row row) {
        // Boolean.TRUE.equals lets a null column count as false.
        return Boolean.TRUE.equals(row.getBoolean("entries.account.iscash"))
                || Boolean.TRUE.equals(row.getBoolean("entries.account.isbank"))
                || Boolean.TRUE.equals(row.getBoolean("entries.account.iscashequivalent"));
    }

    /**
     * Profit-and-loss accounts have an account type whose accounttype is "4".
     */
    public static boolean isPLAcct(DynamicObject account) {
        if (account == null) {
            return false;
        }
        return "4".equals(account.getString("accounttype.accounttype"));
    }

    public static boolean isPLAcct(long accountTypeId) {
        // 0 means no account type; no query is made.
        if (accountTypeId == 0) {
            return false;
        }
        DynamicObject accountType = QueryServiceHelper.queryOne("bd_accounttype", "accounttype",
                new QFilter[]{new QFilter("id", "=", accountTypeId)});
        return accountType != null && "4".equals(accountType.getString("accounttype"));
    }

    /**
     * Rate of the rate table from the source to the target currency in force on the date: the
     * bd_exrate row with the latest effectdate on or before it. Null when there is none.
     */
    public static BigDecimal getExchangeRate(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        DynamicObject rate = getRateRow(exrateTableId, srcCurrencyId, destCurrencyId, date);
        return rate == null ? null : rate.getBigDecimal("rate");
    }

    /**
     * Decimal places of the rate getExchangeRate finds; 6 when there is no rate.
     */
    public static int getRatePrecision(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        DynamicObject rate = getRateRow(exrateTableId, srcCurrencyId, destCurrencyId, date);
        // 6 is the precision when no rate is found.
        return rate == null ? 6 : rate.getInt("precision");
    }

    private static DynamicObject getRateRow(long exrateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
        if (date == null) {
            return null;
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "rate,precision,effectdate",
                new QFilter[]{new QFilter("exratetable", "=", exrateTableId),
                        new QFilter("currency", "=", srcCurrencyId),
                        new QFilter("tocurrency", "=", destCurrencyId),
                        new QFilter("effectdate", "<=", DateUtil.makeDateOnDayEnd(date))});
        if (rates.isEmpty()) {
            return null;
        }
        // The latest effective date wins.
        return Collections.max(rates, Comparator.comparing(r -> r.getDate("effectdate")));
    }

    /**
     * Ids of every version of the voucher type with that master id.
     */
    public static List<Long> getIdsByMasterId(Long masterId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("gl_vouchertype", "id",
                new QFilter[]{new QFilter("masterid", "=", masterId)});
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The org's own control rule (id) for one of the voucher types, or null.
     */
    public static DynamicObject getControlMsg(Long orgId, List<Long> voucherTypeIds) {
        // A null or empty type list gives null without a query.
        if (voucherTypeIds == null || voucherTypeIds.isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne("gl_controlinformation", "id",
                new QFilter[]{new QFilter("orgid", "=", orgId), new QFilter("vouchertype", "in", voucherTypeIds)});
    }

    /**
     * The control rule (id) of the nearest parent org for one of the voucher types and the account
     * table, or null. Parents are read upwards along the default org structure (view tree type
     * "10").
     */
    public static DynamicObject getParentsControl(Long orgId, List<Long> voucherTypeIds, Long accountTableId) {
        if (orgId == null || voucherTypeIds == null || voucherTypeIds.isEmpty()) {
            return null;
        }
        // The start org itself is never checked here; getControlMsg covers it. The visited set
        // ends the walk if the parent chain loops back.
        Set<Long> visited = new HashSet<>();
        visited.add(orgId);
        long parentId = getParentOrgId(orgId);
        while (parentId != 0 && visited.add(parentId)) {
            DynamicObject control = QueryServiceHelper.queryOne("gl_controlinformation", "id",
                    new QFilter[]{new QFilter("orgid", "=", parentId),
                            new QFilter("vouchertype", "in", voucherTypeIds),
                            new QFilter("accounttable", "=", accountTableId)});
            // The nearest parent with a rule wins.
            if (control != null) {
                return control;
            }
            parentId = getParentOrgId(parentId);
        }
        return null;
    }

    private static long getParentOrgId(long orgId) {
        DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("view.treetype", "=", "10"),
                        new QFilter("view.isdefault", "=", "1")});
        // 0 ends the walk upwards.
        return node == null ? 0L : node.getLong("parent");
    }

    /**
     * General-ledger parameter of the org (see SystemParamHelper), or null when not set.
     */
    public static Object getSystemParam(String key, Long orgId) {
        return SystemParamHelper.getObjectParam(key, orgId);
    }

    /**
     * Locks the voucher rows for the rest of the current transaction, so that another operation
     * on the same vouchers waits until it ends.
     */
    public static void lockVouchers(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // One placeholder per id: three ids give "in (?,?,?)".
        StringBuilder sql = new StringBuilder("select fid from t_gl_voucher where fid in (");
        for (int i = 0; i < ids.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(") for update");
        // The rows are read and discarded. Only the row locks taken by "for update" matter, and
        // they last until the surrounding transaction ends.
        DB.query(DBRoute.of("gl"), sql.toString(), ids.toArray(), rs -> {
            while (rs.next()) {
                rs.getLong(1);
            }
            return null;
        });
    }

    /**
     * The stack trace of the throwable as text.
     */
    public static String printError(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the causes.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Type of the entity that the reference property of the object points at.
     */
    public static DynamicObjectType getDTByPropName(DynamicObject dyn, String propName) {
        // A property that is not a reference property throws ClassCastException.
        return ((BasedataProp) dyn.getDataEntityType().getProperty(propName)).getComplexType();
    }

    /**
     * 0 stands for no id.
     */
    public static boolean isPkValNotNull(long id) {
        return id != 0L;
    }

    /**
     * Reads the text of a map of id to ids, written as JSON, e.g. {"101":[201,202]}, into a
     * Map&lt;Long, Set&lt;Long&gt;&gt;. Any other JSON comes back as parsed.
     */
    public static Object fromSerializedString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Arrays and plain values come back as fastjson parsed them.
        Object parsed = JSON.parse(text);
        if (!(parsed instanceof JSONObject)) {
            return parsed;
        }
        JSONObject json = (JSONObject) parsed;
        Map<Long, Set<Long>> result = new LinkedHashMap<>(json.size());
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Set<Long> ids = new LinkedHashSet<>();
            Object value = entry.getValue();
            // {"101":[201,202]} gives 101 to {201, 202}. A single value such as {"101":5} gives
            // 101 to {5}. Null array items are skipped, and a key or id that is not a number
            // throws NumberFormatException.
            if (value instanceof JSONArray) {
                for (Object id : (JSONArray) value) {
                    if (id != null) {
                        ids.add(Long.valueOf(id.toString()));
                    }
                }
            } else if (value != null) {
                ids.add(Long.valueOf(value.toString()));
            }
            result.put(Long.valueOf(entry.getKey()), ids);
        }
        return result;
    }

    /**
     * The end date of open-ended records (2999-12-31).
     */
    public static Date getEndDate() {
        return BalanceTransferUtils.getEndDate();
    }

    /**
     * Hands the vouchers' notices to the notice queue after the transaction: a forward action
     * (submit, audit, post, ...) sends the notices of the vouchers that have reached their org's
     * sending moment, a backward one deletes the unchecked notices of those no longer at it.
     */
    public static void sendOrDelNoticeByTime(DynamicObject[] vouchers, Boolean isForward) {
        if (vouchers == null || vouchers.length == 0 || isForward == null) {
            return;
        }
        // A set, so a voucher given twice gives one id.
        Set<Long> voucherIds = new HashSet<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            voucherIds.add(voucher.getLong("id"));
        }
        // isForward is unboxed only after the null check above.
        String type = isForward ? kd.fi.gl.notice.NoticeQueueParam.TYPE_SEND_BY_TIME
                : kd.fi.gl.notice.NoticeQueueParam.TYPE_DELETE_BY_TIME;
        new kd.fi.gl.notice.NoticeQueuePulisher().pulishAfterTx(new kd.fi.gl.notice.NoticeQueueParam(type, voucherIds));
    }
}
