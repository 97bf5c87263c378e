/*
 * Shared base for the period-end job tests. Before each test it loads the base and period-end
 * example data, sets a context, and ends the initialisation of book 310. It then saves the
 * vouchers 1340-1342 and submits them, checking each step with ok. Subclasses drive operations
 * through run or saveFile and judge the outcome with ok or refused. They read the results back
 * from storage with stored, num, entries and relations.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.JobTestBase;

/**
 * The period-end jobs as examples/finalprocess.txt runs them: book HQ-01 has ended initialisation and
 * the vouchers of 2024-01 (sale 1340, cost 1341, USD service 1342) are submitted before each test.
 */
abstract class FinalProcessJobTest extends JobTestBase {
    /**
     * Ids of the schemes held by the example files, one per scheme kind. Subclasses use them to
     * load back what a save stored.
     */
    static final long AUTOTRANS = 1350L, TRANSPL = 1360L, ADJUST = 1370L, AMORT = 1380L;

    @BeforeEach
    void submitThePeriodsVouchers() {
        data("base.json");
        data("finalprocess.json");
        context(1L, 100L);
        // Each setup step goes through ok, so a failing step stops the test during setup and
        // reports the operation's own message.
        ok(run("gl_accountbook", "closeinit", 310L));
        // The vouchers are saved from the example file before submit names them by id, so submit
        // works on stored records.
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", objects("gl_voucher", "finalprocess-vouchers.json"), null));
        ok(run("gl_voucher", "submit", 1340L, 1341L, 1342L));
    }

    /**
     * Always passes a fresh OperateOption. The ids are varargs, so several records share one call
     * and one OperationResult.
     */
    static OperationResult run(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    /** Saves the schemes of an example file. */
    static OperationResult saveFile(String entity, String file, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects(entity, file), option);
    }

    static void ok(OperationResult r) {
        // The message supplier runs only on failure. It joins the summary message with every error
        // or validation entry.
        assertTrue(r.isSuccess(), () -> r.getMessage() + " " + r.getAllErrorOrValidateInfo());
    }

    static String refused(OperationResult r) {
        assertFalse(r.isSuccess());
        // Only the first error or validation message is returned. Tests that need the message of a
        // later bill in a batch read the list themselves.
        return r.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A stored amount as plainly written (100, 0.5). */
    static String num(DynamicObject o, String key) {
        // stripTrailingZeros turns 100.00 into 1E+2 and 0.50 into 0.5. toPlainString then writes
        // these as 100 and 0.5, so assertions compare plain text.
        return o.getBigDecimal(key).stripTrailingZeros().toPlainString();
    }

    /** "account debit/credit" (local) of each entry of the stored vouchers of a source type. */
    static List<String> entries(String sourceType) {
        List<String> rows = new ArrayList<>();
        // The query returns only ids. Each voucher is then reloaded in full to reach its entries
        // collection, so rows come in query order and then entry order.
        for (DynamicObject v : QueryServiceHelper.query("gl_voucher", "id", new QFilter[]{new QFilter("sourcetype", "=", sourceType)})) {
            for (DynamicObject e : stored("gl_voucher", v.getLong("id")).getDynamicObjectCollection("entries")) {
                rows.add(e.getLong("account_id") + " " + num(e, "debitlocal") + "/" + num(e, "creditlocal"));
            }
        }
        return rows;
    }

    /** "type scheme" of each gl_voucherrelation row whose voucher is stored. */
    static List<String> relations() {
        List<String> rows = new ArrayList<>();
        // Every relation row is read. A row is kept only if the voucher in its targentity is
        // stored, and the target id is left out of the text.
        for (DynamicObject r : QueryServiceHelper.query("gl_voucherrelation", "type,srcentity,targentity", null)) {
            if (QueryServiceHelper.exists("gl_voucher", new QFilter[]{new QFilter("id", "=", r.getLong("targentity"))})) {
                rows.add(r.getString("type") + " " + r.getLong("srcentity"));
            }
        }
        return rows;
    }
}
