package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;

/**
 * Running debit and credit local sums of the amounts booked for one group.
 */
public class BalanceInfo {

    private BigDecimal debitLocalSum = BigDecimal.ZERO;

    private BigDecimal creditLocalSum = BigDecimal.ZERO;

    /**
     * Adds an amount booked on its side: debit when its side is "1", credit otherwise.
     */
    public void update(AmountInfo used) {
        // Any side other than "1", including null or "-1", is added to credit.
        if ("1".equals(used.getDc())) {
            debitLocalSum = debitLocalSum.add(used.getLocAmount());
        } else {
            creditLocalSum = creditLocalSum.add(used.getLocAmount());
        }
    }

    public BigDecimal getDebitLocalSum() {
        return debitLocalSum;
    }

    public BigDecimal getCreditLocalSum() {
        return creditLocalSum;
    }

    /**
     * Debit less credit.
     */
    public BigDecimal getEndLocalSum() {
        // Positive means a net debit, e.g. debit 120 and credit 50 give 70.
        return debitLocalSum.subtract(creditLocalSum);
    }
}
