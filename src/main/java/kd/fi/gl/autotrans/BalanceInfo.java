package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.finalprocess.info.AmountInfo;

/**
 * Running sums of the entries booked while building an auto-transfer voucher: the debit and
 * credit local sums, and the local balance (debit less credit) per assist group and per account
 * and assist group.
 */
public class BalanceInfo extends kd.fi.gl.finalprocess.info.BalanceInfo {

    private final Map<Long, BigDecimal> assgrp2balance = new LinkedHashMap<>();

    private final Map<Long, Map<Long, BigDecimal>> account2assgrp2balance = new LinkedHashMap<>();

    @Override
    public void update(AmountInfo used) {
        // The parent keeps the debit and credit sums; this method adds only the balances.
        super.update(used);
        // A debit ("1") adds and any other direction subtracts. For example, a debit of 100 and a
        // credit of 30 on one group leave 70.
        BigDecimal balance = "1".equals(used.getDc()) ? used.getLocAmount() : used.getLocAmount().negate();
        assgrp2balance.merge(used.getAssgrpId(), balance, BigDecimal::add);
        // The same signed amount is added again, nested by account first. LinkedHashMap keeps the
        // order in which accounts and groups were first booked.
        account2assgrp2balance.computeIfAbsent(used.getAccountId(), k -> new LinkedHashMap<>())
                .merge(used.getAssgrpId(), balance, BigDecimal::add);
    }

    /**
     * Local balance per assist group (0 for entries without one).
     */
    public Map<Long, BigDecimal> getAssgrp2balancne() {
        return assgrp2balance;
    }

    /**
     * Local balance per account and assist group.
     */
    public Map<Long, Map<Long, BigDecimal>> getAccount2assgrp2balance() {
        return account2assgrp2balance;
    }

    /**
     * Local balance of the given accounts over all their assist groups; zero for none.
     */
    public BigDecimal getLocBalanceByAccountIds(Set<Long> accountIds) {
        BigDecimal sum = BigDecimal.ZERO;
        // A null set adds nothing, and so does an id with no booked entries.
        if (accountIds == null) {
            return sum;
        }
        for (Long accountId : accountIds) {
            Map<Long, BigDecimal> balances = account2assgrp2balance.get(accountId);
            if (balances != null) {
                for (BigDecimal balance : balances.values()) {
                    sum = sum.add(balance);
                }
            }
        }
        return sum;
    }
}
