package kd.fi.gl.balcal;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

/**
 * Brings the balances of a book up to date with its log rows: gl_balance from gl_balance_log, or
 * gl_cashflow from gl_cashflow_log. One calculation per book and kind runs at a time.
 */
public class CalculatorCFs {

    private static final Log logger = LogFactory.getLog(CalculatorCFs.class);

    /** How often a busy book is tried again, and the pause between tries. */
    private static final int TRIES = 50;
    private static final long PAUSE_MILLIS = 100L;

    /**
     * Calculates the waiting log rows of the book, each pass in a transaction of its own. With
     * recalculate set and a period given, the period is then rebuilt from all of its log rows (as
     * before a period is closed). When another calculation of the book keeps running, the log rows
     * stay waiting for the next calculation.
     *
     * @param logEntity   "gl_balance_log" for account balances, "gl_cashflow_log" for cash flows
     * @param recalculate whether to rebuild the given period afterwards
     */
    public static void calculator(long orgId, long bookTypeId, Long periodId, String logEntity, boolean recalculate) {
        // Any log entity other than "gl_balance_log" is treated as cash flow, with its own
        // calculator and lock key.
        boolean balance = "gl_balance_log".equals(logEntity);
        ICalculator calculator = balance ? CalculatorFactory.createBalanceCalculator()
                : CalculatorFactory.createCashflowCalculator();
        LockKey lockKey = balance ? LockKey.BalanceCal : LockKey.CashflowCal;
        Runnable action = () -> {
            int count;
            // Each pass runs in its own transaction and the loop stops at the first pass that
            // reports 0 rows. A failing pass rolls back only its own rows; earlier passes stay
            // committed.
            do {
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        count = calculator.calculate(orgId, bookTypeId);
                    } catch (RuntimeException e) {
                        // Without the rollback mark, closing the handle would commit the half-done
                        // pass before the exception leaves.
                        h.markRollback();
                        throw e;
                    }
                }
            } while (count > 0);
            if (recalculate && periodId != null) {
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        calculator.reCalculate(orgId, bookTypeId, periodId);
                    } catch (RuntimeException e) {
                        h.markRollback();
                        throw e;
                    }
                }
            }
        };
        // The action runs only once the lock is held. Giving up after the 50th failed try means 49
        // pauses, about 4.9 s of waiting.
        for (int i = 1; !Lock.tryLock(orgId, bookTypeId, lockKey, action); i++) {
            if (i >= TRIES) {
                logger.warn(String.format("%s of org %s, book type %s is being calculated elsewhere; log rows stay waiting",
                        logEntity, orgId, bookTypeId));
                return;
            }
            try {
                Thread.sleep(PAUSE_MILLIS);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller; the log rows stay waiting as on a
                // timeout.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
