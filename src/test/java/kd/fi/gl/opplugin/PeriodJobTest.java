/*
 * Shared base for the period tests, loading base.json and period.json before each test. Its static
 * helpers read and move book 310, end its initialisation, post the sample vouchers and print
 * gl_balance rows. Because they are static, subclasses can call them next to SetupJobTest's op and
 * refused helpers.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.JobTestBase;

/** The jobs of examples/period.txt on base.json and period.json: book HQ-01 (310) with balanced opening balances. */
abstract class PeriodJobTest extends JobTestBase {
    @BeforeEach
    void loadPeriodData() {
        data("base.json");
        data("period.json");
    }

    static DynamicObject book() {
        // Loads a fresh copy on each call, so callers see what operations have saved since the
        // previous call.
        return BusinessDataServiceHelper.loadSingle(310L, "gl_accountbook");
    }

    /** Puts HQ-01 straight into the period. */
    static void moveTo(long period) {
        DynamicObject book = book();
        // Sets curperiod and saves the book directly, without running the close operation.
        book.set("curperiod", period);
        SaveServiceHelper.save(new DynamicObject[] { book });
    }

    static void endInit() {
        // Asserting success here stops the test at once if closeinit is refused.
        assertTrue(SetupJobTest.op("closeinit", "gl_accountbook", 310L).isSuccess());
    }

    /** Saves and submits the sales of 2024-01 (1000) and 2024-02 (800). */
    static void submitSales() {
        assertTrue(SetupJobTest.save("gl_voucher", objects("gl_voucher", "period-vouchers.json")).isSuccess());
        // The vouchers are saved first and then submitted by their ids 1140 and 1141.
        assertTrue(SetupJobTest.op("submit", "gl_voucher", 1140L, 1141L).isSuccess());
    }

    /** gl_balance as "account period-endperiod begin debit credit end yeardebit yearcredit" (local amounts). */
    static List<String> balances() {
        List<String> rows = new ArrayList<>();
        // Rows are ordered by account, then by period. Each amount passes through intValue, giving
        // rows such as "500 20240010-99999999 5000 0 0 5000 0 0".
        for (DynamicObject b : QueryServiceHelper.query("gl_balance", "account,period,endperiod,beginlocal,debitlocal,"
                + "creditlocal,endlocal,yeardebitlocal,yearcreditlocal", null, "account,period")) {
            StringBuilder row = new StringBuilder().append(b.getLong("account")).append(' ').append(b.getLong("period"))
                    .append('-').append(b.getLong("endperiod"));
            for (String f : new String[] { "beginlocal", "debitlocal", "creditlocal", "endlocal", "yeardebitlocal",
                    "yearcreditlocal" }) {
                row.append(' ').append(b.getBigDecimal(f).intValue());
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
