package kd.fi.gl.balance;

/**
 * Creates the calculators of the account balances (gl_balance from gl_balance_log) and of the cash
 * flows (gl_cashflow from gl_cashflow_log).
 */
public class CalculatorFactory {

    /**
     * Each call returns a new calculator; the calculators keep no state between calls.
     */
    public static ICalculator createBalanceCalculator() {
        return new BalanceCalculator();
    }

    public static ICalculator createCashflowCalculator() {
        return new CashflowCalculator();
    }
}
