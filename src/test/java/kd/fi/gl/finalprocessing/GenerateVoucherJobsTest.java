package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** J33 and J34 and the joined exchange-rate adjustment and amortisation voucher generation. */
class GenerateVoucherJobsTest extends FinalProcessJobTest {
    @Test
    void autoTransferMovesThePercentOfTheSourceBalance() {
        ok(saveFile("gl_autotrans", "finalprocess-autotrans.json", null));
        ok(run("gl_autotrans", "genvoucher", AUTOTRANS));
        // half of the cost 6401 (600) into administration 6602
        assertEquals(List.of("503 0/300", "1322 300/0"), entries("6"));
        assertEquals(List.of("2 1350"), relations());
        assertEquals("该方案已生成暂存凭证，请提交凭证后再生成凭证。", refused(run("gl_autotrans", "genvoucher", AUTOTRANS)));
    }

    @Test
    void autoTransferTakesAPercentSignInItsDescription() {
        DynamicObject scheme = objects("gl_autotrans", "finalprocess-autotrans.json")[0];
        scheme.set("description", "管理费用转出50%");
        ok(OperationServiceHelper.executeOperate("save", "gl_autotrans", new DynamicObject[]{scheme}, null));
        ok(run("gl_autotrans", "genvoucher", AUTOTRANS));
        assertEquals(List.of("503 0/300", "1322 300/0"), entries("6"));
    }

    @Test
    void profitAndLossTransferWaitsForPostingThenClearsIntoTheYearProfit() {
        ok(saveFile("gl_transplprogram", "finalprocess-transpl.json", null));
        assertEquals("总部 存在未过账凭证。", refused(run("gl_transplprogram", "genvoucher", TRANSPL)));
        assertEquals(List.of(), entries("1"));

        ok(run("gl_voucher", "audit", 1340L, 1341L, 1342L));
        ok(run("gl_voucher", "post", 1340L, 1341L, 1342L));
        ok(run("gl_transplprogram", "genvoucher", TRANSPL));
        assertEquals(List.of("504 0/1100", "502 1700/0", "503 0/600"), entries("1"));
        assertEquals(List.of("3 1360"), relations());
    }

    @Test
    void exchangeRateAdjustmentBooksTheNewRatesDifference() {
        ok(saveFile("gl_adjustexchangerate", "finalprocess-adjust.json", null));
        assertTrue(refused(run("gl_adjustexchangerate", "genvoucher", ADJUST)).endsWith("汇率未发生变化，不需要期末调汇"));

        data("finalprocess-rate.json");
        ok(run("gl_adjustexchangerate", "genvoucher", ADJUST));
        // USD 100 at 7.2 is 720 against the 700 booked
        assertEquals(List.of("1320 20/0", "1321 0/20"), entries("2"));
        assertEquals(List.of("4 1370"), relations());
        DynamicObject log = QueryServiceHelper.queryOne("gl_adjustratelog", "account,endfor,endlocal", null);
        assertEquals("1320 100 700", log.getLong("account") + " " + num(log, "endfor") + " " + num(log, "endlocal"));
    }

    @Test
    void amortisationMovesThePeriodAmountOnceAPeriodWhileEnabled() {
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        ok(run("gl_voucheramortacheme", "genvoucher", AMORT));
        // 100 out of 1801 into 6602 (60%) and 6601 (40%)
        assertEquals(List.of("1323 0/100", "1322 60/0", "1325 40/0"), entries("5"));
        assertEquals(List.of("1 1380"), relations());
        DynamicObject scheme = stored("gl_voucheramortacheme", AMORT);
        assertEquals("20240010 100 1 11 2", scheme.getDynamicObjectCollection("policies").get(0).getLong("period_id")
                + " " + num(scheme, "amortamount") + " " + scheme.getInt("amortperiod")
                + " " + scheme.getInt("planperiod") + " " + scheme.getString("status"));

        assertEquals("方案当前期间已经生成了凭证", refused(run("gl_voucheramortacheme", "genvoucher", AMORT)));
        ok(run("gl_voucheramortacheme", "disable", AMORT));
        assertEquals("已经禁用的方案不能生成凭证", refused(run("gl_voucheramortacheme", "genvoucher", AMORT)));
    }
}
