package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Amount of a cash flow log row, in the voucher's local currency. A missing amount counts as zero.
 */
public class CashflowLog extends Log {

    private BigDecimal amount = BigDecimal.ZERO;

    public CashflowLog() {
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // Null is stored as zero, so negate, add and the zero test never meet null.
        this.amount = nz(amount);
    }

    @Override
    public void negate() {
        super.negate();
        amount = amount.negate();
    }

    @Override
    public boolean isZero() {
        // Uses signum, so 0.00 counts as zero like 0.
        return zero(amount);
    }

    @Override
    protected void merge(Log other) {
        super.merge(other);
        // The other log must be a CashflowLog; any other kind throws ClassCastException.
        amount = amount.add(((CashflowLog) other).amount);
    }
}
