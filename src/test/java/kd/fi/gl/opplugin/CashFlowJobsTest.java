/*
 * Tests cash-flow base data: enabling items, saving and deleting account mappings, and saving
 * supplementary-item accounts. Each test acts through helpers inherited from SetupJobTest and then
 * reads stored fields or ids. Batch tests show that a clash is found against stored records and
 * also against earlier bills of the same save.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/** J55 cash-flow item enable, J56-J57 account mapping save and delete, J58 supplementary-item accounts. */
class CashFlowJobsTest extends SetupJobTest {
    @Test
    void enableAllowsTheExchangeRateFlagOnlyUnderTheFlaggedItem() {
        // 611 and 612 are enabled. Item 603 breaks the exchange-rate flag rule, so it is refused
        // and stays disabled with enable 0.
        assertTrue(op("enable", "gl_cashflowitem", 611L, 612L).isSuccess());
        assertEquals("1", stored("gl_cashflowitem", 612L).getString("enable"));

        assertEquals("汇率变动产生的现金流量只有被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选",
                refused(op("enable", "gl_cashflowitem", 603L)));
        assertEquals("0", stored("gl_cashflowitem", 603L).getString("enable"));
    }

    @Test
    void mappingSaveStoresTwoAndRefusesOneWithoutEntries() {
        // Mapping 641's first row holds account 503 after save.
        assertTrue(save("gl_presetcashflowitem", objects("gl_presetcashflowitem", "setup-preset.json")).isSuccess());
        DynamicObject row = stored("gl_presetcashflowitem", 641L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(503L, row.getLong("account_id"));

        // The file with no entries is refused. The ids stay 640, 641 and the already stored 650.
        assertEquals("分录不能为空",
                refused(save("gl_presetcashflowitem", objects("gl_presetcashflowitem", "setup-preset-empty.json"))));
        assertEquals(List.of(640L, 641L, 650L), ids("gl_presetcashflowitem"));
    }

    @Test
    void mappingSaveRefusesAnAccountPresetOnAnotherItemInTheSameDirection() {
        // The file is saved first. A copy under id 643 with group 603 then repeats an account
        // already preset on item 0101 in the same direction.
        DynamicObject mapping = objects("gl_presetcashflowitem", "setup-preset.json")[0];
        save("gl_presetcashflowitem", objects("gl_presetcashflowitem", "setup-preset.json"));
        mapping.set("id", 643L);
        mapping.set("group", 603L);
        assertEquals("第1条科目被现金流量项目0101重复预设。", refused(save("gl_presetcashflowitem", mapping)));
        assertEquals(List.of(640L, 641L, 650L), ids("gl_presetcashflowitem"));
    }

    @Test
    void mappingSaveRefusesAnAccountAnEarlierMappingOfTheBatchPresetsOnAnotherItem() {
        DynamicObject[] mappings = objects("gl_presetcashflowitem", "setup-preset.json");
        // The second mapping of the batch takes account 501 in direction 1, which the first
        // mapping presets on another item. The first is stored and the second refused, so 641 is
        // missing.
        mappings[1].getDynamicObjectCollection("entryentity").get(0).set("account", 501L);
        mappings[1].getDynamicObjectCollection("entryentity").get(0).set("dc", "1");
        assertEquals("第1条科目被现金流量项目0101重复预设。", refused(save("gl_presetcashflowitem", mappings)));
        assertEquals(List.of(640L, 650L), ids("gl_presetcashflowitem"));
    }

    @Test
    void mappingSaveTakesAnAccountThatOnlyAnOrgBelowPresets() {
        DynamicObject mapping = objects("gl_presetcashflowitem", "setup-preset.json")[0];
        // Account 502 in direction -1 is accepted for this org, because only an org below presets
        // it.
        mapping.getDynamicObjectCollection("entryentity").get(0).set("account", 502L);
        mapping.getDynamicObjectCollection("entryentity").get(0).set("dc", "-1");
        assertTrue(save("gl_presetcashflowitem", mapping).isSuccess());
    }

    @Test
    void mappingDeleteTakesTheOrgsOwnAndRefusesAnotherOrgs() {
        save("gl_presetcashflowitem", objects("gl_presetcashflowitem", "setup-preset.json"));
        // With useorg=100, 640 and 641 are deleted. Mapping 650 was created by another org, so it
        // is refused and stays.
        assertTrue(op("delete", "gl_presetcashflowitem", 640L, 641L, "useorg=100").isSuccess());

        assertEquals("当前基础数据的创建组织为子公司，不允许删除", refused(op("delete", "gl_presetcashflowitem", 650L, "useorg=100")));
        assertEquals(List.of(650L), ids("gl_presetcashflowitem"));
    }

    @Test
    void supplementaryAccountsDropRowsWithoutAccountsAndRefuseAnAccountUnderTwoItems() {
        // Rows without accounts are dropped, leaving two rows, the second holding account 502.
        assertTrue(save("gl_accedit", objects("gl_accedit", "setup-accedit.json")).isSuccess());
        DynamicObjectCollection rows = stored("gl_accedit", 660L).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(List.of(502L), refs(rows.get(1), "accounts"));

        assertEquals("科目：主营业务成本不能对应多个补充资料：固定资产折旧，无形资产摊销",
                refused(save("gl_accedit", objects("gl_accedit", "setup-accedit-dup.json"))));
        assertEquals(List.of(660L, 661L), ids("gl_accedit"));
    }

    @Test
    void supplementaryAccountsRefuseEveryEntityOfABatchWithAnAccountUnderTwoItems() {
        // Two copies of the clashing file, the second moved to id 663 and org 101. Both are
        // refused with one message each, and nothing is stored.
        DynamicObject first = objects("gl_accedit", "setup-accedit-dup.json")[0];
        DynamicObject second = objects("gl_accedit", "setup-accedit-dup.json")[0];
        second.set("id", 663L);
        second.set("org", 101L);
        OperationResult r = save("gl_accedit", first, second);
        assertEquals(List.of(), ids("gl_accedit"));
        assertEquals(2, r.getAllErrorOrValidateInfo().size());
    }
}
