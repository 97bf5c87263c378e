/*
 * Tests the save checks of the period-end schemes: automatic transfer, exchange-rate adjustment,
 * profit-and-loss transfer and amortisation. It also tests enabling and disabling an amortisation
 * scheme. Each test either saves an example file through saveFile, or builds DynamicObjects from
 * the file with objects and edits fields before saving. This way one file gives both the accepted
 * case and a refused variant. Accepted saves are read back with stored. Refused ones are judged by
 * their first message and, where it matters, by checking that nothing was stored.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
        // Stores percent-formula row 1390 first. The option variable pagecahce-percentdelrow-list
        // then lists 1390, and the save removes that row from storage.
        Console.data(JSON.parseObject("{\"gl_autotrans_percent\": [{\"id\": 1390, \"org\": 100}]}"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("pagecahce-percentdelrow-list", "[1390]");
        ok(saveFile("gl_autotrans", "finalprocess-autotrans.json", option));
        assertEquals(2, stored("gl_autotrans", AUTOTRANS).getDynamicObjectCollection("autotransentry").size());
        assertNull(stored("gl_autotrans_percent", 1390L));

        // The one-entry file is refused and its scheme 1351 is not stored, so the refusal leaves
        // nothing written.
        assertEquals("分录必须要两条。", refused(saveFile("gl_autotrans", "finalprocess-autotrans-oneentry.json", null)));
        assertNull(stored("gl_autotrans", 1351L));
    }

    @Test
    void adjustmentSaveNeedsACurrencyToAdjust() {
        ok(saveFile("gl_adjustexchangerate", "finalprocess-adjust.json", null));
        // The stored scheme keeps the file's first local-currency entry, currency 1310.
        assertEquals(1310L, stored("gl_adjustexchangerate", ADJUST).getDynamicObjectCollection("locentry").get(0).getLong("loccurrency_id"));
        assertEquals("没有调汇币别，方案保存失败", refused(saveFile("gl_adjustexchangerate", "finalprocess-adjust-nocurrency.json", null)));
    }

    @Test
    void adjustmentSchemesSavedTogetherClashOnlyInOneOrgOverSharedCurrenciesAndAccounts() {
        // 1371 and 1372: org 101, all currencies, 6603; 1373 and 1374: orgs 100 and 101, USD, 1221
        DynamicObject[] schemes = new DynamicObject[4];
        // Four copies are built with ids and numbers 1371-1374, and all get setaccountgroup 2.
        // Index 2 gets org 100 and the others org 101. Indexes 0 and 1 take account 1321, get
        // setcuruencygroup 1 and lose their currency rows. Indexes 2 and 3 take account 1320 and
        // keep the file's currency rows.
        for (int i = 0; i < 4; i++) {
            // Each pass reads the file again rather than reusing one object, so the four edits
            // stay apart.
            schemes[i] = objects("gl_adjustexchangerate", "finalprocess-adjust.json")[0];
            schemes[i].set("id", 1371L + i);
            schemes[i].set("billno", "TH" + (1371 + i));
            schemes[i].set("org", i == 2 ? 100L : 101L);
            schemes[i].set("setaccountgroup", "2");
            schemes[i].getDynamicObjectCollection("accountentry").addNew().set("accountid", i < 2 ? 1321L : 1320L);
            if (i < 2) {
                schemes[i].set("setcuruencygroup", "1");
                schemes[i].getDynamicObjectCollection("locentry").clear();
            }
        }
        // The first pair shares org, currencies and account, so saving them together is refused
        // and the message names both numbers.
        assertEquals("调汇方案 \"TH1371\" 的调汇科目、维度和币别组合与方案\"TH1372\"重复。", refused(OperationServiceHelper
                .executeOperate("save", "gl_adjustexchangerate", new DynamicObject[]{schemes[0], schemes[1]}, null)));
        // The second pair shares currency and account but sits in orgs 100 and 101, so both are
        // stored.
        ok(OperationServiceHelper.executeOperate("save", "gl_adjustexchangerate", new DynamicObject[]{schemes[2], schemes[3]}, null));
        assertNotNull(stored("gl_adjustexchangerate", 1374L));
    }

    @Test
    void profitAndLossSaveGivesABookWithoutOneItsYearProfitAccount() {
        // Zeroes book 310's year-profit account so the save has to supply one. Afterwards the book
        // reads account 504.
        Database.execute("UPDATE t_bd_accountbooks SET fyearprofitacctid = 0 WHERE fid = 310");
        ok(saveFile("gl_transplprogram", "finalprocess-transpl.json", null));
        DynamicObject book = stored("gl_accountbook", 310L);
        assertEquals("504 总部主账簿", book.getLong("yearprofitacct_id") + " " + book.getString("name"));

        // The file without a transfer account is refused with the same message that submit gives
        // below.
        assertEquals("SY002：请填写结转科目", refused(saveFile("gl_transplprogram", "finalprocess-transpl-noacct.json", null)));
        // the same check on submit (TransPLProgramPlugin)
        data("finalprocess-transpl-noacct.json");
        // The refused save stored nothing, so the scheme is loaded with data before submit of 1361
        // is tried.
        assertEquals("SY002：请填写结转科目", refused(run("gl_transplprogram", "submit", 1361L)));
    }

    @Test
    void amortisationSaveChecksTheRatiosAndThePeriodAmount() {
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        DynamicObject detail = stored("gl_voucheramortacheme", AMORT).getDynamicObjectCollection("detailentry").get(0);
        // The detail row of the saved scheme carries account 1323 and a local total of 1200.
        assertEquals("1323 1200", detail.getLong("detailaccount") + " " + num(detail, "detailloctotal"));

        assertEquals("待摊比例和不等于100，请重新设置摊销方案。",
                refused(saveFile("gl_voucheramortacheme", "finalprocess-amort-ratio.json", null)));
        DynamicObject scheme = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        // Only the period amount changes, to 90. The ratios still add up, so the refusal comes
        // from the period amount times the number of periods no longer matching the total.
        scheme.set("periodamortamount", 90);
        assertEquals("每期摊销金额乘以待摊期间数不等于总待摊净额，请重新设置摊销方案。",
                refused(OperationServiceHelper.executeOperate("save", "gl_voucheramortacheme", new DynamicObject[]{scheme}, null)));
    }

    @Test
    void amortisationSaveRebuildsTheDetailsOfANewSchemeAfterAnOldOne() {
        DynamicObject old = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        // The first scheme of the batch has an empty target row id, and the second has t1381a. The
        // second scheme's details must still come out as account 1323 with total 1200.
        old.getDynamicObjectCollection("targetaccounts").get(0).set("targetrowid", "");
        DynamicObject scheme = objects("gl_voucheramortacheme", "finalprocess-amort.json")[0];
        scheme.set("id", AMORT + 1);
        scheme.set("number", "TX002");
        scheme.getDynamicObjectCollection("targetaccounts").get(0).set("targetrowid", "t1381a");
        ok(OperationServiceHelper.executeOperate("save", "gl_voucheramortacheme", new DynamicObject[]{old, scheme}, null));
        DynamicObject detail = stored("gl_voucheramortacheme", AMORT + 1).getDynamicObjectCollection("detailentry").get(0);
        assertEquals("1323 1200", detail.getLong("detailaccount") + " " + num(detail, "detailloctotal"));
    }

    @Test
    void amortisationEnableAndDisableSetTheStatusFromTheProgress() {
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        // Enable gives 1 1. Disabling after a genvoucher run gives 0 4, and enabling again gives 1
        // 2. So the status after re-enabling depends on the vouchers already generated.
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
