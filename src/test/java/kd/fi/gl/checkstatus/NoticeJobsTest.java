/*
 * Tests for reconciling notices and for the cancelcheck, delete, checkout and cancelcheckout
 * operations. Each test creates notices through the base-class helpers and runs a check, sometimes
 * with a check type or org option. It then reads each notice's two-character check state through
 * checked(n) and counts the relation logs. Rows the check reads, such as reverse relations or
 * tracker links, are saved before the check that should see them.
 */
package kd.fi.gl.checkstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J67-J69 on reconciled notices, and the pairing rules of the check logic units. */
class NoticeJobsTest extends NoticeTestBase {

    /**
     * Shared setup for three tests: two 1000 notices with opposite signs ("1" and "-1") that a
     * default check pairs. The assertion guards the precondition, so a later failure points at the
     * operation under test and not at the pairing.
     */
    private static void pairOfOneThousand() {
        notice(1, 1, HQ, RECEIVABLE, "1000", "1", "2024-01-10");
        notice(2, 2, SUB, PAYABLE, "1000", "-1", "2024-01-12");
        check();
        assertEquals("11", checked(1));
    }

    @Test
    void cancelCheckUnchecksTheWholeGroupAndSkipsUncheckedNotices() {
        pairOfOneThousand();
        // Cancelling by id 11 returns exactly that id as a success, yet both notices go back to
        // "00", so the whole checked group is undone.
        assertEquals(List.of(11L), ok(op("cancelcheck", 11L)).getSuccessPkIds());
        assertEquals("00", checked(1));
        assertEquals("00", checked(2));
        // Cancelling also resets peerdesc to a single space and removes every relation log.
        assertEquals(" ", QueryServiceHelper.queryOne("gl_acnotice", "peerdesc", null).getString("peerdesc"));
        assertEquals(0, relations().length);
        // Nothing is checked any more, so a second cancel by id 21 succeeds for no id.
        assertTrue(ok(op("cancelcheck", 21L)).getSuccessPkIds().isEmpty());
    }

    @Test
    void deletingACheckedNoticeUndoesItsReconciliationFirst() {
        pairOfOneThousand();
        // Deleting a checked notice first reverses its reconciliation: the partner is back to "00"
        // and no relation remains.
        ok(op("delete", 11L));
        // The deleted side reads "0", not "00", so assert it as a single character.
        assertEquals("0", checked(1));
        assertEquals("00", checked(2));
        assertEquals(0, relations().length);
    }

    @Test
    void checkOutIsSetOnceAndCleared() {
        pairOfOneThousand();
        // A checkout succeeds once; a repeat on an already checked-out notice returns no success
        // ids.
        assertEquals(List.of(21L), ok(op("checkout", 21L)).getSuccessPkIds());
        assertTrue(ok(op("checkout", 21L)).getSuccessPkIds().isEmpty());
        assertEquals("1", QueryServiceHelper.queryOne("gl_acnotice", "checkout", new QFilter("id", "=", 21L).toArray()).getString("checkout"));
        ok(op("cancelcheckout", 21L));
        // After cancelcheckout, no notice has checkout "1".
        assertEquals(0, QueryServiceHelper.query("gl_acnotice", "id", new QFilter("checkout", "=", "1").toArray()).size());
    }

    @Test
    void manyToOnePairsOnlyInManualChecks() {
        // The 600 and 400 together equal the opposite 1000. The default check leaves the 1000
        // unchecked, so many-to-one pairing needs checktype_manual.
        notice(1, 1, HQ, RECEIVABLE, "600", "1", "2024-01-10");
        notice(2, 2, HQ, RECEIVABLE, "400", "1", "2024-01-11");
        notice(3, 3, SUB, PAYABLE, "1000", "-1", "2024-01-12");
        check();
        assertEquals("00", checked(3));
        check("checktype", "checktype_manual");
        assertEquals("11", checked(1));
        assertEquals("11", checked(2));
        assertEquals("11", checked(3));
        // The one manual pairing writes one relation log with two logentry rows and one oplogentry
        // row.
        DynamicObject[] logs = relations();
        assertEquals(1, logs.length);
        assertEquals(2, logs[0].getDynamicObjectCollection("logentry").size());
        assertEquals(1, logs[0].getDynamicObjectCollection("oplogentry").size());
    }

    @Test
    void aVoucherOffsetsItsOwnOppositeEntry() {
        // Notices 2 and 3 share the second argument 1 and carry opposite signs, so they pair with
        // each other. Notice 1, with a different second argument, stays "00".
        notice(1, 2, HQ, RECEIVABLE, "1000", "-1", "2024-01-09");
        notice(2, 1, HQ, RECEIVABLE, "1000", "1", "2024-01-10");
        notice(3, 1, HQ, RECEIVABLE, "1000", "-1", "2024-01-10");
        check();
        assertEquals("00", checked(1));
        assertEquals("11", checked(2));
        assertEquals("11", checked(3));
    }

    @Test
    void aReversalOffsetsItsSourceOnlyThroughAnEffectiveRelation() {
        notice(1, 1, HQ, RECEIVABLE, "1000", "1", "2024-01-10");
        notice(2, 2, HQ, RECEIVABLE, "-1000", "1", "2024-01-20");
        // With no reverse relation saved, the semi-auto check does not pair the 1000 and the
        // -1000.
        check("checktype", "checktype_semi_auto");
        assertEquals("00", checked(1));
        // An effective gl_reverserelation from 1 to 2 must be saved before the next check; after
        // that the same semi-auto check pairs both notices.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("gl_reverserelation");
        relation.set("srcentity", 1L);
        relation.set("targentity", 2L);
        relation.set("iseffective", true);
        SaveServiceHelper.save(new DynamicObject[] {relation});
        check("checktype", "checktype_semi_auto");
        assertEquals("11", checked(1));
        assertEquals("11", checked(2));
    }

    @Test
    void aVoucherPairsWithTheNoticesTrackedAgainstItOnce() {
        notice(1, 1, HQ, RECEIVABLE, "600", "1", "2024-01-10");
        notice(2, 1, HQ, RECEIVABLE, "400", "1", "2024-01-10");
        notice(3, 2, SUB, PAYABLE, "1000", "-1", "2024-01-12");
        // voucher 1 was built from SUB's notice, and its own first notice is tracked as well
        DynamicObject[] tracks = new DynamicObject[2];
        // Source ids 32 and 11 are tracked against voucher 1, under bill type gl_acnotice.
        long[] sources = {32L, 11L};
        for (int i = 0; i < 2; i++) {
            tracks[i] = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
            tracks[i].set("billtype", "gl_acnotice");
            tracks[i].set("voucherid", 1L);
            tracks[i].set("sourcebillid", sources[i]);
        }
        SaveServiceHelper.save(tracks);
        // Limited to check_org "100", the semi-auto check still pairs all three notices, the
        // tracker rows included.
        check("checktype", "checktype_semi_auto", "check_org", "100");
        assertEquals("11", checked(1));
        assertEquals("11", checked(2));
        assertEquals("11", checked(3));
    }
}
