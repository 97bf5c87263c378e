/*
 * Computes a transfer ratio for one period from a formula's numerator and denominator account
 * items. It first requires that the formula's org and book type have a book, then finds the
 * account table in force for the period. Each item is widened to its leaf accounts, and the
 * leaves' debit, credit or period-end local amount is summed from the balance service. The two
 * sums are divided to ten decimal places.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.LeafAccounts;

/**
 * Evaluates a transfer-ratio formula for a period.
 */
public class PercentExpBuilder {

    /**
     * Decimal places kept by the division; for example 1/3 gives 0.3333333333, or 33.3333333300 in
     * percent.
     */
    private static final int SCALE = 10;

    private final PercentExpObject exp;

    private PercentExpBuilder(PercentExpObject exp) {
        this.exp = exp;
    }

    public static PercentExpBuilder create(PercentExpObject exp) {
        return new PercentExpBuilder(exp);
    }

    /**
     * The ratio of the numerator to the denominator balances in the period, as a fraction (e.g.
     * 0.25) when asFraction is true, else in percent (25); zero when the denominator is zero.
     */
    public BigDecimal build(Boolean asFraction, long periodId) {
        // The book is looked up only to fail early when none exists; none of its fields are used
        // afterward.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(exp.getOrgId(), exp.getBookTypeId());
        if (book == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("转账比例公式的账簿不存在。",
                    "PercentExpBuilder_0", "fi-gl-opplugin"));
        }
        // A periodId of 0 takes the account table of the book's current period.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(exp.getOrgId(), exp.getBookTypeId(), periodId);
        BigDecimal numerator = sum(exp.getNumerator(), accountTableId, periodId);
        BigDecimal denominator = sum(exp.getDenominator(), accountTableId, periodId);
        // A zero denominator, including a formula with no denominator rows, gives zero instead of
        // an ArithmeticException.
        if (denominator.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For example, numerator 250 and denominator 1000 give 0.2500000000, or 25.0000000000 in
        // percent.
        BigDecimal ratio = numerator.divide(denominator, SCALE, RoundingMode.HALF_UP);
        return Boolean.TRUE.equals(asFraction) ? ratio : ratio.multiply(BigDecimal.valueOf(100));
    }

    private BigDecimal sum(List<PercentExpObject.Item> items, long accountTableId, long periodId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PercentExpObject.Item item : items) {
            sum = sum.add(amountOf(item, accountTableId, periodId));
        }
        return sum;
    }

    private BigDecimal amountOf(PercentExpObject.Item item, long accountTableId, long periodId) {
        // The item's account can be a parent, so balances are read for its leaf accounts in that
        // account table; an account with no leaves there adds nothing.
        Set<Long> leafs = LeafAccounts.of(exp.getOrgId(), accountTableId, Collections.singleton(item.accountId)).keySet();
        if (leafs.isEmpty()) {
            return BigDecimal.ZERO;
        }
        String amountKey;
        BigDecimal sign = BigDecimal.ONE;
        if ("2".equals(item.amountType)) {
            amountKey = "debitlocal";
        } else if ("3".equals(item.amountType)) {
            amountKey = "creditlocal";
        } else {
            amountKey = "endlocal";
            // For a credit-side account (dc "-1") the period-end balance is negated, so a credit
            // balance of -500 counts as 500; a missing account keeps the sign positive.
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(item.accountId, "bd_accountview");
            if (account != null && "-1".equals(account.getString("dc"))) {
                sign = sign.negate();
            }
        }
        QueryParam param = new QueryParam();
        param.setAccountFilter(new QFilter("id", "in", leafs));
        // Currency 0 sets no currency filter, so every currency is summed.
        if (item.currencyId != 0L) {
            param.setCurrencyIds(new Long[]{item.currencyId});
        }
        param.setOnlyLeafAcctBal(true);
        BigDecimal amount = BigDecimal.ZERO;
        // Start and end period are the same, so only that period is read; try-with-resources
        // closes the data set.
        try (DataSet balance = BalanceQueryExecutor.getInstance().getBalance(amountKey, new Long[]{exp.getOrgId()},
                exp.getBookTypeId(), accountTableId, periodId, periodId, param)) {
            for (Row row : balance) {
                BigDecimal value = row.getBigDecimal(amountKey);
                if (value != null) {
                    amount = amount.add(value);
                }
            }
        }
        // The sign can only be -1 for the period-end amount, never for debit or credit.
        return amount.multiply(sign);
    }
}
