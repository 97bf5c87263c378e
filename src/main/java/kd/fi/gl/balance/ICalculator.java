package kd.fi.gl.balance;

/**
 * Rolls log rows into a balance table of one book (org and book type).
 */
public interface ICalculator {

    /**
     * Adds the log rows not calculated yet to the balances and marks them calculated.
     *
     * @return the number of log rows taken in; 0 when none was waiting
     */
    int calculate(long orgId, long bookTypeId);

    /**
     * Rebuilds the period's balances from all of its log rows and from the balances in force before
     * the period, and carries the change into the later periods.
     */
    void reCalculate(long orgId, long bookTypeId, long periodId);
}
