/*
 * Tests the delete checks of account books and the save checks of write-off schemes. Book deletes
 * are judged by the ids left in gl_accountbook and gl_openedperiod. Scheme saves are judged by
 * status, refusal message and stored ids. Several tests save two schemes in one batch to show that
 * a refused first scheme does not stop the check of the second.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Console;

/** J43 account book delete and J49 write-off scheme save. */
class BookAndSchemeJobsTest extends SetupJobTest {
    @Test
    void bookDeleteTakesTheOpenedPeriodsAndRefusesABookWithOpeningBalances() {
        // Deleting 312 and 313 also removes their opened periods, leaving only 320. Book 310 is
        // refused, and both id lists stay as they were.
        assertTrue(op("delete", "gl_accountbook", 312L, 313L).isSuccess());
        assertEquals(List.of(310L, 311L), ids("gl_accountbook"));
        assertEquals(List.of(320L), ids("gl_openedperiod"));

        assertEquals("存在科目余额初始化数据 或 结束了科目余额初始化，不能删除账簿。", refused(op("delete", "gl_accountbook", 310L)));
        assertEquals(List.of(310L, 311L), ids("gl_accountbook"));
        assertEquals(List.of(320L), ids("gl_openedperiod"));
    }

    @Test
    void bookDeleteRefusesABookThatASchemeUses() {
        // An automatic transfer scheme for org 101 and book type 170 is stored. The delete of book
        // 311 is then refused, and all four books stay.
        Console.data(JSON.parseObject("{\"gl_autotrans\": [{\"id\": 1, \"org\": 101, \"bookstype\": 170}]}"));
        assertEquals("编码为 SUB 的组织在编码为 01 的账簿类型下存在自动转账方案，请删除已存在的方案后删除账簿。\n",
                refused(op("delete", "gl_accountbook", 311L)));
        assertEquals(List.of(310L, 311L, 312L, 313L), ids("gl_accountbook"));
    }

    @Test
    void schemeSaveApprovesTwoAndRefusesANumberTwice() {
        // Both schemes of the file are stored, and 741 reads status C.
        assertTrue(save("gl_reciprocal_scheme", objects("gl_reciprocal_scheme", "setup-scheme.json")).isSuccess());
        assertEquals("C", stored("gl_reciprocal_scheme", 741L).getString("status"));

        assertEquals("编号为RS01的核销方案已在总部组织中存在。",
                refused(save("gl_reciprocal_scheme", objects("gl_reciprocal_scheme", "setup-scheme-dup.json"))));
        assertEquals(List.of(740L, 741L), ids("gl_reciprocal_scheme"));
    }

    @Test
    void schemeSaveChecksTheNumberOfASchemeAfterOneWithoutWriteOffOrder() {
        save("gl_reciprocal_scheme", objects("gl_reciprocal_scheme", "setup-scheme.json"));
        // noOrder becomes RS03 with an empty verifiorder and is saved ahead of a scheme numbered
        // RS01. The RS01 clash is still reported, and 742 is not stored.
        DynamicObject noOrder = objects("gl_reciprocal_scheme", "setup-scheme-dup.json")[0];
        noOrder.set("id", 743L);
        noOrder.set("number", "RS03");
        noOrder.set("verifiorder", "");
        OperationResult r = save("gl_reciprocal_scheme", noOrder, objects("gl_reciprocal_scheme", "setup-scheme-dup.json")[0]);
        assertEquals("编号为RS01的核销方案已在总部组织中存在。", refused(r));
        assertFalse(ids("gl_reciprocal_scheme").contains(742L));
    }

    @Test
    void schemeSaveTakesANumberThatOnlyAnUnrelatedOrgHolds() {
        // Org 103 is stored with no link to the other orgs. A scheme numbered RS01 under useorg
        // 103 is then saved even though org 100 already holds RS01.
        Console.data(JSON.parseObject("{\"bos_org\": [{\"id\": 103, \"number\": \"BETA\", \"name\": \"外部公司\"}]}"));
        save("gl_reciprocal_scheme", objects("gl_reciprocal_scheme", "setup-scheme.json"));
        DynamicObject scheme = objects("gl_reciprocal_scheme", "setup-scheme-dup.json")[0];
        scheme.set("useorg", 103L);
        assertTrue(save("gl_reciprocal_scheme", scheme).isSuccess());
    }

    @Test
    void schemeSaveRefusesAnAccountAnotherSchemeHolds() {
        // A copy of the file's first scheme under id 743 and number RS03. It has no number clash,
        // so only the account clash can refuse it.
        DynamicObject scheme = objects("gl_reciprocal_scheme", "setup-scheme.json")[0];
        save("gl_reciprocal_scheme", objects("gl_reciprocal_scheme", "setup-scheme.json"));
        scheme.set("id", 743L);
        scheme.set("number", "RS03");
        assertEquals("应收账款科目已经存在应收核销方案中，不能保存。", refused(save("gl_reciprocal_scheme", scheme)));
        assertEquals(List.of(740L, 741L), ids("gl_reciprocal_scheme"));

        // after a refused number the next scheme of the batch is still checked
        OperationResult r = save("gl_reciprocal_scheme", objects("gl_reciprocal_scheme", "setup-scheme-dup.json")[0], scheme);
        // The second message belongs to the second scheme, which shows its check still ran after
        // the first scheme's refusal.
        assertEquals("应收账款科目已经存在应收核销方案中，不能保存。", r.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals(List.of(740L, 741L), ids("gl_reciprocal_scheme"));
    }
}
