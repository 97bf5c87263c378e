/*
 * Runs each given write-off scheme in a new transaction of its own, so a failing scheme rolls back
 * only its own write-offs and the loop goes on with the next. For one scheme, loadRecords narrows
 * the open records by scope and by the vouchers' conditions, writeOff groups and sorts them, pairs
 * positive balances with negative ones, and collects the changed records and log rows. These are
 * saved together at the end. The request context passed in is set on the running thread first, so
 * the user lookup and the helpers see the caller's context.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Runs the write-off schemes of one org and book type, one after the other, each in a transaction
 * of its own.
 * <p>
 * A scheme takes the open, effective records (gl_acccurrent) of its org and book type that fall in
 * its accounts, currencies, periods, dimension groups, chosen records and voucher conditions, and
 * groups them by account, currency and dimension group (and business number unless different
 * numbers may meet). In each group the records are taken in the scheme's order: equal amounts
 * first when the scheme says so, then (unless only equal amounts may meet) each record with a
 * positive balance against those with a negative one, as far as the smaller open amount goes.
 * Every write-off is logged in gl_reciprocal_log.
 */
public class ReciprocalEngine implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(ReciprocalEngine.class);

    private static final String ORDER_BIZDATE = "2";
    private static final String ORDER_EXPIREDATE = "3";

    private final List<ReciprocalScheme> schemes;

    private final RequestContext ctx;

    public ReciprocalEngine(List<ReciprocalScheme> schemes, RequestContext ctx) {
        this.schemes = schemes;
        this.ctx = ctx;
    }

    /**
     * False when any scheme failed; the write-offs of a failed scheme are rolled back, those of
     * the others stay.
     */
    @Override
    public Boolean call() {
        // The engine is a Callable and may run on a thread without a context; setting it here lets
        // RequestContext.get() in getUserId return the caller's user.
        if (ctx != null) {
            RequestContext.set(ctx);
        }
        boolean success = true;
        for (ReciprocalScheme scheme : schemes) {
            // requiresNew rather than required, so a scheme's rollback cannot undo the work of the
            // schemes already finished.
            TXHandle handle = TX.requiresNew();
            try {
                writeOff(scheme);
            } catch (Exception e) {
                handle.markRollback();
                LOGGER.error(String.format("reciprocal write-off of scheme %s failed: %s", scheme.getNumber(),
                        GLUtil.printError(e)));
                success = false;
            } finally {
                handle.close();
            }
        }
        return success;
    }

    private void writeOff(ReciprocalScheme scheme) {
        List<DynamicObject> records = loadRecords(scheme);
        // A single record has nothing to be written off against, so the group building is skipped.
        if (records.size() < 2) {
            return;
        }
        Comparator<DynamicObject> order = getOrder(scheme.getVerifiOrder());
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            // The account's master id is used so every version of one account falls in one group;
            // a key looks like "101-1-7", or "101-1-7-BN01" when business numbers must match.
            String key = record.getLong("account.masterid") + "-" + record.getLong("currency_id") + "-"
                    + record.getLong("assgrp_id");
            if (!scheme.isVerifiDiffBusiNo()) {
                // A blank and a null business number both become "", so they share a group.
                key += "-" + trim(record.getString("businessnum"));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(record);
        }
        // A write-off type of 1 gives the manual or page type, picked by isManualWriteoff; any
        // other value gives the scheme type.
        String type = scheme.getWriteOffType() == 1
                ? (scheme.isManualWriteoff() ? ReciprocalUtils.TYPE_MANUAL : ReciprocalUtils.TYPE_PAGE)
                : ReciprocalUtils.TYPE_SCHEME;
        long userId = getUserId(scheme);
        Date now = new Date();
        // Keyed by id, so a record written off several times is saved once; insertion order is
        // kept.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        List<DynamicObject> logs = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            // The sort decides which records meet first, and so which of them get written off when
            // amounts run short.
            group.sort(order);
            List<DynamicObject> positives = new ArrayList<>();
            List<DynamicObject> negatives = new ArrayList<>();
            for (DynamicObject record : group) {
                (ReciprocalUtils.balanceSign(record) > 0 ? positives : negatives).add(record);
            }
            // A group with only one sign has no pair.
            if (positives.isEmpty() || negatives.isEmpty()) {
                continue;
            }
            boolean sameSide = scheme.isReverOrderSameDire();
            // In the equal-amount pass, each positive record takes the first negative in order
            // whose open amount equals its own, then stops at that one pair.
            if (scheme.isEqualamountpriority() || scheme.isEquaCanVerfi()) {
                for (DynamicObject record : positives) {
                    for (DynamicObject oppRecord : negatives) {
                        if (ReciprocalUtils.canPair(record, oppRecord, sameSide)
                                && ReciprocalUtils.openAmount(record).compareTo(ReciprocalUtils.openAmount(oppRecord)) == 0) {
                            logs.add(ReciprocalUtils.writeOff(record, oppRecord, ReciprocalUtils.openAmount(record),
                                    type, scheme.getNumber(), userId, now));
                            changed.put(record.getLong("id"), record);
                            changed.put(oppRecord.getLong("id"), oppRecord);
                            break;
                        }
                    }
                }
            }
            // When only equal amounts may meet, the partial pass below is skipped for this group.
            if (scheme.isEquaCanVerfi()) {
                continue;
            }
            for (DynamicObject record : positives) {
                Iterator<DynamicObject> iterator = negatives.iterator();
                // Example: a positive record open 100 against negatives open 30 and 80 writes off
                // 30, then 70, and leaves the second negative at 10 for the next positive record.
                while (ReciprocalUtils.openAmount(record).signum() > 0 && iterator.hasNext()) {
                    DynamicObject oppRecord = iterator.next();
                    if (ReciprocalUtils.openAmount(oppRecord).signum() == 0) {
                        // A negative that is fully written off is dropped from the list, so later
                        // positive records of the group do not visit it again.
                        iterator.remove();
                        continue;
                    }
                    if (!ReciprocalUtils.canPair(record, oppRecord, sameSide)) {
                        continue;
                    }
                    BigDecimal amount = ReciprocalUtils.openAmount(record).min(ReciprocalUtils.openAmount(oppRecord));
                    logs.add(ReciprocalUtils.writeOff(record, oppRecord, amount, type, scheme.getNumber(), userId, now));
                    changed.put(record.getLong("id"), record);
                    changed.put(oppRecord.getLong("id"), oppRecord);
                }
            }
        }
        // Records and logs are saved inside the scheme's transaction, so a throw here rolls back
        // the whole scheme.
        ReciprocalUtils.save(changed.values(), logs);
    }

    /**
     * The open, effective records of the scheme's scope.
     */
    private List<DynamicObject> loadRecords(ReciprocalScheme scheme) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", scheme.getOrg()));
        filters.add(new QFilter("booktype", "=", scheme.getBookType()));
        filters.add(new QFilter("status", "!=", "2"));
        filters.add(new QFilter("uneffectivedate", "=", GLUtil.getEndDate()));
        // The page's accounts apply only when the scheme lists none; if both are empty, no account
        // filter is added.
        List<Long> accounts = isEmpty(scheme.getAccountList()) ? scheme.getAccountListFromPage() : scheme.getAccountList();
        if (!isEmpty(accounts)) {
            filters.add(new QFilter("account.masterid", "in", accounts));
        }
        if (!isEmpty(scheme.getCurrencyList())) {
            filters.add(new QFilter("currency", "in", scheme.getCurrencyList()));
        }
        // A null or non-positive period means that bound is open.
        if (scheme.getStartPeriod() != null && scheme.getStartPeriod() > 0) {
            filters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
        }
        if (scheme.getEndPeriod() != null && scheme.getEndPeriod() > 0) {
            filters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
        }
        if (!isEmpty(scheme.getAssgrpIdList())) {
            filters.add(new QFilter("assgrp", "in", scheme.getAssgrpIdList()));
        }
        if (!isEmpty(scheme.getReciprocalIdList())) {
            filters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ReciprocalUtils.RECORD,
                "id,org,booktype,account,currency,assgrp,voucherid,entrydc,amountfor,amountlocal,unverifyamountfor,"
                        + "unverifyamountlocal,bookeddate,bizdate,expiredate,businessnum,localcur,status",
                filters.toArray(new QFilter[0]));
        List<DynamicObject> records = new ArrayList<>(loaded.length);
        Set<Long> voucherIds = new HashSet<>();
        for (DynamicObject record : loaded) {
            // Records with no open amount are dropped before grouping, so they never take part in
            // a pair.
            if (ReciprocalUtils.openAmount(record).signum() == 0) {
                continue;
            }
            if (scheme.isNoVerifiBusiNoEmpty() && trim(record.getString("businessnum")).isEmpty()) {
                continue;
            }
            records.add(record);
            // Voucher id 0 marks a record without a voucher; only real ids go into the voucher
            // query.
            if (record.getLong("voucherid") != 0L) {
                voucherIds.add(record.getLong("voucherid"));
            }
        }
        List<QFilter> voucherFilters = getVoucherFilters(scheme);
        // Without any voucher condition, or without any voucher, no query is run and every record
        // stays.
        if (!voucherFilters.isEmpty() && !voucherIds.isEmpty()) {
            voucherFilters.add(new QFilter("id", "in", voucherIds));
            Set<Long> keptVoucherIds = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id", voucherFilters.toArray(new QFilter[0]))) {
                keptVoucherIds.add(row.getLong("id"));
            }
            // Opening records have no voucher and are never left out by voucher conditions.
            records.removeIf(x -> x.getLong("voucherid") != 0L && !keptVoucherIds.contains(x.getLong("voucherid")));
        }
        return records;
    }

    /**
     * Conditions on the records' vouchers: posted ones only, the page's filter and the scheme's own
     * conditions.
     */
    private List<QFilter> getVoucherFilters(ReciprocalScheme scheme) {
        // Every condition returned is used together with the others and with the voucher-id filter
        // added by loadRecords.
        List<QFilter> filters = new ArrayList<>();
        if (scheme.isExculdeUnPostVoucher()) {
            filters.add(new QFilter("ispost", "=", true));
        }
        if (scheme.getVchQFilterFromPage() != null) {
            filters.add(scheme.getVchQFilterFromPage());
        }
        String filterJson = scheme.getVoucherFilterJson();
        if (filterJson != null && !filterJson.trim().isEmpty()) {
            // The JSON is an array of objects with property, cp and value, e.g.
            // [{"property":"billstatus","cp":"=","value":"C"}] gives QFilter("billstatus", "=",
            // "C").
            JSONArray conditions = JSON.parseArray(filterJson);
            for (int i = 0; i < conditions.size(); i++) {
                JSONObject condition = conditions.getJSONObject(i);
                filters.add(new QFilter(condition.getString("property"), condition.getString("cp"),
                        condition.get("value")));
            }
        }
        return filters;
    }

    /**
     * Records in the scheme's order: by booked date ("1", the default), business date ("2") or
     * expiry date ("3"), records without the date last, then by id.
     */
    private Comparator<DynamicObject> getOrder(String verifiOrder) {
        // Any other value, null included, falls back to the booked date.
        String dateField = ORDER_BIZDATE.equals(verifiOrder) ? "bizdate"
                : ORDER_EXPIREDATE.equals(verifiOrder) ? "expiredate" : "bookeddate";
        Comparator<DynamicObject> byDate = Comparator.comparing(x -> x.getDate(dateField),
                Comparator.nullsLast(Comparator.naturalOrder()));
        // The id breaks ties between equal dates, so the same records always come in the same
        // order.
        return byDate.thenComparing(x -> x.getLong("id"));
    }

    /**
     * The user of the page when given, else the current one.
     */
    private long getUserId(ReciprocalScheme scheme) {
        String user = scheme.getUserService();
        // Only text made of digits alone is taken as a user id; blank or other text falls back to
        // the context's user.
        if (user != null && user.trim().matches("\\d+")) {
            return Long.parseLong(user.trim());
        }
        return RequestContext.get().getCurrUserId();
    }

    private static boolean isEmpty(java.util.Collection<?> values) {
        return values == null || values.isEmpty();
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}
