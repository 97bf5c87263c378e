package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubs.host.Console;
import stubs.host.Database;

/** J37-J40 scheme save and J41 amortisation scheme enable and disable. */
class SchemeSaveJobsTest extends FinalProcessJobTest {
    @Test
    void autoTransferSaveNeedsTwoEntriesAndDropsTheRemovedPercentFormulas() {
        Console.data(JSON.parseObject("{\"gl_autotrans_percent\": [{\"id\": 1390, \"org\": 100}]}"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("pagecahce-percentdelrow-list", "[1390]");
        ok(saveFile("gl_autotrans", "finalprocess-autotrans.json", option));
        assertEquals(2, stored("gl_autotrans", AUTOTRANS).getDynamicObjectCollection("autotransentry").size());
        assertNull(stored("gl_autotrans_percent", 1390L));

        assertEquals("分录必须要两条。", refused(saveFile("gl_autotrans", "finalprocess-autotrans-oneentry.json", null)));
        assertNull(stored("gl_autotrans", 1351L));
    }

    @Test
    void adjustmentSaveNeedsACurrencyToAdjust() {
        ok(saveFile("gl_adjustexchangerate", "finalprocess-adjust.json", null));
        assertEquals(1310L, stored("gl_adjustexchangerate", ADJUST).getDynamicObjectCollection("locentry").get(0).getLong("loccurrency_id"));
        assertEquals("没有调汇币别，方案保存失败", refused(saveFile("gl_adjustexchangerate", "finalprocess-adjust-nocurrency.json", null)));
    }

    @Test
    void profitAndLossSaveGivesABookWithoutOneItsYearProfitAccount() {
        Database.execute("UPDATE t_bd_accountbooks SET fyearprofitacctid = 0 WHERE fid = 310");
        ok(saveFile("gl_transplprogram", "finalprocess-transpl.json", null));
        DynamicObject book = stored("gl_accountbook", 310L);
        assertEquals("504 总部主账簿", book.getLong("yearprofitacct_id") + " " + book.getString("name"));

        assertEquals("SY002：请填写结转科目", refused(saveFile("gl_transplprogram", "finalprocess-transpl-noacct.json", null)));
        // the same check on submit (TransPLProgramPlugin)
        data("finalprocess-transpl-noacct.json");
        assertEquals("SY002：请填写结转科目", refused(run("gl_transplprogram", "submit", 1361L)));
    }

    @Test
    void amortisationSaveChecksTheRatiosAndThePeriodAmount() {
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        DynamicObject detail = stored("gl_voucheramortacheme", AMORT).getDynamicObjectCollection("detailentry").get(0);
        assertEquals("1323 1200", detail.getLong("detailaccount") + " " + num(detail, "detailloctotal"));

        assertEquals("待摊比例和不等于100，请重新设置摊销方案。",
                refused(saveFile("gl_voucheramortacheme", "finalprocess-amort-ratio.json", null)));
        DynamicObject scheme = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        scheme.set("periodamortamount", 90);
        assertEquals("每期摊销金额乘以待摊期间数不等于总待摊净额，请重新设置摊销方案。",
                refused(OperationServiceHelper.executeOperate("save", "gl_voucheramortacheme", new DynamicObject[]{scheme}, null)));
    }

    @Test
    void amortisationEnableAndDisableSetTheStatusFromTheProgress() {
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        ok(run("gl_voucheramortacheme", "enable", AMORT));
        assertEquals("1 1", status());
        ok(run("gl_voucheramortacheme", "genvoucher", AMORT));
        ok(run("gl_voucheramortacheme", "disable", AMORT));
        assertEquals("0 4", status());
        ok(run("gl_voucheramortacheme", "enable", AMORT));
        assertEquals("1 2", status());
    }

    /** "billstatus status" of the amortisation scheme. */
    private static String status() {
        DynamicObject scheme = stored("gl_voucheramortacheme", AMORT);
        return scheme.getString("billstatus") + " " + scheme.getString("status");
    }
}
