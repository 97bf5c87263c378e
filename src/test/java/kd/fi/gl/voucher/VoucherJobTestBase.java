/*
 * Shared base for the gl_voucher job tests. Before each test it loads the base and voucher
 * fixtures and sets the context to user 1 and org 100. Its static shortcuts run a gl_voucher
 * operation by ids or from a fixture file, assert success or refusal, and reload a voucher. ok
 * prints the message and every error info on failure, and refused returns the first error message
 * so tests can compare it directly.
 */
package kd.fi.gl.voucher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.JobTestBase;

/** gl_voucher jobs on book HQ-01 (org 100, user 1) with the base data and the data of examples/voucher.txt. */
abstract class VoucherJobTestBase extends JobTestBase {
    @BeforeEach
    void voucherData() {
        data("base.json");
        data("voucher.json");
        context(1L, 100L);
    }

    static OperationResult op(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "gl_voucher", ids, null);
    }

    /** Runs the operation with option variables given as name, value pairs after the ids. */
    static OperationResult op(String opKey, Object[] ids, String... vars) {
        OperateOption option = OperateOption.create();
        // vars must hold an even count: ("Option_DestBookId", "312") sets one variable, while an
        // odd count makes vars[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return OperationServiceHelper.executeOperate(opKey, "gl_voucher", ids, option);
    }

    static OperationResult save(String file) {
        return OperationServiceHelper.executeOperate("save", "gl_voucher", objects("gl_voucher", file), null);
    }

    static void ok(OperationResult r) {
        // The supplier builds the failure text only when the assertion fails.
        assertTrue(r.isSuccess(), () -> r.getMessage() + " " + r.getAllErrorOrValidateInfo());
    }

    static String refused(OperationResult r) {
        assertFalse(r.isSuccess());
        return r.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    static DynamicObject voucher(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "gl_voucher");
    }
}
