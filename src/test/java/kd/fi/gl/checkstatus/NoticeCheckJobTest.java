/*
 * Runs the checkstatus operation on gl_acnotice and reads the results back from the store. Notices
 * come either from saving and submitting example vouchers or from NoticeTestBase.notice. Each test
 * asserts the check status of both copies of a notice, which primary keys were reported as
 * successful and, in the first test, the relation row that links the paired vouchers.
 */
package kd.fi.gl.checkstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** J66 reconciliation (checkstatus) of the notices vouchers send, as examples/notice.txt runs it. */
class NoticeCheckJobTest extends NoticeTestBase {

    /**
     * Joins the checkstatus of every notice of the voucher in id order. Two unchecked notices give
     * "00", and a voucher with no notices gives "".
     */
    private static String statusOf(long voucher) {
        StringBuilder s = new StringBuilder();
        QueryServiceHelper.query("gl_acnotice", "checkstatus", new QFilter("voucher", "=", voucher).toArray(), "id")
                .forEach(x -> s.append(x.getString("checkstatus")));
        return s.toString();
    }

    @Test
    void submittedVouchersSendNoticesThatPairByAmount() {
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", objects("gl_voucher", "notice-vouchers.json"), null));
        ok(OperationServiceHelper.executeOperate("submit", "gl_voucher", new Object[] {1601L, 1602L, 1603L, 1604L}, null));
        // Submitting creates the notices but leaves them unchecked.
        assertEquals("00", statusOf(1601L));

        OperationResult r = check();
        assertEquals(4, r.getSuccessPkIds().size());
        assertEquals("11", statusOf(1601L));
        assertEquals("11", statusOf(1602L));
        // 1603 and 1604 still read "00" after the check, so this run leaves their notices
        // unpaired.
        assertEquals("00", statusOf(1603L));
        assertEquals("00", statusOf(1604L));
        // A single relation row records the pair: 1601 under logentry and 1602 under oplogentry.
        DynamicObject[] logs = relations();
        assertEquals(1, logs.length);
        assertEquals(1601L, logs[0].getDynamicObjectCollection("logentry").get(0).getLong("voucherid"));
        assertEquals(1602L, logs[0].getDynamicObjectCollection("oplogentry").get(0).getLong("opvoucherid"));
    }

    @Test
    void aCheckOrgTakesItsOwnCopiesAndChecksEveryCopy() {
        notice(1, 1, HQ, RECEIVABLE, "1000", "1", "2024-01-10");
        notice(2, 2, SUB, PAYABLE, "1000", "-1", "2024-01-12");
        OperationResult r = check("check_org", "101");
        // Going by the id rule in notice(), 12 is entry 1's receiving copy and 21 is entry 2's
        // sending copy, which are the two copies held by SUB (101). Even so, all four copies end
        // "11".
        assertEquals(Set.of(12L, 21L), new TreeSet<>(r.getSuccessPkIds()));
        assertEquals("11", checked(1));
        assertEquals("11", checked(2));
    }

    @Test
    void intelligentRunsKeepUnpairedNoticesForTheNextRunOfTheTask() {
        notice(1, 1, HQ, RECEIVABLE, "1000", "1", "2024-01-10");
        notice(2, 2, SUB, PAYABLE, "1000", "-1", "2024-01-12");
        // The first run sees only entry 1's two copies, so nothing can pair and no id succeeds.
        OperationResult first = OperationServiceHelper.executeOperate("checkstatus", "gl_acnotice", new Object[] {11L, 12L},
                option("gl_intellexecschema", "1", "taskid", "t66"));
        assertEquals(0, first.getSuccessPkIds().size());
        // This run uses the same taskid, so it pairs entry 2 with entry 1. Entry 1 then ends
        // checked even though its ids are not passed in this call.
        ok(OperationServiceHelper.executeOperate("checkstatus", "gl_acnotice", new Object[] {21L, 22L},
                option("gl_intellexecschema", "1", "taskid", "t66")));
        assertEquals("11", checked(1));
        assertEquals("11", checked(2));
    }
}
