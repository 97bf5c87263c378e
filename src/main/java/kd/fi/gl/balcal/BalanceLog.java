/*
 * Holds the six debit and credit amounts (original, local and quantity) of a balance log row, on
 * top of what Log keeps. Each setter passes its value through nz. negate and merge first call the
 * Log version and then act on all six amounts, so these objects can be reversed, summed and
 * checked for emptiness.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Amounts of a balance log row: original, local and quantity amounts on the debit and the credit
 * side. A missing amount counts as zero.
 */
public class BalanceLog extends Log {

    /**
     * Every amount starts at BigDecimal.ZERO, so negate, merge and isZero can work on a field
     * whose setter was never called.
     */
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;

    public BalanceLog() {
    }

    public BigDecimal getDebitFor() {
        return debitFor;
    }

    public void setDebitFor(BigDecimal debitFor) {
        this.debitFor = nz(debitFor);
    }

    public BigDecimal getCreditFor() {
        return creditFor;
    }

    public void setCreditFor(BigDecimal creditFor) {
        this.creditFor = nz(creditFor);
    }

    public BigDecimal getDebitLocal() {
        return debitLocal;
    }

    public void setDebitLocal(BigDecimal debitLocal) {
        this.debitLocal = nz(debitLocal);
    }

    public BigDecimal getCreditLocal() {
        return creditLocal;
    }

    public void setCreditLocal(BigDecimal creditLocal) {
        this.creditLocal = nz(creditLocal);
    }

    public BigDecimal getDebitQty() {
        return debitQty;
    }

    public void setDebitQty(BigDecimal debitQty) {
        this.debitQty = nz(debitQty);
    }

    public BigDecimal getCreditQty() {
        return creditQty;
    }

    public void setCreditQty(BigDecimal creditQty) {
        this.creditQty = nz(creditQty);
    }

    /**
     * Flips the sign of every amount after the Log part. For example, a debitFor of 50 becomes
     * -50, so merging the negated copy into the original sums each amount to zero.
     */
    @Override
    public void negate() {
        super.negate();
        debitFor = debitFor.negate();
        creditFor = creditFor.negate();
        debitLocal = debitLocal.negate();
        creditLocal = creditLocal.negate();
        debitQty = debitQty.negate();
        creditQty = creditQty.negate();
    }

    /**
     * Looks only at the six amounts, each tested with zero; what Log holds plays no part here.
     */
    @Override
    public boolean isZero() {
        return zero(debitFor) && zero(creditFor) && zero(debitLocal) && zero(creditLocal) && zero(debitQty)
                && zero(creditQty);
    }

    /**
     * Casts other to BalanceLog, so merging a different Log subclass throws ClassCastException.
     * The amounts are summed field by field; for example, a creditLocal of 20 plus 15 gives 35.
     */
    @Override
    protected void merge(Log other) {
        super.merge(other);
        BalanceLog log = (BalanceLog) other;
        debitFor = debitFor.add(log.debitFor);
        creditFor = creditFor.add(log.creditFor);
        debitLocal = debitLocal.add(log.debitLocal);
        creditLocal = creditLocal.add(log.creditLocal);
        debitQty = debitQty.add(log.debitQty);
        creditQty = creditQty.add(log.creditQty);
    }
}
