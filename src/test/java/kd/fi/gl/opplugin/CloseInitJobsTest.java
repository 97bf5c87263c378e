package kd.fi.gl.opplugin;

import static kd.fi.gl.opplugin.SetupJobTest.op;
import static kd.fi.gl.opplugin.SetupJobTest.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Database;

/** J27-J30: balance and cash-flow initialisation ended and undone. */
class CloseInitJobsTest extends PeriodJobTest {
    private static final List<String> OPENING = List.of("500 20240010-99999999 5000 0 0 5000 0 0",
            "504 20240010-99999999 -5000 0 0 -5000 0 0");

    @Test
    void endInitPutsTheOpeningBalancesIntoTheBalancesOnce() {
        endInit();
        assertTrue(book().getBoolean("isendinit"));
        assertEquals(OPENING, balances());
        assertEquals("已结束初始化，不能重复执行", refused(op("closeinit", "gl_accountbook", 310L)));
    }

    @Test
    void endInitRefusesOpeningDebitsWithoutEqualCredits() {
        assertEquals("期初余额本位币借：800.00，贷：0.00不平，请检查并修改。", refused(op("closeinit", "gl_accountbook", 311L)));
        assertFalse(SetupJobTest.stored("gl_accountbook", 311L).getBoolean("isendinit"));
        assertTrue(balances().isEmpty());
    }

    @Test
    void undoInitOnlyInTheStartPeriodAndEndingAgainKeepsTheBalances() {
        endInit();
        assertTrue(op("anticloseinit", "gl_accountbook", 310L).isSuccess());
        assertFalse(book().getBoolean("isendinit"));
        assertEquals("已反初始化，无需重复执行", refused(op("anticloseinit", "gl_accountbook", 310L)));
        endInit();
        assertEquals(OPENING, balances());

        moveTo(20240020L);
        assertEquals("当前期间不等于初始期间，不能做反初始化操作。", refused(op("anticloseinit", "gl_accountbook", 310L)));
    }

    @Test
    void endingInitAgainCarriesChangedOpeningBalancesThroughTheLaterPeriods() {
        endInit();
        submitSales();
        assertTrue(op("anticloseinit", "gl_accountbook", 310L).isSuccess());
        Database.execute("UPDATE t_gl_initbalance SET fbegindebitlocal = 6000 WHERE fid = 1110");
        Database.execute("UPDATE t_gl_initbalance SET fbegincreditlocal = 6000 WHERE fid = 1111");
        endInit();
        assertEquals(List.of("500 20240010-20240020 6000 1000 0 7000 1000 0", "500 20240020-99999999 7000 800 0 7800 1800 0",
                "502 20240010-20240020 0 0 1000 -1000 0 1000", "502 20240020-99999999 -1000 0 800 -1800 0 1800",
                "504 20240010-99999999 -6000 0 0 -6000 0 0"), balances());
    }

    @Test
    void cashFlowInitNeedsALaterPeriodAndEndedBalanceInit() {
        assertEquals("【总部】当前期间为1期，不能进行初始化。", refused(op("closeinitcashflow", "gl_accountbook", 310L)));
        moveTo(20240020L);
        assertEquals("【总部】科目余额表未初始化，不能结束初始化。", refused(op("closeinitcashflow", "gl_accountbook", 310L)));

        endInit();
        assertTrue(op("closeinitcashflow", "gl_accountbook", 310L).isSuccess());
        DynamicObject cf = QueryServiceHelper.queryOne("gl_cashflow", "period,endperiod,cfitem,yearamount", null);
        assertEquals("20240020 99999999 1120 1200", cf.getLong("period") + " " + cf.getLong("endperiod") + " "
                + cf.getLong("cfitem") + " " + cf.getBigDecimal("yearamount").intValue());
        assertEquals(20240020L, book().getLong("cashinitperiod_id"));
        assertTrue(book().getBoolean("isendinitcashflow"));
    }

    @Test
    void undoCashFlowInitOnlyInItsPeriod() {
        endInit();
        moveTo(20240020L);
        assertTrue(op("closeinitcashflow", "gl_accountbook", 310L).isSuccess());
        moveTo(20240030L);
        assertEquals("当前期间非初始化期间，不能执行反初始化操作", refused(op("anticloseinitcashflow", "gl_accountbook", 310L)));

        moveTo(20240020L);
        assertTrue(op("anticloseinitcashflow", "gl_accountbook", 310L).isSuccess());
        assertEquals(0L, book().getLong("cashinitperiod_id"));
        assertFalse(book().getBoolean("isendinitcashflow"));
        assertEquals("已反初始化，无需重复执行", refused(op("anticloseinitcashflow", "gl_accountbook", 310L)));
    }
}
