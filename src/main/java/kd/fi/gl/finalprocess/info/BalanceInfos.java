package kd.fi.gl.finalprocess.info;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Running sums of booked amounts, one {@link BalanceInfo} per key (in the order the keys came).
 */
public class BalanceInfos {

    /**
     * Linked map, so callers iterate the sums in the order their keys were first met.
     */
    private final Map<String, BalanceInfo> balances = new LinkedHashMap<>();

    public void update(AmountInfo amount, String key) {
        // The first amount for a key creates its sums.
        balances.computeIfAbsent(key, k -> new BalanceInfo()).update(amount);
    }

    public Map<String, BalanceInfo> getBalances() {
        return balances;
    }
}
