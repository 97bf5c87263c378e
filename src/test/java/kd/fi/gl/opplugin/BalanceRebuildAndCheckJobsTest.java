/*
 * Checks two things. The balances kept while vouchers are submitted can be rebuilt after the
 * balance table is emptied. The balance check task logs an error only for a balance row changed
 * directly in the database. Both tests start from endInit and submitSales of the inherited period
 * setup. The task is observed through java.util.logging: a handler on its logger collects SEVERE
 * messages and is removed in finally, so it does not stay attached to the shared logger.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.opplugin.SetupJobTest.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.fi.gl.common.BalanceCheckTask;
import stubs.host.Database;

/** J31 balance rebuild and J32 the balance check task, on the sales of 2024-01 and 2024-02. */
class BalanceRebuildAndCheckJobsTest extends PeriodJobTest {
    @BeforeEach
    void sell() {
        endInit();
        submitSales();
    }

    @Test
    void rebuildGivesBackTheBalancesTheVoucherJobsKept() {
        List<String> kept = balances();
        // Rows run per account and period range. The last figure set of account 500 in 2024-01
        // (6000) reappears as the first figure of its 2024-02 row.
        assertEquals(List.of("500 20240010-20240020 5000 1000 0 6000 1000 0", "500 20240020-99999999 6000 800 0 6800 1800 0",
                "502 20240010-20240020 0 0 1000 -1000 0 1000", "502 20240020-99999999 -1000 0 800 -1800 0 1800",
                "504 20240010-99999999 -5000 0 0 -5000 0 0"), kept);
        // With t_gl_balance emptied, only the vouchers remain. Equality after recalall on book 310
        // shows the rebuild reaches the same rows.
        Database.execute("DELETE FROM t_gl_balance");
        assertTrue(op("recalall", "gl_accountbook", 310L, "type=1", "org=100").isSuccess());
        assertEquals(kept, balances());
    }

    @Test
    void checkTaskReportsOnlyATamperedBalance() {
        List<String> errors = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // Only SEVERE records are kept, so other log output of the task does not count as
                // an error. flush and close have nothing to release.
                if (r.getLevel() == Level.SEVERE) {
                    errors.add(r.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("kd.fi.gl.common.BalanceCheckTask");
        logger.addHandler(handler);
        try {
            // An empty map serves as the task parameters. On untouched balances no message is
            // logged.
            new BalanceCheckTask().execute(RequestContext.get(), new HashMap<>());
            assertEquals(List.of(), errors);

            // Account 500's local debit in 2024-02 is set from 800 to 900. Exactly one message
            // must follow, naming period 20240020 with debit 900 and credit 800.
            Database.execute("UPDATE t_gl_balance SET fdebitlocal = 900 WHERE faccountid = 500 AND fperiodid = 20240020");
            new BalanceCheckTask().execute(RequestContext.get(), new HashMap<>());
            assertEquals(1, errors.size());
            assertTrue(errors.get(0).contains("acct check error")
                    && errors.get(0).contains("period:20240020: balance debitlocal 900, creditlocal 800"), errors.get(0));
        } finally {
            logger.removeHandler(handler);
        }
    }
}
