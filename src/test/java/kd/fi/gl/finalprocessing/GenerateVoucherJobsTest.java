/*
 * Tests for the genvoucher operation on auto-transfer, profit-and-loss transfer, exchange-rate
 * adjustment and amortisation schemes. Each test saves a scheme from a JSON fixture, sometimes
 * edited first, or changes table rows directly. It then runs genvoucher and asserts either the
 * refusal message or the generated voucher entries. Entries are written as "account debit/credit",
 * and relation rows as two numbers. Setup order matters: rate rows, account rows and posted
 * vouchers must be in place before the genvoucher call that reads them.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubs.host.Console;
import stubs.host.Database;

/** J33 and J34 and the joined exchange-rate adjustment and amortisation voucher generation. */
class GenerateVoucherJobsTest extends FinalProcessJobTest {
    @Test
    void autoTransferMovesThePercentOfTheSourceBalance() {
        // A second run below is refused, because the first run's voucher is still only temporarily
        // saved and not submitted.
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
        // A percent sign inside the description must not change the amounts: the entries match the
        // plain fixture run.
        scheme.set("description", "管理费用转出50%");
        ok(OperationServiceHelper.executeOperate("save", "gl_autotrans", new DynamicObject[]{scheme}, null));
        ok(run("gl_autotrans", "genvoucher", AUTOTRANS));
        assertEquals(List.of("503 0/300", "1322 300/0"), entries("6"));
    }

    @Test
    void autoTransferFailsAForeignCurrencyRowWithoutARate() {
        // Deleting every rate row means the USD row finds no period-end rate.
        Database.execute("DELETE FROM t_bd_exrate");
        DynamicObject scheme = objects("gl_autotrans", "finalprocess-autotrans.json")[0];
        // USD into 1221
        scheme.getDynamicObjectCollection("autotransentry").get(1).set("accountid", 1320L);
        scheme.getDynamicObjectCollection("autotransentry").get(1).set("currencyid", 1310L);
        ok(OperationServiceHelper.executeOperate("save", "gl_autotrans", new DynamicObject[]{scheme}, null));
        // One rate-less row fails the whole scheme: the refusal names scheme ZZ001 and row 2, and
        // no voucher with the code "6" exists.
        assertEquals("自动转账方案 ZZ001：自动转账方案第2行的币别在期末没有汇率。", refused(run("gl_autotrans", "genvoucher", AUTOTRANS)));
        assertEquals(List.of(), entries("6"));
    }

    @Test
    void autoTransferGivesEachRowOfASharedPercentFormulaItsRatio() {
        // 6401 over 6401 twice: a half
        Console.data(JSON.parseObject("{\"gl_autotrans_percent\": [{\"id\": 1390, \"org\": 100, \"booktype\": 170, \"entryentity\": ["
                + "{\"account\": 503, \"itemtype\": \"1\"}, {\"account\": 503, \"itemtype\": \"2\"}, {\"account\": 503, \"itemtype\": \"2\"}]}]}"));
        DynamicObject scheme = objects("gl_autotrans", "finalprocess-autotrans.json")[0];
        for (DynamicObject row : scheme.getDynamicObjectCollection("autotransentry")) {
            row.set("percenttype", "1");
            row.set("percentexp", 1390L);
        }
        ok(OperationServiceHelper.executeOperate("save", "gl_autotrans", new DynamicObject[]{scheme}, null));
        ok(run("gl_autotrans", "genvoucher", AUTOTRANS));
        assertEquals(List.of("503 0/300", "1322 150/0"), entries("6"));
    }

    @Test
    void profitAndLossTransferWaitsForPostingThenClearsIntoTheYearProfit() {
        ok(saveFile("gl_transplprogram", "finalprocess-transpl.json", null));
        // Vouchers 1340 to 1342 are still unposted, so the transfer is refused with a message
        // naming the org, and no voucher is created.
        assertEquals("总部 存在未过账凭证。", refused(run("gl_transplprogram", "genvoucher", TRANSPL)));
        assertEquals(List.of(), entries("1"));

        // They must be audited before they can be posted, and posted before the transfer can run.
        ok(run("gl_voucher", "audit", 1340L, 1341L, 1342L));
        ok(run("gl_voucher", "post", 1340L, 1341L, 1342L));
        ok(run("gl_transplprogram", "genvoucher", TRANSPL));
        // The debit of 1700 on 502 balances the credits 1100 on 504 and 600 on 503 (1100 + 600 =
        // 1700).
        assertEquals(List.of("504 0/1100", "502 1700/0", "503 0/600"), entries("1"));
        assertEquals(List.of("3 1360"), relations());
    }

    @Test
    void profitAndLossTransferPricesTheYearProfitsQuantity() {
        // 4103 keeps quantities in unit 1395; 6001 holds 17 of them
        Database.execute("UPDATE t_bd_account SET fisqty = ?, fmeasureunitid = 1395 WHERE fid = 504", true);
        DynamicObject scheme = objects("gl_transplprogram", "finalprocess-transpl.json")[0];
        scheme.set("isbasecurrency", false);
        ok(OperationServiceHelper.executeOperate("save", "gl_transplprogram", new DynamicObject[]{scheme}, null));
        ok(run("gl_voucher", "audit", 1340L, 1341L, 1342L));
        ok(run("gl_voucher", "post", 1340L, 1341L, 1342L));
        // The balance of 502 is given unit 1395 and an end quantity of 17 after posting and before
        // genvoucher, so the transfer reads them.
        Database.execute("UPDATE t_gl_balance SET fmeasureunitid = 1395, fendqty = 17 WHERE faccountid = 502");
        ok(run("gl_transplprogram", "genvoucher", TRANSPL));
        List<String> units = new ArrayList<>();
        // Only entries in unit 1395 of the source-type-1 voucher are collected, as "account
        // quantity price".
        for (DynamicObject e : QueryServiceHelper.query("gl_voucher", "entries.account,entries.quantity,entries.price",
                new QFilter[]{new QFilter("sourcetype", "=", "1"), new QFilter("entries.measureunit", "=", 1395L)})) {
            units.add(e.getLong("entries.account") + " " + num(e, "entries.quantity") + " " + num(e, "entries.price"));
        }
        // 1700 over 17 is a price of 100
        assertTrue(units.contains("504 17 100"), units::toString);
    }

    @Test
    void exchangeRateAdjustmentBooksTheNewRatesDifference() {
        ok(saveFile("gl_adjustexchangerate", "finalprocess-adjust.json", null));
        // The fixture rates are unchanged, so the first run is refused because the rate has not
        // changed.
        assertTrue(refused(run("gl_adjustexchangerate", "genvoucher", ADJUST)).endsWith("汇率未发生变化，不需要期末调汇"));

        // Loading the new rates makes the same scheme produce a voucher.
        data("finalprocess-rate.json");
        ok(run("gl_adjustexchangerate", "genvoucher", ADJUST));
        // USD 100 at 7.2 is 720 against the 700 booked
        assertEquals(List.of("1320 20/0", "1321 0/20"), entries("2"));
        assertEquals(List.of("4 1370"), relations());
        // The log keeps the foreign end amount 100 and the local 700 booked before the adjustment.
        DynamicObject log = QueryServiceHelper.queryOne("gl_adjustratelog", "account,endfor,endlocal", null);
        assertEquals("1320 100 700", log.getLong("account") + " " + num(log, "endfor") + " " + num(log, "endlocal"));
    }

    @Test
    void exchangeRateAdjustmentChecksTheLossAccountOfSplitProfitAndLoss() {
        // With bypl on, the loss account is checked on its own: disabling 1322 makes the refusal
        // name account 6602 as disabled.
        Database.execute("UPDATE t_bd_account SET fenable = '0' WHERE fid = 1322");
        DynamicObject scheme = objects("gl_adjustexchangerate", "finalprocess-adjust.json")[0];
        scheme.set("bypl", true);
        scheme.set("lossaccountid", 1322L);
        ok(OperationServiceHelper.executeOperate("save", "gl_adjustexchangerate", new DynamicObject[]{scheme}, null));
        assertTrue(refused(run("gl_adjustexchangerate", "genvoucher", ADJUST)).endsWith("汇兑损失科目6602已禁用。"));
    }

    @Test
    void amortisationMovesThePeriodAmountOnceAPeriodWhileEnabled() {
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        ok(run("gl_voucheramortacheme", "genvoucher", AMORT));
        // 100 out of 1801 into 6602 (60%) and 6601 (40%)
        assertEquals(List.of("1323 0/100", "1322 60/0", "1325 40/0"), entries("5"));
        // The stored scheme then reads policy period 20240010, amortised 100, amortperiod 1,
        // planperiod 11 and status "2".
        assertEquals(List.of("1 1380"), relations());
        DynamicObject scheme = stored("gl_voucheramortacheme", AMORT);
        assertEquals("20240010 100 1 11 2", scheme.getDynamicObjectCollection("policies").get(0).getLong("period_id")
                + " " + num(scheme, "amortamount") + " " + scheme.getInt("amortperiod")
                + " " + scheme.getInt("planperiod") + " " + scheme.getString("status"));

        // The same period cannot generate twice, and a disabled scheme cannot generate at all.
        assertEquals("方案当前期间已经生成了凭证", refused(run("gl_voucheramortacheme", "genvoucher", AMORT)));
        ok(run("gl_voucheramortacheme", "disable", AMORT));
        assertEquals("已经禁用的方案不能生成凭证", refused(run("gl_voucheramortacheme", "genvoucher", AMORT)));
    }

    @Test
    void amortisationCreditsTheLeafAccountsOfAParentTargetAccount() {
        // Shared fields for the three account rows: parent 1330 (not a leaf) with leaves 1331 and
        // 1332.
        String account = "\"accounttable\": 180, \"accounttype\": 190, \"dc\": \"1\", \"acctcurrency\": \"nocurrency\", \"enable\": \"1\","
                + " \"startdate\": \"2024-01-01\", \"enddate\": \"2999-12-31\"";
        Console.data(JSON.parseObject("{\"bd_accountview\": ["
                + "{\"id\": 1330, \"masterid\": 1330, \"number\": \"1811\", \"longnumber\": \"1811\", \"level\": 1, \"isleaf\": false, " + account + "},"
                + "{\"id\": 1331, \"masterid\": 1331, \"number\": \"1811.01\", \"longnumber\": \"1811.01\", \"level\": 2, \"isleaf\": true, \"parent\": 1330, " + account + "},"
                + "{\"id\": 1332, \"masterid\": 1332, \"number\": \"1811.02\", \"longnumber\": \"1811.02\", \"level\": 2, \"isleaf\": true, \"parent\": 1330, " + account + "}]}"));
        DynamicObject scheme = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        // The target points at the parent account, so the credit of 100 is split into 50 on each
        // leaf instead.
        scheme.getDynamicObjectCollection("targetaccounts").get(0).set("targetaccount", 1330L);
        ok(OperationServiceHelper.executeOperate("save", "gl_voucheramortacheme", new DynamicObject[]{scheme}, null));
        ok(run("gl_voucheramortacheme", "genvoucher", AMORT));
        // the detail rows split 1811 into 1811.01 and 1811.02, 600 each
        assertEquals(List.of("1331 0/50", "1332 0/50", "1322 60/0", "1325 40/0"), entries("5"));
        // The generated voucher can be submitted.
        ok(run("gl_voucher", "submit", QueryServiceHelper.queryOne("gl_voucher", "id", new QFilter("sourcetype", "=", "5").toArray()).getLong("id")));
    }

    @Test
    void amortisationEndsAtTheTotalAndSpreadsACustomSchemesRestOverItsPeriods() {
        // 1000 over 3 periods at 333.33, and over 3 custom periods with no period amount
        DynamicObject fixed = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        // Both schemes start from the same fixture. The custom one then gets its own id and
        // number, style "4", a zero period amount and three custom periods.
        DynamicObject custom = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        for (DynamicObject scheme : new DynamicObject[]{fixed, custom}) {
            scheme.set("totalamount", BigDecimal.valueOf(1000));
            scheme.set("planperiod", BigDecimal.valueOf(3));
            scheme.set("periodamortamount", new BigDecimal("333.33"));
            scheme.getDynamicObjectCollection("targetaccounts").get(0).set("planamount", BigDecimal.valueOf(1000));
            scheme.getDynamicObjectCollection("targetaccounts").get(0).set("targetlocal", BigDecimal.valueOf(1000));
        }
        custom.set("id", AMORT + 1);
        custom.set("number", "TX003");
        custom.set("amortstyle", "4");
        custom.set("periodamortamount", BigDecimal.ZERO);
        for (long period : new long[]{20240010L, 20240020L, 20240030L}) {
            custom.getDynamicObjectCollection("custompolicies").addNew().set("cperiod", period);
        }
        ok(OperationServiceHelper.executeOperate("save", "gl_voucheramortacheme", new DynamicObject[]{fixed, custom}, null));

        // Each period is opened through the openedperiod option, and both schemes run in the same
        // call.
        for (String period : new String[]{"20240010", "20240020", "20240030"}) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("openedperiod", period);
            ok(OperationServiceHelper.executeOperate("genvoucher", "gl_voucheramortacheme", new Object[]{AMORT, AMORT + 1}, option));
        }
        // The fixed scheme posts 333.33 twice and the remainder 1000 - 666.66 = 333.34 last.
        assertEquals("[333.33, 333.33, 333.34] 1000 3", amortised(stored("gl_voucheramortacheme", AMORT)));
        // The custom scheme spreads what is left over the periods still to come: (1000 - 333.33) /
        // 2 = 333.335 rounds to 333.34, and then 333.33 is left. Both reach 1000 and status "3".
        assertEquals("[333.33, 333.34, 333.33] 1000 3", amortised(stored("gl_voucheramortacheme", AMORT + 1)));
    }

    @Test
    void customAmortisationChecksTheOpenedPeriodNotTheBooksCurrentOne() {
        DynamicObject scheme = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        // With style "4" and one custom period 20240020, genvoucher is run with openedperiod
        // 20240020. The whole 1200 goes into that one period and the status becomes "3".
        scheme.set("amortstyle", "4");
        scheme.set("planperiod", BigDecimal.ONE);
        scheme.set("periodamortamount", BigDecimal.ZERO);
        scheme.getDynamicObjectCollection("custompolicies").addNew().set("cperiod", 20240020L);
        ok(OperationServiceHelper.executeOperate("save", "gl_voucheramortacheme", new DynamicObject[]{scheme}, null));
        OperateOption option = OperateOption.create();
        option.setVariableValue("openedperiod", "20240020");
        ok(OperationServiceHelper.executeOperate("genvoucher", "gl_voucheramortacheme", new Object[]{AMORT}, option));
        assertEquals("[1200] 1200 3", amortised(stored("gl_voucheramortacheme", AMORT)));
    }

    /** The amounts of the amortised periods, the amount amortised and the status of a scheme. */
    private static String amortised(DynamicObject scheme) {
        // Joins the list of policy amounts (List toString, e.g. "[a, b]"), the amortised total and
        // the status into one string with spaces.
        List<String> amounts = new ArrayList<>();
        scheme.getDynamicObjectCollection("policies").forEach(row -> amounts.add(num(row, "amount")));
        return amounts + " " + num(scheme, "amortamount") + " " + scheme.getString("status");
    }
}
