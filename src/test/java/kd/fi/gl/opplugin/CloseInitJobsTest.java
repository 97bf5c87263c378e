/*
 * Drives the ending and undoing of balance initialisation (closeinit, anticloseinit) and of
 * cash-flow initialisation (closeinitcashflow, anticloseinitcashflow) on book 310. Each test then
 * checks the refusal message, the book's flags and the rows written to gl_balance and gl_cashflow.
 * Data comes from the superclass, which loads base.json and period.json. The op and refused
 * helpers are borrowed statically from SetupJobTest, so its own setup data is not loaded here.
 * moveTo writes the current period straight into the book, so a test can reach a later period
 * without closing the ones before it.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.opplugin.SetupJobTest.op;
import static kd.fi.gl.opplugin.SetupJobTest.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Console;
import stubs.host.Database;

/** J27-J30: balance and cash-flow initialisation ended and undone. */
class CloseInitJobsTest extends PeriodJobTest {
    /**
     * Expected gl_balance rows after ending init on the unchanged data, in the format of
     * balances(). Account 500 carries its 5000 opening debit and 504 the mirror -5000, each as one
     * row from 20240010 to 99999999 with no movement.
     */
    private static final List<String> OPENING = List.of("500 20240010-99999999 5000 0 0 5000 0 0",
            "504 20240010-99999999 -5000 0 0 -5000 0 0");

    @Test
    void endInitPutsTheOpeningBalancesIntoTheBalancesOnce() {
        endInit();
        assertTrue(book().getBoolean("isendinit"));
        assertEquals(OPENING, balances());
        // A second closeinit is refused, so the balance rows compared just above can only have
        // been written once.
        assertEquals("已结束初始化，不能重复执行", refused(op("closeinit", "gl_accountbook", 310L)));
    }

    @Test
    void endInitRefusesOpeningDebitsWithoutEqualCredits() {
        // Book 311 has an unbalanced opening of 800 local debit against 0 credit. The refusal must
        // leave its flag unset and write no balance row at all.
        assertEquals("期初余额本位币借：800.00，贷：0.00不平，请检查并修改。", refused(op("closeinit", "gl_accountbook", 311L)));
        assertFalse(SetupJobTest.stored("gl_accountbook", 311L).getBoolean("isendinit"));
        assertTrue(balances().isEmpty());
    }

    @Test
    void undoInitOnlyInTheStartPeriodAndEndingAgainKeepsTheBalances() {
        endInit();
        // Undo succeeds while the book is still in its start period 20240010. Ending init a second
        // time must reproduce OPENING exactly rather than add to the earlier rows.
        assertTrue(op("anticloseinit", "gl_accountbook", 310L).isSuccess());
        assertFalse(book().getBoolean("isendinit"));
        assertEquals("已反初始化，无需重复执行", refused(op("anticloseinit", "gl_accountbook", 310L)));
        endInit();
        assertEquals(OPENING, balances());

        // Moving to 2024-02 through moveTo alone, with no close, is enough for the start-period
        // check to refuse the undo.
        moveTo(20240020L);
        assertEquals("当前期间不等于初始期间，不能做反初始化操作。", refused(op("anticloseinit", "gl_accountbook", 310L)));
    }

    @Test
    void endingInitAgainCarriesChangedOpeningBalancesThroughTheLaterPeriods() {
        endInit();
        submitSales();
        assertTrue(op("anticloseinit", "gl_accountbook", 310L).isSuccess());
        // The opening rows are changed directly while init is undone, so the second closeinit has
        // to read new opening amounts of 6000 on both sides.
        Database.execute("UPDATE t_gl_initbalance SET fbegindebitlocal = 6000 WHERE fid = 1110");
        Database.execute("UPDATE t_gl_initbalance SET fbegincreditlocal = 6000 WHERE fid = 1111");
        endInit();
        // Traced for account 500, the 6000 opening plus the 1000 sale of 2024-01 ends at 7000,
        // which becomes the 2024-02 begin. Adding 800 gives 7800, with a year debit of
        // 1000+800=1800. Account 502 takes the matching credits down to -1800, and 504 carries
        // only the new -6000. The changed opening therefore flows through the rows posted before
        // the undo.
        assertEquals(List.of("500 20240010-20240020 6000 1000 0 7000 1000 0", "500 20240020-99999999 7000 800 0 7800 1800 0",
                "502 20240010-20240020 0 0 1000 -1000 0 1000", "502 20240020-99999999 -1000 0 800 -1800 0 1800",
                "504 20240010-99999999 -6000 0 0 -6000 0 0"), balances());
    }

    @Test
    void endingInitLetsTheLastKeptBalanceRunOpenWhenALaterOneComesToZero() {
        // Stale rows: 2024-01 debit 1000, 2024-02 credit 6000 and an empty 2025-01 row.
        String row = "{\"org\": 100, \"booktype\": 170, \"accounttable\": 180, \"account\": 500, \"currency\": 150, ";
        // The stale rows are seeded before closeinit runs, so ending init must rebuild the account
        // 500 chain around them rather than add a separate opening row.
        Console.data(JSON.parseObject("{\"gl_balance\": [" + row + "\"id\": 1150, \"period\": 20240010, \"endperiod\": 20240020,"
                + " \"debitfor\": 1000, \"debitlocal\": 1000}, " + row + "\"id\": 1151, \"period\": 20240020, \"endperiod\": 20250010,"
                + " \"creditfor\": 6000, \"creditlocal\": 6000}, " + row + "\"id\": 1152, \"period\": 20250010, \"endperiod\": 99999999}]}"));
        endInit();
        // The 5000 opening plus the stale 1000 debit ends 2024-01 at 6000. The 6000 credit of
        // 2024-02 brings it to 0, with year totals of 1000 and 6000. The empty 2025-01 row is
        // gone, and the 2024-02 row now runs to 99999999 instead of stopping at 20250010.
        assertEquals(List.of("500 20240010-20240020 5000 1000 0 6000 1000 0", "500 20240020-99999999 6000 0 6000 0 1000 6000",
                "504 20240010-99999999 -5000 0 0 -5000 0 0"), balances());
    }

    @Test
    void endInitComparesReciprocalDataOfAnAccountWithoutEnabledCheckItems() {
        // Account 505 enables check item f000020; the bank 1002 enables none, yet its rows use an f000020 group.
        String state = "{\"org\": 100, \"booktype\": 170, \"isendinit\": true, \"endinitperiod\": 20240010, ";
        // Both reciprocal init states are already ended. Opening row 1110 is moved into assist
        // group 851, the group of reciprocal opening row 864 on account 500, so the two amounts of
        // 5000 meet under one group. No assertion follows, because endInit itself asserts that
        // closeinit succeeds.
        Console.data(JSON.parseObject("{\"bd_asstacttype\": [{\"id\": 680, \"flexfield\": \"f000020\"}],"
                + " \"bd_accountview\": [{\"id\": 505, \"masterid\": 505, \"checkitementry\": [{\"asstactitem\": 680, \"enaccheck\": true}]}],"
                + " \"gl_assist_bd\": [{\"id\": 853, \"hg\": 851, \"asstype\": \"f000020\", \"assval\": 100}],"
                + " \"gl_reci_init_state\": [" + state + "\"id\": 345, \"account\": 500}, " + state + "\"id\": 346, \"account\": 505}],"
                + " \"gl_initacccurrent\": [{\"id\": 864, \"org\": 100, \"booktype\": 170, \"account\": 500, \"currency\": 150,"
                + " \"assgrp\": 851, \"amountfor\": 5000, \"amountlocal\": 5000}]}"));
        Database.execute("UPDATE t_gl_initbalance SET fassgrpid = 851 WHERE fid = 1110");
        endInit();
    }

    @Test
    void cashFlowInitNeedsALaterPeriodAndEndedBalanceInit() {
        // In 2024-01 the cash-flow init is refused outright. In 2024-02 it is still refused until
        // balance init has ended, so the required order is endInit, then a later period, then
        // closeinitcashflow.
        assertEquals("【总部】当前期间为1期，不能进行初始化。", refused(op("closeinitcashflow", "gl_accountbook", 310L)));
        moveTo(20240020L);
        assertEquals("【总部】科目余额表未初始化，不能结束初始化。", refused(op("closeinitcashflow", "gl_accountbook", 310L)));

        endInit();
        assertTrue(op("closeinitcashflow", "gl_accountbook", 310L).isSuccess());
        // queryOne without a filter expects a single gl_cashflow row. It should hold item 1120's
        // opening 1200, placed in the current period 20240020 and running to 99999999, with the
        // book recording 20240020 as its cash-flow init period.
        DynamicObject cf = QueryServiceHelper.queryOne("gl_cashflow", "period,endperiod,cfitem,yearamount", null);
        assertEquals("20240020 99999999 1120 1200", cf.getLong("period") + " " + cf.getLong("endperiod") + " "
                + cf.getLong("cfitem") + " " + cf.getBigDecimal("yearamount").intValue());
        assertEquals(20240020L, book().getLong("cashinitperiod_id"));
        assertTrue(book().getBoolean("isendinitcashflow"));
    }

    @Test
    void cashFlowInitAddsTheOpeningYearAmountToLaterRowsOfTheSameYearOnly() {
        // Item 1120 has rows from 2024-03 on, a second item 1121 (same opening 1200) from 2025-01 on.
        String row = "{\"org\": 100, \"booktype\": 170, \"currency\": 150, ";
        // Item 1121 is given the same opening yearamount of 1200 as 1120, so the two items differ
        // only in the year of their later rows.
        Console.data(JSON.parseObject("{\"gl_cashflowitem\": [{\"id\": 1121, \"masterid\": 1121}], \"gl_initcashflow\": ["
                + row + "\"id\": 1131, \"cfitem\": 1121, \"yearamount\": 1200}], \"gl_cashflow\": ["
                + row + "\"id\": 1160, \"cfitem\": 1120, \"period\": 20240030, \"endperiod\": 20240040, \"amount\": 300}, "
                + row + "\"id\": 1161, \"cfitem\": 1120, \"period\": 20240040, \"endperiod\": 99999999, \"amount\": 100}, "
                + row + "\"id\": 1162, \"cfitem\": 1121, \"period\": 20250010, \"endperiod\": 20250020, \"amount\": 300}, "
                + row + "\"id\": 1163, \"cfitem\": 1121, \"period\": 20250020, \"endperiod\": 99999999, \"amount\": 100}]}"));
        endInit();
        moveTo(20240020L);
        assertTrue(op("closeinitcashflow", "gl_accountbook", 310L).isSuccess());
        List<String> rows = new ArrayList<>();
        for (DynamicObject cf : QueryServiceHelper.query("gl_cashflow", "cfitem,period,yearamount", null, "cfitem,period")) {
            rows.add(cf.getLong("cfitem") + " " + cf.getLong("period") + " " + cf.getBigDecimal("yearamount").intValue());
        }
        // Each item gets a new 2024-02 row of 1200. Item 1120's later 2024 rows show 1200+300=1500
        // and 1200+300+100=1600. Item 1121's 2025 rows stay at 300 and 300+100=400, so the opening
        // amount does not reach rows of another year.
        assertEquals(List.of("1120 20240020 1200", "1120 20240030 1500", "1120 20240040 1600", "1121 20240020 1200",
                "1121 20250010 300", "1121 20250020 400"), rows);
    }

    @Test
    void undoCashFlowInitOnlyInItsPeriod() {
        endInit();
        moveTo(20240020L);
        assertTrue(op("closeinitcashflow", "gl_accountbook", 310L).isSuccess());
        moveTo(20240030L);
        // Undo is refused once the book has moved past the cash-flow init period 20240020, and
        // succeeds after moving back. It clears cashinitperiod to 0 and the flag, after which a
        // repeated undo is refused.
        assertEquals("当前期间非初始化期间，不能执行反初始化操作", refused(op("anticloseinitcashflow", "gl_accountbook", 310L)));

        moveTo(20240020L);
        assertTrue(op("anticloseinitcashflow", "gl_accountbook", 310L).isSuccess());
        assertEquals(0L, book().getLong("cashinitperiod_id"));
        assertFalse(book().getBoolean("isendinitcashflow"));
        assertEquals("已反初始化，无需重复执行", refused(op("anticloseinitcashflow", "gl_accountbook", 310L)));
    }
}
