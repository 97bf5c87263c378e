/*
 * Tests the save, delete and disable checks of several ledger base-data entities: voucher-type
 * control, risk settings, default assist values, assist relations, indicators, management items
 * and template vouchers. It also tests account import. Each test acts through helpers inherited
 * from SetupJobTest and then compares the stored ids. That checks both the records that were kept
 * and that a refused save stored nothing. Several tests save two bills together to show that each
 * bill of a batch is checked and reported on its own.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Console;

/**
 * J54 voucher-type control, J59 risk settings, J60 default assist values, J61 relations, J62-J63
 * indicator and management item disable, J64 template vouchers, J65 account import.
 */
class BaseDataJobsTest extends SetupJobTest {
    @Test
    void controlSaveRemovesTheSameTypesControlOfEveryDescendantOrg() {
        // Only 404 and 405 are stored after saving the example file's controls.
        assertTrue(save("gl_controlinformation", objects("gl_controlinformation", "setup-control.json")).isSuccess());
        assertEquals(List.of(404L, 405L), ids("gl_controlinformation"));
    }

    @Test
    void controlSaveRemovesTheDescendantControlsOfEveryRecordOfTheBatch() {
        // Control 406 on org 102, with voucher type 221, is stored first. After the file is saved
        // only 404 and 405 remain, so 406 was removed by the save.
        Console.data(JSON.parseObject("{\"gl_controlinformation\": [{\"id\": 406, \"vouchertype\": 221, \"orgid\": 102,"
                + " \"accounttable\": 180}]}"));
        assertTrue(save("gl_controlinformation", objects("gl_controlinformation", "setup-control.json")).isSuccess());
        assertEquals(List.of(404L, 405L), ids("gl_controlinformation"));
    }

    @Test
    void riskSaveTakesTheEditedAccountsFromOtherSettingsAndRefusesOneWithoutAccounts() {
        assertTrue(save("gl_bill_accriskset", objects("gl_bill_accriskset", "setup-risk.json")).isSuccess());
        // Setting 700 ends with account 500 only, and setting 702 has an empty accedit.
        assertEquals(List.of(500L), refs(stored("gl_bill_accriskset", 700L), "accounts"));
        assertEquals("", stored("gl_bill_accriskset", 702L).getString("accedit"));
        assertEquals(List.of(700L, 702L, 703L), ids("gl_bill_accriskset"));

        // The file without accounts is refused, and the stored ids stay 700, 702 and 703.
        assertEquals("请设置科目", refused(save("gl_bill_accriskset", objects("gl_bill_accriskset", "setup-risk-empty.json"))));
        assertEquals(List.of(700L, 702L, 703L), ids("gl_bill_accriskset"));
    }

    @Test
    void defaultValueSaveKeepsUsersOnlyForChosenUsersAndRefusesChosenUsersWithoutUsers() {
        assertTrue(save("gl_assgrpdefval", objects("gl_assgrpdefval", "setup-defval.json")).isSuccess());
        // Setting 680 keeps user 1 and setting 681 keeps none.
        assertEquals(List.of(1L), refs(stored("gl_assgrpdefval", 680L), "muluser"));
        assertEquals(List.of(), refs(stored("gl_assgrpdefval", 681L), "muluser"));

        assertEquals("请设置适用人员", refused(save("gl_assgrpdefval", objects("gl_assgrpdefval", "setup-defval-nouser.json"))));
        assertEquals(List.of(680L, 681L), ids("gl_assgrpdefval"));
    }

    @Test
    void defaultValueSaveChecksEveryBillOfABatchForUsersAndDimensionValues() {
        DynamicObject noUser = objects("gl_assgrpdefval", "setup-defval-nouser.json")[0];
        DynamicObject noValue = objects("gl_assgrpdefval", "setup-defval.json")[0];
        // noUser has no users and noValue loses the dimension value of its first row. Saved
        // together, neither is stored, and the messages come one per bill in batch order.
        noValue.getDynamicObjectCollection("entryentity").get(0).set("basepk", null);
        OperationResult r = save("gl_assgrpdefval", noUser, noValue);
        assertEquals(List.of(), ids("gl_assgrpdefval"));
        assertEquals("请设置适用人员", r.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("请设置第1行的核算维度值", r.getAllErrorOrValidateInfo().get(1).getMessage());
    }

    @Test
    void defaultValueSaveRefusesTheSameAccountTypeAndCurrencyForTheSameUsers() {
        DynamicObject again = objects("gl_assgrpdefval", "setup-defval.json")[0];
        save("gl_assgrpdefval", objects("gl_assgrpdefval", "setup-defval.json"));
        // The file is saved first, then the same content is saved again under id 683. It is
        // refused on its first row, and the ids stay 680 and 681.
        again.set("id", 683L);
        assertEquals("第1行的设置在当前组织、科目表、币别及人员配置下已经存在", refused(save("gl_assgrpdefval", again)));
        assertEquals(List.of(680L, 681L), ids("gl_assgrpdefval"));
    }

    @Test
    void relationDeleteTakesOnlyTheDeletingOrgsOwn() {
        // With deleteOrg=100, 690 and 691 are deleted. Record 692 is refused and stays stored.
        assertTrue(op("delete", "gl_assgrprelation", 690L, 691L, "deleteOrg=100").isSuccess());
        assertEquals("删除失败,非本组织创建的数据", refused(op("delete", "gl_assgrprelation", 692L, "deleteOrg=100")));
        assertEquals(List.of(692L), ids("gl_assgrprelation"));
    }

    @Test
    void indicatorDisableRefusesOneAReportUses() {
        // 710 and 711 are disabled, and 711 reads enable 0. Indicator 712 is used by a report, so
        // it is refused and keeps enable 1.
        assertTrue(op("disable", "gl_analskpi", 710L, 711L).isSuccess());
        assertEquals("0", stored("gl_analskpi", 711L).getString("enable"));

        assertEquals("总部 已存在报表引用该财务指标，不允许禁用。", refused(op("disable", "gl_analskpi", 712L)));
        assertEquals("1", stored("gl_analskpi", 712L).getString("enable"));
    }

    @Test
    void manageItemDisableRefusesOneAnAnalysisReportUses() {
        // 720 and 721 are disabled. Item 722 is used by analysis report AR01, so it is refused and
        // stays enabled.
        assertTrue(op("disable", "gl_manageitem", 720L, 721L).isSuccess());
        assertEquals("0", stored("gl_manageitem", 721L).getString("enable"));

        assertEquals("分析报表AR01已引用该管理项目，不允许禁用。", refused(op("disable", "gl_manageitem", 722L)));
        assertEquals("1", stored("gl_manageitem", 722L).getString("enable"));
    }

    @Test
    void templateVoucherSaveStoresThem() {
        assertTrue(save("gl_templatevoucher", objects("gl_templatevoucher", "setup-template.json")).isSuccess());
        assertEquals("结转成本", stored("gl_templatevoucher", 761L).getString("name"));
    }

    @Test
    void accountImportTakesTheAccountTypeOfTheImportedTable() {
        // Imports the file's rows into bd_accountview and reads account 2241 back. It should carry
        // table 181 and account type 195.
        Console.importRows("bd_accountview", json("setup-import.json"));
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "accounttable, accounttype",
                new QFilter("number", "=", "2241").toArray());
        assertEquals(181L, account.getLong("accounttable"));
        assertEquals(195L, account.getLong("accounttype"));
    }
}
