/*
 * Exercises the save, disable and delete operations of gl_vouchertype and checks both the
 * OperationResult and the stored rows, so a refused operation is shown to leave the data
 * unchanged. Before each test the voucher type fixture is loaded and the types of the new-types
 * file are saved through the real save operation. The first test counts two stored types after
 * that setup. Each test then runs one operation through OperationServiceHelper and reads the rows
 * back with QueryServiceHelper or BusinessDataServiceHelper.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.JobTestBase;

/** J51-J53: voucher type save, delete and disable. */
class VoucherTypeJobsTest extends JobTestBase {
    @BeforeEach
    void saveTypes() {
        data("vouchertype.json");
        OperationResult r = OperationServiceHelper.executeOperate("save", "gl_vouchertype",
                objects("gl_vouchertype", "vouchertypes-new.json"), null);
        // Failing here prints the whole result, so a broken fixture shows up before any test body
        // runs.
        assertTrue(r.isSuccess(), r.toString());
    }

    @Test
    void saveRefusesANumberInUseAfterTrimming() {
        // Counting before and after the refused save proves it added no row.
        assertEquals(2, QueryServiceHelper.query("gl_vouchertype", "id", null).size());
        OperationResult r = OperationServiceHelper.executeOperate("save", "gl_vouchertype",
                objects("gl_vouchertype", "vouchertype-dup.json"), null);
        assertFalse(r.isSuccess());
        assertEquals("编码已存在", r.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(2, QueryServiceHelper.query("gl_vouchertype", "id", null).size());
    }

    @Test
    void saveKeepsTheTrimmedNumber() {
        DynamicObject type = objects("gl_vouchertype", "vouchertype-dup.json")[0];
        // The spaces around the number are kept on purpose; the lookup of plain "FK" below shows
        // that save stores the trimmed value.
        type.set("number", " FK ");
        assertTrue(OperationServiceHelper.executeOperate("save", "gl_vouchertype", new DynamicObject[] {type}, null)
                .isSuccess());
        assertTrue(QueryServiceHelper.exists("gl_vouchertype", new QFilter("number", "=", "FK").toArray()));
    }

    @Test
    void disableRefusesABooksDefaultType() {
        // Disabling 202 succeeds and stores enable as "0", while the same operation on 201 is
        // refused with the message naming the referencing book's org, and 201 stays "1".
        OperationResult free = OperationServiceHelper.executeOperate("disable", "gl_vouchertype", new Object[] {202L}, null);
        assertTrue(free.isSuccess());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(202L, "gl_vouchertype").getString("enable"));

        OperationResult used = OperationServiceHelper.executeOperate("disable", "gl_vouchertype", new Object[] {201L}, null);
        assertFalse(used.isSuccess());
        assertEquals("被 总部 的账簿引用，不可以禁用", used.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(201L, "gl_vouchertype").getString("enable"));
    }

    @Test
    void deleteTakesTheControlInformationWithIt() {
        OperationResult r = OperationServiceHelper.executeOperate("delete", "gl_vouchertype", new Object[] {202L}, null);
        assertTrue(r.isSuccess());
        assertFalse(QueryServiceHelper.exists("gl_vouchertype", new QFilter("id", "=", 202L).toArray()));
        // Only the deleted type's control-information rows go; those of 201 remain, so the cascade
        // is limited to the deleted id.
        assertFalse(QueryServiceHelper.exists("gl_controlinformation", new QFilter("vouchertype", "=", 202L).toArray()));
        assertTrue(QueryServiceHelper.exists("gl_controlinformation", new QFilter("vouchertype", "=", 201L).toArray()));
    }
}
