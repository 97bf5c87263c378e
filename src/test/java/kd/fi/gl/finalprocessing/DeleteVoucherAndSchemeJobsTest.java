/*
 * Checks two things. First, deletevoucher on the transfer, auto-transfer, exchange-rate adjustment
 * and amortization schemes removes only the vouchers those schemes generated, together with their
 * voucher relations and adjustment logs, and returns the amortization scheme to a fresh state.
 * Second, deleting an auto-transfer scheme that has a linked voucher only warns and still removes
 * the scheme's dependent rows.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Console;

/** J35 delete the vouchers of a scheme and J36 delete a scheme. */
class DeleteVoucherAndSchemeJobsTest extends FinalProcessJobTest {
    @Test
    void deleteVoucherTakesEachSchemesVouchersAndUndoesTheirRecords() {
        // The three audited and posted vouchers must still be present once every scheme's
        // deletevoucher has run.
        ok(run("gl_voucher", "audit", 1340L, 1341L, 1342L));
        ok(run("gl_voucher", "post", 1340L, 1341L, 1342L));
        ok(saveFile("gl_transplprogram", "finalprocess-transpl.json", null));
        ok(run("gl_transplprogram", "genvoucher", TRANSPL));
        ok(saveFile("gl_autotrans", "finalprocess-autotrans.json", null));
        ok(run("gl_autotrans", "genvoucher", AUTOTRANS));
        ok(saveFile("gl_adjustexchangerate", "finalprocess-adjust.json", null));
        // The rate data is loaded after the adjustment scheme is saved and before its genvoucher
        // runs.
        data("finalprocess-rate.json");
        ok(run("gl_adjustexchangerate", "genvoucher", ADJUST));
        ok(saveFile("gl_voucheramortacheme", "finalprocess-amort.json", null));
        ok(run("gl_voucheramortacheme", "genvoucher", AMORT));
        // There is one voucher relation per scheme, and each one must be gone after the deletes.
        assertEquals(4, relations().size());

        ok(run("gl_transplprogram", "deletevoucher", TRANSPL));
        ok(run("gl_autotrans", "deletevoucher", AUTOTRANS));
        ok(run("gl_adjustexchangerate", "deletevoucher", ADJUST));
        ok(run("gl_voucheramortacheme", "deletevoucher", AMORT));
        // Only the three original vouchers are left.
        assertEquals(List.of(1340L, 1341L, 1342L), ids("gl_voucher"));
        assertEquals(List.of(), ids("gl_voucherrelation"));
        assertEquals(List.of(), ids("gl_adjustratelog"));
        DynamicObject scheme = stored("gl_voucheramortacheme", AMORT);
        // The amortization scheme is summarised in one string: no policies, an amortamount of 0, a
        // planperiod of 12, and status "1".
        assertEquals("0 0 12 1", scheme.getDynamicObjectCollection("policies").size() + " " + num(scheme, "amortamount")
                + " " + scheme.getInt("planperiod") + " " + scheme.getString("status"));

        // Running deletevoucher again on a scheme that has no generated vouchers left is refused
        // at fatal level, as the next assertion shows.
        OperationResult again = run("gl_autotrans", "deletevoucher", AUTOTRANS);
        assertEquals("成本半数转管理费用：该方案未生成凭证，不能删除。", refused(again));
        assertEquals(ErrorLevel.FatalError, level(again));
    }

    @Test
    void schemeDeleteWarnsOfAVoucherAndTakesTheAutoTransfersExpressions() {
        // Scheme 1352 is linked to its percent expression by id 1390. The assist group and
        // expression rows are linked by the row key "r1352". Relation 1393, of type "2", points
        // from the scheme to voucher 1340.
        Console.data(JSON.parseObject("{\"gl_autotrans\": [{\"id\": 1352, \"billno\": \"ZZ003\", \"org\": 100, \"bookstype\": 170,"
                + " \"autotransentry\": [{\"autorowid\": \"r1352\", \"percenttype\": \"1\", \"percentexp\": 1390}]}],"
                + " \"gl_autotrans_percent\": [{\"id\": 1390, \"org\": 100}],"
                + " \"gl_finalprocess_assgrp\": [{\"id\": 1391, \"org\": 100, \"assgrprow\": \"r1352\"}],"
                + " \"gl_autotransexpression\": [{\"id\": 1392, \"org\": 100, \"autorowid\": \"r1352\"}],"
                + " \"gl_voucherrelation\": [{\"id\": 1393, \"type\": \"2\", \"srcentity\": 1352, \"targentity\": 1340}]}"));

        OperationResult r = run("gl_autotrans", "delete", 1352L);
        ok(r);
        // The linked voucher raises a warning rather than an error, which is why ok(r) above still
        // passes.
        assertEquals(ErrorLevel.Warning, level(r));
        assertEquals("已生成了凭证", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // Every entity tied to the scheme must now be empty; the entity name is passed as the
        // failure message.
        for (String entity : List.of("gl_autotrans", "gl_autotrans_percent", "gl_finalprocess_assgrp", "gl_autotransexpression")) {
            assertEquals(List.of(), ids(entity), entity);
        }
    }

    /**
     * Reads the level of the first reported info only.
     */
    private static ErrorLevel level(OperationResult r) {
        return ((OperateInfo) r.getAllErrorOrValidateInfo().get(0)).getLevel();
    }

    /**
     * Returns the ids of every stored row in id order, as a list that can be compared with
     * List.of.
     */
    static List<Long> ids(String entity) {
        return QueryServiceHelper.query(entity, "id", null, "id").stream().map(o -> o.getLong("id")).toList();
    }
}
