// Stand-in for the sibling module's kd.fi.bd.service.balance.BalanceQueryExecutor.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.RowsDataSet;

/**
 * Account balances read from gl_balance. A balance row holds the amounts of its period and stays in force
 * up to (not including) its endperiod. Per org, account, assist group, currency and unit the result has
 * the begin amounts in force at the start period, the debit and credit amounts summed over the periods
 * of the range, and the end amounts in force at the end period.
 */
public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final String[] KEYS = {"org", "account", "assgrp", "currency", "measureunit"};
    private static final String[] AMOUNTS = {"beginqty", "beginfor", "beginlocal", "debitqty", "debitfor", "debitlocal",
            "creditqty", "creditfor", "creditlocal", "endqty", "endfor", "endlocal"};

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /** Balance rows projected to the select list ("path [as] alias", paths through the key references). */
    public DataSet getBalance(String select, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriodId,
            long endPeriodId, QueryParam param) {
        List<String[]> items = parseSelect(select);
        String[] columns = items.stream().map(i -> i[1]).toArray(String[]::new);
        List<Object[]> out = new ArrayList<>();

        List<QFilter> accountFilters = new ArrayList<>();
        accountFilters.add(new QFilter("accounttable", "=", accountTableId));
        if (param.accountFilter != null) {
            accountFilters.add(param.accountFilter);
        }
        if (param.onlyLeafAcctBal) {
            accountFilters.add(new QFilter("isleaf", "=", true));
        }
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "masterid", accountFilters.toArray(new QFilter[0]))) {
            masterIds.add(a.getLong("masterid"));
        }
        if (masterIds.isEmpty()) {
            return new RowsDataSet(columns, out);
        }

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("account", "in", masterIds));
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", startPeriodId));
        if (param.currencyIds != null) {
            filters.add(new QFilter("currency", "in", Arrays.asList(param.currencyIds)));
        }
        if (param.measureUnitIds != null) {
            filters.add(new QFilter("measureunit", "in", Arrays.asList(param.measureUnitIds)));
        }
        String fields = String.join(",", KEYS) + ",period,endperiod," + String.join(",", AMOUNTS);
        Map<List<Long>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", fields, filters.toArray(new QFilter[0]),
                "account,assgrp,currency,measureunit,period")) {
            List<Long> key = new ArrayList<>();
            for (String k : KEYS) {
                key.add(row.getLong(k));
            }
            BigDecimal[] s = sums.computeIfAbsent(key, k -> zeros());
            long period = row.getLong("period");
            long end = row.getLong("endperiod");
            for (int i = 0; i < 3; i++) {
                if (period >= startPeriodId && period <= endPeriodId) {
                    s[3 + i] = s[3 + i].add(row.getBigDecimal(AMOUNTS[3 + i]));
                    s[6 + i] = s[6 + i].add(row.getBigDecimal(AMOUNTS[6 + i]));
                }
                if (period <= startPeriodId && startPeriodId < end) {
                    s[i] = row.getBigDecimal(period == startPeriodId ? AMOUNTS[i] : AMOUNTS[9 + i]);
                }
                if (period <= endPeriodId && endPeriodId < end) {
                    s[9 + i] = row.getBigDecimal(AMOUNTS[9 + i]);
                }
            }
        }

        for (Map.Entry<List<Long>, BigDecimal[]> e : sums.entrySet()) {
            BigDecimal[] s = e.getValue();
            if (param.zeroBalNoDisplay && s[9].signum() == 0 && s[10].signum() == 0 && s[11].signum() == 0) {
                continue;
            }
            DynamicObject ref = null;
            Object[] values = new Object[items.size()];
            for (int c = 0; c < values.length; c++) {
                String expr = items.get(c)[0].toLowerCase();
                int key = Arrays.asList(KEYS).indexOf(expr.endsWith(".id") ? expr.substring(0, expr.length() - 3) : expr);
                int amount = Arrays.asList(AMOUNTS).indexOf(expr);
                if (key >= 0) {
                    values[c] = e.getKey().get(key);
                } else if (amount >= 0) {
                    values[c] = s[amount];
                } else {
                    if (ref == null) {
                        ref = BusinessDataServiceHelper.newDynamicObject("gl_balance");
                        for (int k = 0; k < KEYS.length; k++) {
                            ref.set(KEYS[k], e.getKey().get(k));
                        }
                    }
                    Object v = ref.get(expr);
                    values[c] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                }
            }
            out.add(values);
        }
        return new RowsDataSet(columns, out);
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] s = new BigDecimal[AMOUNTS.length];
        Arrays.fill(s, BigDecimal.ZERO);
        return s;
    }

    /** Each item as {expression, column name}: "a.b as x", "a.b x" or "a.b". */
    private static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : select.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                items.add(new String[]{words[0], words[2]});
            } else if (words.length == 2) {
                items.add(new String[]{words[0], words[1]});
            } else {
                items.add(new String[]{words[0], words[0]});
            }
        }
        return items;
    }
}
