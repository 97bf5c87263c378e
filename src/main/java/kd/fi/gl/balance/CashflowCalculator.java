package kd.fi.gl.balance;

import java.math.BigDecimal;

/**
 * Cash flows (t_gl_cashflow) from cash flow logs (t_gl_cashflow_log), by cash flow item (master
 * id), currency and assist group: the amount of the period, the amount of the year up to the
 * period, and the number of voucher entries behind the period's amount.
 */
class CashflowCalculator extends AbstractCalculator {

    private static final String[] KEYS = { "fcfitemid", "fcurrencyid", "fassgrpid" };
    /**
     * There are no begin or end columns, so only the period and year amounts are carried forward.
     */
    private static final String[] NONE = {};
    private static final String[] MOVEMENTS = { "famount" };
    private static final String[] YEARS = { "fyearamount" };

    @Override
    protected String logTable() {
        return "t_gl_cashflow_log";
    }

    @Override
    protected String balanceTable() {
        return "t_gl_cashflow";
    }

    @Override
    protected String endPeriodColumn() {
        return "fendperiodid";
    }

    @Override
    protected String[] keyColumns() {
        return KEYS;
    }

    @Override
    protected String[] beginColumns() {
        return NONE;
    }

    @Override
    protected String[] movementColumns() {
        return MOVEMENTS;
    }

    @Override
    protected String[] yearColumns() {
        return YEARS;
    }

    @Override
    protected String[] endColumns() {
        return NONE;
    }

    @Override
    protected boolean keepsCount() {
        // Kept, so a row with entries but a zero amount is not taken out.
        return true;
    }

    @Override
    protected BigDecimal[] net(BigDecimal[] movements) {
        // An empty result, which matches the empty end columns.
        return new BigDecimal[0];
    }
}
