/*
 * Supplies AbstractCalculator with the account balance tables and their columns, so the shared
 * code can read the logs, roll the amounts forward period by period and write the rows. This class
 * only names the columns and works out the net change. No count is kept. Quantity, original and
 * local amounts each get begin, debit, credit, year debit, year credit and end columns.
 */
package kd.fi.gl.balance;

import java.math.BigDecimal;

/**
 * Account balances (t_gl_balance) from balance logs (t_gl_balance_log), by account table, account
 * (master id), currency, assist group and measure unit. End = begin + debit - credit for the
 * quantity, the original and the local amount.
 */
class BalanceCalculator extends AbstractCalculator {

    /**
     * The order matters. The first entry, faccounttableid, is the column AbstractCalculator uses
     * to narrow the balance query in batches of IN_SIZE values.
     */
    private static final String[] KEYS = { "faccounttableid", "faccountid", "fcurrencyid", "fassgrpid",
            "fmeasureunitid" };
    private static final String[] BEGINS = { "fbeginqty", "fbeginfor", "fbeginlocal" };
    /**
     * The net method pairs index i with index i + 3 (debit with credit), and YEARS must line up
     * with this array one for one.
     */
    private static final String[] MOVEMENTS = { "fdebitqty", "fdebitfor", "fdebitlocal", "fcreditqty", "fcreditfor",
            "fcreditlocal" };
    private static final String[] YEARS = { "fyeardebitqty", "fyeardebitfor", "fyeardebitlocal", "fyearcreditqty",
            "fyearcreditfor", "fyearcreditlocal" };
    private static final String[] ENDS = { "fendqty", "fendfor", "fendlocal" };

    @Override
    protected String logTable() {
        return "t_gl_balance_log";
    }

    @Override
    protected String balanceTable() {
        return "t_gl_balance";
    }

    @Override
    protected String endPeriodColumn() {
        return "fendperiod";
    }

    @Override
    protected String[] keyColumns() {
        return KEYS;
    }

    @Override
    protected String[] beginColumns() {
        return BEGINS;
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
        return ENDS;
    }

    @Override
    protected boolean keepsCount() {
        return false;
    }

    @Override
    protected BigDecimal[] net(BigDecimal[] movements) {
        // Each end column changes by debit minus credit, in the order of ENDS. For example, a
        // local debit of 100 and a local credit of 30 raise fendlocal by 70.
        return new BigDecimal[] { movements[0].subtract(movements[3]), movements[1].subtract(movements[4]),
                movements[2].subtract(movements[5]) };
    }
}
