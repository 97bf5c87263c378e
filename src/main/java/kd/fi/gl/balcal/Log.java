package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Signed amounts of a log row with the number of voucher entries merged into it (negative for
 * reversing entries).
 */
public abstract class Log {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Flips the sign of every amount and of the count, turning an adding log into a reversing one.
     */
    public void negate() {
        // Amounts are flipped by the subclasses, which must call this so the count flips too.
        count = -count;
    }

    /**
     * True when every amount is zero; such a log changes no balance and is not written.
     */
    public abstract boolean isZero();

    /**
     * Adds the amounts and the count of another log of the same kind to this one.
     */
    protected void merge(Log other) {
        // Adds with sign, so an adding entry and its reversal bring the count back to 0.
        count += other.count;
    }

    static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    static boolean zero(BigDecimal value) {
        // The value must not be null; subclass setters pass values through nz first.
        return value.signum() == 0;
    }
}
