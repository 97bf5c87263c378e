package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocess.info.LeafAccounts;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;

/**
 * Checks and lookups of voucher amortisation schemes (gl_voucheramortacheme).
 */
public class VoucherAmortSchemeUtils {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * What is being done with a scheme.
     */
    public enum Action {
        Save
    }

    /**
     * True when the ratios of the destination rows add up to 100.
     */
    public static boolean checkLegalByRatio(DynamicObject scheme) {
        BigDecimal sum = BigDecimal.ZERO;
        // Every destination row counts, whatever its desttype: 30 + 70 passes, 30 + 60 fails.
        for (DynamicObject row : scheme.getDynamicObjectCollection("destaccounts")) {
            sum = sum.add(row.getBigDecimal("destratio"));
        }
        // compareTo ignores scale, so 100.00 counts as 100.
        return sum.compareTo(HUNDRED) == 0;
    }

    /**
     * True when the destination rows take exactly the amount of a period: the amounts of the
     * amount rows plus the ratio rows' share (their ratios of the period amount), rounded to the
     * scheme currency, equal the period amount.
     */
    public static boolean checkLegalByAmount(DynamicObject scheme) {
        BigDecimal periodAmount = scheme.getBigDecimal("periodamortamount");
        BigDecimal amounts = BigDecimal.ZERO;
        BigDecimal ratios = BigDecimal.ZERO;
        for (DynamicObject row : scheme.getDynamicObjectCollection("destaccounts")) {
            if (VoucherAmortConstant.DestType.AMOUNT.getValue().equals(row.getString("desttype"))) {
                amounts = amounts.add(row.getBigDecimal("destamount"));
            } else {
                // Any desttype other than AMOUNT counts as a ratio row.
                ratios = ratios.add(row.getBigDecimal("destratio"));
            }
        }
        int scale = getSchemeCurrencyScale(scheme);
        // The ratio share is rounded to the currency scale before it is added. For example, period
        // amount 1000, amount rows 300 and ratios 70 give 300 + 1000 × 70 / 100 = 1000.00, which
        // passes.
        BigDecimal taken = amounts.add(periodAmount.multiply(ratios).divide(HUNDRED, scale, RoundingMode.HALF_UP));
        // Both sides are rounded to the currency scale, so amounts held with more places compare
        // at the currency's precision.
        return taken.setScale(scale, RoundingMode.HALF_UP).compareTo(periodAmount.setScale(scale, RoundingMode.HALF_UP)) == 0;
    }

    /**
     * True for a scheme whose amounts are kept per account and assist group (detailentry): every
     * target row carries the row id its assist dimensions are recorded under.
     */
    public static boolean isNewVersion(DynamicObject scheme, Action action) {
        // A scheme with no target rows counts as new version.
        for (DynamicObject row : scheme.getDynamicObjectCollection("targetaccounts")) {
            String rowId = row.getString("targetrowid");
            // A single blank row id makes the whole scheme old version.
            if (rowId == null || rowId.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The leaf accounts, in the account table of the scheme's book, of a target row's account.
     */
    public static Set<Long> getLeafAccountIds(DynamicObject targetRow, AmortGenVchInfo info) {
        long accountId = targetRow.getLong("targetaccount_id");
        return LeafAccounts.of(info.getOrgId(), info.getAccountTableId(), Collections.singleton(accountId)).keySet();
    }

    /**
     * Decimal places of the original amounts of a target row: those of its scheme's currency
     * (the stored scheme holding the row), else those of its plan amount.
     */
    public static int getOriScale(DynamicObject targetRow) {
        // The stored scheme is found through the row's targetrowid, so a row not yet saved falls
        // back to the plan amount's scale.
        DynamicObject scheme = QueryServiceHelper.queryOne("gl_voucheramortacheme", "currency.amtprecision amtprecision",
                new QFilter[]{new QFilter("targetaccounts.targetrowid", "=", targetRow.getString("targetrowid"))});
        // In the fallback, a plan amount of 12.50 gives scale 2.
        return scheme != null ? scheme.getInt("amtprecision") : targetRow.getBigDecimal("planamount").scale();
    }

    /**
     * Decimal places of local amounts: those of the base currency of the scheme's book, else those
     * of the scheme's currency.
     */
    public static int getLocScale(DynamicObject scheme) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(scheme.getLong("org_id"), scheme.getLong("accountbooks_id"));
        // Falls back when the book or its base currency record cannot be loaded.
        if (book != null) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(book.getBaseCurrencyId(), "bd_currency");
            if (currency != null) {
                return currency.getInt("amtprecision");
            }
        }
        return getSchemeCurrencyScale(scheme);
    }

    /**
     * Merges the detail rows of the same target row, account and assist group into the first of
     * them, adding their amounts; the collection is changed in place and returned.
     */
    public static DynamicObjectCollection mergeDetailEntry(DynamicObjectCollection detailEntry) {
        Map<String, DynamicObject> merged = new LinkedHashMap<>();
        for (DynamicObject row : detailEntry) {
            // The key is made of row id, account and assist group, e.g. "r1|10|5".
            String key = row.getString("detailrowid") + "|" + row.getLong("detailaccount") + "|" + row.getLong("detailassgrp");
            // putIfAbsent returns the row already kept for a repeated key and null for a new key.
            // The first row therefore keeps its fields and position.
            DynamicObject first = merged.putIfAbsent(key, row);
            if (first != null) {
                first.set("detailoritotal", first.getBigDecimal("detailoritotal").add(row.getBigDecimal("detailoritotal")));
                first.set("detailloctotal", first.getBigDecimal("detailloctotal").add(row.getBigDecimal("detailloctotal")));
            }
        }
        // The collection is rebuilt from the map, so kept rows stay in first-seen order and merged
        // duplicates are dropped.
        detailEntry.clear();
        detailEntry.addAll(merged.values());
        return detailEntry;
    }

    /**
     * For every given row id, the assist groups of its dimension expression
     * (gl_finalprocess_assgrp); null for a row without dimensions.
     */
    public static Map<String, Set<Long>> batchLoadRowId2Assgrp(Set<String> rowIds) {
        Map<String, Set<Long>> result = new HashMap<>(rowIds.size());
        // Every requested id is in the result, and it stays null until an expression with assist
        // groups is found for it.
        rowIds.forEach(rowId -> result.put(rowId, null));
        // Skips the query when there are no ids to match with "in".
        if (rowIds.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> expressions = BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp",
                new QFilter[]{new QFilter("assgrprow", "in", rowIds)});
        for (DynamicObject expression : expressions.values()) {
            Set<Long> hgIds = FinalProcessAssgrp.create(expression.getDynamicObjectCollection("entryentity")).getHgIds();
            // An expression without assist groups leaves its row at null.
            if (!hgIds.isEmpty()) {
                result.put(expression.getString("assgrprow"), hgIds);
            }
        }
        return result;
    }

    /**
     * The periods from the start to the end period (both included) of the start period's type,
     * adjustment periods left out, in order.
     */
    public static List<Long> getPeriodIds(Long startPeriodId, Long endPeriodId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject start = startPeriodId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period");
        DynamicObject end = endPeriodId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, "bd_period");
        // An unknown start or end period gives an empty list.
        if (start == null || end == null) {
            return ids;
        }
        // Periods are matched by begin date, so an end period before the start gives an empty
        // list. Results are sorted by begindate.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", new QFilter[]{
                new QFilter("periodtype", "=", start.getLong("periodtype_id")),
                new QFilter("begindate", ">=", start.getDate("begindate")),
                new QFilter("begindate", "<=", end.getDate("begindate")),
                new QFilter("isadjustperiod", "=", Boolean.FALSE)}, "begindate")) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * The last of count periods that start at the given period (of its period type, in order);
     * with flag "0" adjustment periods are not counted. The start period for a count below 2, the
     * last period there is when fewer follow, 0 for an unknown start period.
     */
    public static long getMaxPeriodIdByCount(long startPeriodId, int count, String flag) {
        DynamicObject start = BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period");
        if (start == null) {
            return 0L;
        }
        // A count of 1, 0 or below means only the start period.
        if (count < 2) {
            return startPeriodId;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("periodtype", "=", start.getLong("periodtype_id")));
        filters.add(new QFilter("begindate", ">=", start.getDate("begindate")));
        // Any flag other than "0", including null, also counts adjustment periods.
        if ("0".equals(flag)) {
            filters.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
        }
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters.toArray(new QFilter[0]), "begindate");
        // Guards the index below when no period matches.
        if (periods.isEmpty()) {
            return startPeriodId;
        }
        // The index is count - 1, capped at the last period. Over periods [p1, p2, p3, p4], count
        // 3 gives p3 and count 6 gives p4.
        return periods.get(Math.min(count, periods.size()) - 1).getLong("id");
    }

    private static int getSchemeCurrencyScale(DynamicObject scheme) {
        DynamicObject currency = scheme.getDynamicObject("currency");
        // A scheme without a currency uses 2 decimal places.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }
}
