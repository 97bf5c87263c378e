/*
 * Runs save and delete on opening balances (gl_initbalance) and save on opening cash flows
 * (gl_initcashflow), on top of base.json, setup.json and setup-init.json. The stored rows are read
 * back as short strings so whole tables can be compared. Saves go through SetupJobTest.save, or
 * through saveCovering when a row with an existing key should replace the stored one rather than
 * be refused. Deleted or re-keyed balances are expected to remain as isdeleted rows, which
 * balances() prints as markers.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubs.host.Console;

/** J44 opening balance save, J45 opening balance delete and J46 opening cash-flow save. */
class OpeningBalanceJobsTest extends SetupJobTest {
    @BeforeEach
    void loadInit() {
        data("setup-init.json");
    }

    private static OperationResult saveCovering(DynamicObject... balances) {
        OperateOption option = OperateOption.create();
        // The cover variable makes save replace a stored row of the same key. A plain save refuses
        // such a row as already existing, as the second test shows.
        option.setVariableValue("cover", "true");
        return OperationServiceHelper.executeOperate("save", "gl_initbalance", balances, option);
    }

    /** The stored opening balances as "id org account debit", a deletion marker with id x. */
    private static List<String> balances() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_initbalance", "id,isdeleted,org,account,begindebitlocal", null, "id")) {
            // A deleted row prints x in place of its id, so markers compare equal whatever id they
            // were given. intValue drops any fraction of the amount.
            rows.add((row.getBoolean("isdeleted") ? "x" : row.getString("id")) + " " + row.getLong("org") + " "
                    + row.getLong("account") + " " + row.getBigDecimal("begindebitlocal").intValue());
        }
        return rows;
    }

    /** The stored opening cash flows as "id org item currency amount". */
    private static List<String> cashFlows() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_initcashflow", "id,org,cfitem,currency,yearamount", null, "id")) {
            rows.add(row.getLong("id") + " " + row.getLong("org") + " " + row.getLong("cfitem") + " "
                    + row.getLong("currency") + " " + row.getBigDecimal("yearamount").intValue());
        }
        return rows;
    }

    @Test
    void balanceSaveReplacesTheRowOfTheSameKeyAndRefusesOneWithoutAccount() {
        assertTrue(saveCovering(objects("gl_initbalance", "setup-initbal.json")).isSuccess());
        // The loaded row 330 (org 100, account 501, 1000) no longer appears, and 331 now holds
        // that key with 1200. Row 334 stays, and 332 is stored with account table 180.
        assertEquals(List.of("331 100 501 1200", "332 101 500 5000", "333 101 501 2000", "334 102 501 800"), balances());
        assertEquals(180L, stored("gl_initbalance", 332L).getLong("accounttable_id"));

        // The row without an account is refused by save. Importing the same file through
        // Console.importRows must also add nothing, leaving the four rows.
        assertEquals("科目不能为空", refused(save("gl_initbalance", objects("gl_initbalance", "setup-initbal-noacct.json"))));
        Console.importRows("gl_initbalance", json("setup-initbal-noacct.json"));
        assertEquals(4, balances().size());
    }

    @Test
    void balanceSaveChecksStoredKeysPeriodOneAndRequiredDimensions() {
        DynamicObject same = objects("gl_initbalance", "setup-initbal.json")[0];
        // Saving a loaded example row again without cover collides with the key it already has in
        // the table.
        assertEquals("此数据在列表已存在", refused(save("gl_initbalance", same)));

        DynamicObject ytd = objects("gl_initbalance", "setup-initbal.json")[1];
        // Moved to org 100, whose book is in its first period, the row is refused for carrying
        // year-to-date amounts.
        ytd.set("org", 100L);
        assertEquals("当前期间为一期，不允许录入本年累计。", refused(save("gl_initbalance", ytd)));

        // Making account 500 an assist account whose customer dimension (f000001) is required
        // makes the same example row fail, since it does not fill that dimension.
        Console.data(JSON.parseObject("{\"bd_asstacttype\": [{\"id\": 670, \"number\": \"KH\", \"name\": \"客户\", \"flexfield\": \"f000001\"}],"
                + " \"bd_accountview\": [{\"id\": 500, \"masterid\": 500, \"number\": \"1002\", \"isleaf\": true, \"accounttable\": 180,"
                + " \"accounttype\": 190, \"isassist\": true, \"checkitementry\": [{\"asstactitem\": 670, \"isrequire\": true}]}]}"));
        assertEquals("核算维度：客户为必录项。", refused(save("gl_initbalance", objects("gl_initbalance", "setup-initbal.json")[1])));
        // None of the refused saves stored anything, so only the loaded rows 330 and 334 remain.
        assertEquals(List.of("330 100 501 1000", "334 102 501 800"), balances());
    }

    @Test
    void balanceEditThatChangesTheKeyLeavesAMarkerForTheOldKey() {
        // Console.objects builds row 330 with account 500. Saving it moves 330 to a new key and
        // leaves a zero-debit marker for the old org 100, account 501 key.
        DynamicObject balance = Console.objects("gl_initbalance", JSON.parseArray("[{\"id\": 330, \"account\": 500}]")).get(0);
        assertTrue(save("gl_initbalance", balance).isSuccess());
        assertEquals(List.of("330 100 500 1000", "334 102 501 800", "x 100 501 0"), balances());
    }

    @Test
    void balanceDeleteLeavesMarkersAndIsRefusedOnceInitEnded() {
        saveCovering(objects("gl_initbalance", "setup-initbal.json"));
        // Deleting 332 and 333 drops them from the list and leaves one marker for each of their
        // keys. Deleting 334 is refused because its book has ended init, and the row count stays
        // at 4.
        assertTrue(op("delete", "gl_initbalance", 332L, 333L).isSuccess());
        assertEquals(List.of("331 100 501 1200", "334 102 501 800", "x 101 500 0", "x 101 501 0"), balances());

        assertEquals("已结束初始化，不允许删除", refused(op("delete", "gl_initbalance", 334L)));
        assertEquals(4, balances().size());
    }

    @Test
    void cashFlowSaveReplacesTheRowOfTheSameKeyAndRefusesAParentItem() {
        assertTrue(save("gl_initcashflow", objects("gl_initcashflow", "setup-initcf.json")).isSuccess());
        // Both example rows are stored under org 101, as 853 with item 601 and 854 with item 602.
        assertEquals(List.of("853 101 601 150 3000", "854 101 602 150 1200"), cashFlows());

        assertEquals("只支持导入明细现金流量项目",
                refused(save("gl_initcashflow", objects("gl_initcashflow", "setup-initcf-parent.json"))));
        assertEquals(2, cashFlows().size());
    }

    @Test
    void cashFlowSaveRefusesARowWithoutItemAndTakesTheOthers() {
        DynamicObject[] rows = objects("gl_initcashflow", "setup-initcf.json");
        // Clearing the item of the second row fails that row only. The first row is still saved,
        // so refusals apply row by row.
        rows[1].set("cfitem", null);
        assertEquals("无法获得对应现金流量项目", refused(save("gl_initcashflow", rows)));
        assertEquals(List.of("853 101 601 150 3000"), cashFlows());
    }

    @Test
    void cashFlowSaveKeepsTheLastOfEqualRowsAndRefusesABookInPeriodOne() {
        DynamicObject[] rows = objects("gl_initcashflow", "setup-initcf.json");
        // Both rows now share org, item and currency and have id 0, which makes them equal new
        // rows.
        rows[1].set("cfitem", 601L);
        for (DynamicObject row : rows) {
            row.set("id", 0L);
        }
        OperationResult result = save("gl_initcashflow", rows);
        assertEquals("导入的数据中存在相同的数据", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The save reports the duplicate as its first message yet stores one row, the later one
        // with its pk and 1200.
        assertEquals(List.of(rows[1].getPkValue() + " 101 601 150 1200"), cashFlows());

        DynamicObject hq = objects("gl_initcashflow", "setup-initcf.json")[0];
        // Org 100's book is in period 1, so no opening cash flow can be brought in for it.
        hq.set("org", 100L);
        assertEquals("当前期间为1期，不能引入初始化余额", refused(save("gl_initcashflow", hq)));
    }
}
