package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;

/**
 * An exchange-rate adjustment scheme (gl_adjustexchangerate) being turned into vouchers.
 * <p>
 * The adjustment differences go to the main voucher; when profits and losses are split (bypl),
 * the losses go to a second voucher with their own account (lossaccountid) and assist group
 * (lossassgrp), otherwise the loss voucher, account, group and sums are those of the main
 * voucher (placcountid, plassgrp).
 */
public class AdjustSchemeInfo extends AbstractSchemeInfo {

    /**
     * The filter built in getBalance names the columns accountid and assgrp, so these aliases must
     * stay as they are.
     */
    private static final String BALANCE_SELECT = "account.id accountid, assgrp, currency, measureunit, account.dc acctdc, endfor, endlocal";

    /**
     * Always present; without a split the loss getter hands back this same object, so profits and
     * losses add into one set of sums.
     */
    private final BalanceInfos sumByCurrencyProfitBalance = new BalanceInfos();

    /**
     * Stays null until getSumByCurrencyLossBalance is called with the split on.
     */
    private BalanceInfos sumByCurrencyLossBalance;

    private VoucherInfo lossVoucherInfo;

    private DynamicObject profitAccount;

    private DynamicObject lossAccount;

    /**
     * Built on the first call to getCurrency2rate and kept for the life of this object; later
     * edits to the scheme are not seen.
     */
    private Map<Long, ExchangeRate> currency2rate;

    public AdjustSchemeInfo(DynamicObject scheme, OperateOption option) {
        super(scheme, option, "bookstype", "vouchertype");
    }

    public String getNumber() {
        return getDataEntity().getString("billno");
    }

    /**
     * Id of the page that follows the progress (option "pageId").
     */
    public String getPageId() {
        return getOption() == null ? null : getOption().getVariableValue("pageId", null);
    }

    /**
     * Description of the vouchers and their entries; the scheme name when none is set.
     */
    public String getVoucherDesc() {
        String desc = getDataEntity().getString("description");
        return StringUtils.isBlank(desc) ? getDataEntity().getString("name") : desc;
    }

    /**
     * Date of the vouchers: today when the voucher date type is "2" (system date), else the end
     * of the period.
     */
    public Date getBizDate() {
        if ("2".equals(getDataEntity().getString("voucherdatetype"))) {
            // Trimmed to the start of the day, so the time of the run does not show up in the
            // voucher date.
            return DateUtil.makeDateOnDayStrart(TimeServiceHelper.now());
        }
        return getCurPeroid().getDate("enddate");
    }

    public boolean isReverse() {
        return getDataEntity().getBoolean("isreverse");
    }

    public boolean isSplitProfitAndLoss() {
        return getDataEntity().getBoolean("bypl");
    }

    /**
     * The voucher of the losses: when split, a copy of the main voucher's header made on the first
     * call (so the header must be set before), else the main voucher.
     */
    public VoucherInfo getLossVoucherInfo() {
        if (!isSplitProfitAndLoss()) {
            return getVoucherInfo();
        }
        // The copy is taken once; header changes made to the main voucher after the first call are
        // not carried to the loss voucher.
        if (lossVoucherInfo == null) {
            lossVoucherInfo = getVoucherInfo().copy();
        }
        return lossVoucherInfo;
    }

    public BalanceInfos getSumByCurrencyProfitBalance() {
        return sumByCurrencyProfitBalance;
    }

    public BalanceInfos getSumByCurrencyLossBalance() {
        if (!isSplitProfitAndLoss()) {
            return sumByCurrencyProfitBalance;
        }
        if (sumByCurrencyLossBalance == null) {
            sumByCurrencyLossBalance = new BalanceInfos();
        }
        return sumByCurrencyLossBalance;
    }

    public Long getProfitAccountId() {
        return getProfitAccount().getLong("id");
    }

    public Long getLossAccountId() {
        return getLossAccount().getLong("id");
    }

    public List<String> getProfitAccountFlexs() {
        return new ArrayList<>(getAccountFlexProperties(getProfitAccount()).values());
    }

    public List<String> getLossAccountFlexs() {
        return new ArrayList<>(getAccountFlexProperties(getLossAccount()).values());
    }

    /**
     * Assist group set on the scheme for the profit entries; 0 when none.
     */
    public long getProfitAssgrpId() {
        return getDataEntity().getLong("plassgrp_id");
    }

    public long getLossAssgrpId() {
        return isSplitProfitAndLoss() ? getDataEntity().getLong("lossassgrp_id") : getProfitAssgrpId();
    }

    public boolean existsCurrencyIdInProfitAccountCurrencyIds(Long currencyId) {
        Set<Long> ids = getAccountCurrencyIds(getProfitAccount());
        // Null ids count as "any currency", so the check passes.
        return ids == null || ids.contains(currencyId);
    }

    public boolean existsCurrencyIdInLossAccountCurrencyIds(Long currencyId) {
        Set<Long> ids = getAccountCurrencyIds(getLossAccount());
        return ids == null || ids.contains(currencyId);
    }

    /**
     * Side of the profit and loss entries: "1" debit, "-1" credit, anything else the side that
     * fits the sign of the amount.
     */
    public RecordDirection getPLAccountRecordDirection() {
        String direction = getDataEntity().getString("pldirection");
        if ("1".equals(direction)) {
            return RecordDirection.DEBIT;
        }
        if ("-1".equals(direction)) {
            return RecordDirection.CREDIT;
        }
        return RecordDirection.SELF_ADAPTED;
    }

    public int getBaseCurrencyAmtPrecision() {
        return getBaseCurrencyDyn().getInt("amtprecision");
    }

    /**
     * The rates of the currencies to adjust to the base currency, from the book's rate table on the
     * rate date; a currency without a rate (and the base currency) is not in the map.
     */
    public Map<Long, ExchangeRate> getCurrency2rate() {
        if (currency2rate == null) {
            currency2rate = new HashMap<>();
            Date date = getRateDate();
            long baseCurrencyId = getBaseCurrencyId();
            Collection<Long> currencyIds = getCurrencyIds();
            // Null means all currencies are adjusted, so every currency in bd_currency is looked
            // up.
            if (currencyIds == null) {
                currencyIds = QueryServiceHelper.query("bd_currency", "id", new QFilter[0]).stream()
                        .map(x -> x.getLong("id")).collect(Collectors.toList());
            }
            for (Long currencyId : currencyIds) {
                if (currencyId == baseCurrencyId) {
                    continue;
                }
                BigDecimal value = GLUtil.getExchangeRate(getExchangeTableId(), currencyId, baseCurrencyId, date);
                // A currency with no rate on that date is left out of the map, so callers must
                // handle a missing key.
                if (value == null) {
                    continue;
                }
                ExchangeRate rate = new ExchangeRate();
                // The same value is stored either as the indirect or as the direct rate, never
                // both, as the rate type of the pair decides.
                if (RateServiceHelper.getRateType(currencyId, baseCurrencyId, date) == RateType.INDIRECT) {
                    rate.setIndirectRate(value);
                } else {
                    rate.setDirectRate(value);
                }
                currency2rate.put(currencyId, rate);
            }
        }
        return currency2rate;
    }

    /**
     * The period-end balances of the accounts and currencies to adjust (zero balances left out),
     * one row per account, assist group, currency and unit, with the columns accountid, assgrp,
     * currency, measureunit, acctdc (account direction), endfor and endlocal; null when the scheme
     * names no account.
     * <p>
     * Accounts: with setaccountgroup "2" the leaf accounts of the given accounts, narrowed to the
     * assist values of their dimension rows when they have any; otherwise the leaf accounts of
     * the accounts flagged for adjustment (ischangecurrency). Currencies: with setcuruencygroup
     * "2" the given ones, otherwise all.
     */
    public DataSet getBalance() {
        long orgId = getOrgId();
        long accountTableId = getAccountTableId();
        Set<Long> accountIds = new LinkedHashSet<>();
        Set<Long> freeAccountIds = new LinkedHashSet<>();
        // One pair per dimension row that names assist values: the leaf accounts of that row and
        // the assist group ids that match its values. A balance row passes only when both its
        // account and its assist group match.
        List<Map.Entry<Set<Long>, Set<Long>>> narrowedAccountIds = new ArrayList<>();
        if ("2".equals(getDataEntity().getString("setaccountgroup"))) {
            for (DynamicObject row : getDataEntity().getDynamicObjectCollection("accountentry")) {
                long accountId = row.getLong("accountid_id");
                // Leaves are found per row so that each row's assist values narrow only its own
                // accounts.
                Set<Long> leafs = LeafAccounts.of(orgId, accountTableId, Collections.singleton(accountId)).keySet();
                accountIds.addAll(leafs);
                DynamicObjectCollection dims = row.getDynamicObjectCollection("assgrpentry");
                FinalProcessAssgrp assgrp = dims.isEmpty() ? null : FinalProcessAssgrp.create(dims);
                // A row with no dimension rows, or with dimension rows but no values, does not
                // narrow its accounts.
                if (assgrp == null || assgrp.getFlex2values().isEmpty()) {
                    freeAccountIds.addAll(leafs);
                } else {
                    narrowedAccountIds.add(new AbstractMap.SimpleEntry<>(new LinkedHashSet<>(leafs), hgIdsOf(assgrp)));
                }
            }
        } else {
            QFilter flagged = new QFilter("accounttable", "=", accountTableId)
                    .and(new QFilter("ischangecurrency", "=", "1"))
                    .and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
            List<Long> flaggedIds = QueryServiceHelper.query("bd_accountview", "id", flagged.toArray()).stream()
                    .map(x -> x.getLong("id")).collect(Collectors.toList());
            accountIds.addAll(LeafAccounts.of(orgId, accountTableId, flaggedIds).keySet());
            // Flagged accounts are never narrowed, so narrowedAccountIds stays empty and the query
            // result is returned unfiltered.
            freeAccountIds.addAll(accountIds);
        }
        // No accounts named, or none of them with leaves, gives null and no balance query.
        if (accountIds.isEmpty()) {
            return null;
        }

        QueryParam param = new QueryParam();
        param.setAccountFilter(new QFilter("id", "in", accountIds));
        Collection<Long> currencyIds = getCurrencyIds();
        if (currencyIds != null) {
            param.setCurrencyIds(currencyIds.toArray(new Long[0]));
        }
        param.setOnlyLeafAcctBal(true);
        param.setZeroBalNoDisplay(true);
        // The same period is passed as start and end, so one period's balances are read.
        long periodId = getCurPeriodId();
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(BALANCE_SELECT, new Long[]{orgId},
                getAccountBookInfo().getBookTypeId(), accountTableId, periodId, periodId, param);
        if (narrowedAccountIds.isEmpty()) {
            return balance;
        }
        // The conditions are joined with "or". An account that is free through one row and
        // narrowed through another therefore keeps all of its assist groups.
        List<String> conditions = new ArrayList<>();
        if (!freeAccountIds.isEmpty()) {
            conditions.add("accountid in (" + join(freeAccountIds) + ")");
        }
        for (Map.Entry<Set<Long>, Set<Long>> narrowed : narrowedAccountIds) {
            // A pair with no leaf accounts or no matching assist groups adds no condition, so
            // those accounts drop out unless they are free through another row.
            if (!narrowed.getKey().isEmpty() && !narrowed.getValue().isEmpty()) {
                conditions.add("(accountid in (" + join(narrowed.getKey()) + ") and assgrp in (" + join(narrowed.getValue()) + "))");
            }
        }
        if (conditions.isEmpty()) {
            // Nothing could pass the filter, and the dataset is not handed back, so it is closed
            // here.
            balance.close();
            return null;
        }
        // E.g. free {11,12} and one pair ({21},{7,8}) give "accountid in (11,12) or (accountid in
        // (21) and assgrp in (7,8))".
        return balance.filter(String.join(" or ", conditions), null);
    }

    private static Set<Long> hgIdsOf(FinalProcessAssgrp assgrp) {
        Set<Long> ids = new LinkedHashSet<>();
        // Try-with-resources closes the dataset once it has been read.
        try (DataSet hgIds = assgrp.getHgIdSet()) {
            for (Row row : hgIds) {
                ids.add(row.getLong("hg"));
            }
        }
        return ids;
    }

    private static String join(Collection<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * The currencies given on the scheme, or null when all currencies are adjusted.
     */
    private Collection<Long> getCurrencyIds() {
        // Any value other than "2" gives null; callers read null as "no currency filter".
        if (!"2".equals(getDataEntity().getString("setcuruencygroup"))) {
            return null;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : getDataEntity().getDynamicObjectCollection("locentry")) {
            long id = row.getLong("loccurrency_id");
            // Rows without a currency are skipped. With "2" and no usable rows the set is empty
            // rather than null, so no rate is looked up and the balance query gets an empty
            // currency list.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Date of the rates: the end of the period, or with adjust style "3" the day given in "date"
     * (a day of the month) of the period chosen in "ratemonthbtngrp" ("2" the next period, else
     * the period adjusted), kept within that period.
     */
    private Date getRateDate() {
        DynamicObject period = getCurPeroid();
        Date endDate = period.getDate("enddate");
        if (!"3".equals(getDataEntity().getString("adjuststyle"))) {
            return endDate;
        }
        DynamicObject ratePeriod = "2".equals(getDataEntity().getString("ratemonthbtngrp"))
                ? GLUtil.getNextPeriod(period.getPkValue()) : period;
        String day = getDataEntity().getString("date");
        // Falls back to the period end when there is no next period or when the day is blank or
        // not one or two digits.
        if (ratePeriod == null || StringUtils.isBlank(day) || !day.trim().matches("\\d{1,2}")) {
            return endDate;
        }
        Calendar calendar = Calendar.getInstance();
        // The day is set within the calendar month of the rate period's begin date.
        calendar.setTime(ratePeriod.getDate("begindate"));
        // Clamped to the month's length, e.g. day 31 in a 30-day month gives the 30th.
        int dayOfMonth = Math.min(Integer.parseInt(day.trim()), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // A day of "0" becomes the 1st.
        calendar.set(Calendar.DAY_OF_MONTH, Math.max(dayOfMonth, 1));
        Date date = calendar.getTime();
        Date periodEnd = ratePeriod.getDate("enddate");
        // A period that ends before the chosen day gives its end date instead.
        return periodEnd != null && date.after(periodEnd) ? periodEnd : date;
    }

    private DynamicObject getProfitAccount() {
        if (profitAccount == null) {
            profitAccount = requireAccount("placcountid");
        }
        return profitAccount;
    }

    private DynamicObject getLossAccount() {
        // Without a split, lossaccountid is never read and losses post to the profit account.
        if (!isSplitProfitAndLoss()) {
            return getProfitAccount();
        }
        if (lossAccount == null) {
            lossAccount = requireAccount("lossaccountid");
        }
        return lossAccount;
    }

    private DynamicObject requireAccount(String key) {
        // Null, whether no account is set or getCurrentAccount finds none, stops the run with an
        // error naming the scheme number.
        DynamicObject account = getCurrentAccount(getDataEntity().getDynamicObject(key));
        if (account == null) {
            throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("%s：请设置汇兑损益科目。",
                    "AdjustSchemeInfo_0", "fi-gl-opplugin"), getNumber()));
        }
        return account;
    }
}
