/*
 * Exercises period close through the fi.gl.closeperiod queue and the closeperiod operation,
 * undoing a close with anticloseperiod, and reopening with reanticloseperiod, all on book 310.
 * After each run the tests read the book's current period and the gl_closestate or gl_openedperiod
 * rows. Most tests call endInit first. moveTo sets a later current period without closing the
 * periods in between.
 */
package kd.fi.gl.opplugin;

import static kd.fi.gl.opplugin.SetupJobTest.op;
import static kd.fi.gl.opplugin.SetupJobTest.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Mq;

/** J24-J26: period close through the close queue, anti-close and reopen. */
class PeriodCloseJobsTest extends PeriodJobTest {
    /**
     * The first %s takes the period as yyyy-MM, for example 2024-03, and the second the reason for
     * the refusal.
     */
    private static final String ANTICLOSE_FAILED = "组织总部期间%s反结账失败：%s";

    private static long curperiod() {
        // The book is reloaded on every call, so the value reflects what the operation just saved.
        return book().getLong("curperiod_id");
    }

    /** gl_closestate as "period state", by period. */
    private static List<String> closeStates() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject s : QueryServiceHelper.query("gl_closestate", "period,closestate", null, "period")) {
            rows.add(s.getLong("period") + " " + s.getString("closestate"));
        }
        return rows;
    }

    @Test
    void theCloseQueueClosesPeriodByPeriodUpToTheAwaitedOne() {
        endInit();
        // The assertions run right after deliver, so the close has finished by the time it
        // returns. Closing stops once 20240030 is current, leaving close states for 2024-01 and
        // 2024-02 only.
        Mq.deliver("fi.gl.closeperiod", "{\"pageId\":\"p\",\"orgs\":[100],\"booktype\":\"170\",\"typeFieldName\":"
                + "\"bookstype\",\"formId\":\"gl_accountbook\",\"bizapp\":\"gl\",\"awaitPeriodId\":20240030}");
        assertEquals(20240030L, curperiod());
        assertEquals(List.of("20240010 1", "20240020 1"), closeStates());
    }

    @Test
    void theCloseQueueWithoutABookTypeClosesTheBooksOfTheOrg() {
        endInit();
        // With an empty booktype the message still closes book 310 of org 100, with the same
        // result as naming book type 170.
        Mq.deliver("fi.gl.closeperiod", "{\"pageId\":\"p\",\"orgs\":[100],\"booktype\":\"\",\"typeFieldName\":"
                + "\"bookstype\",\"formId\":\"gl_accountbook\",\"bizapp\":\"gl\",\"awaitPeriodId\":20240030}");
        assertEquals(20240030L, curperiod());
        assertEquals(List.of("20240010 1", "20240020 1"), closeStates());
    }

    @Test
    void closeRefusesAPeriodBeforeTheCurrentOneAndALastPeriod() {
        endInit();
        // With manual=true, a reachperiod equal to the current 20240010 is refused as out of
        // range, and the message ends in a tab. The book stays where it was.
        assertEquals("期间范围不符\t",
                refused(op("closeperiod", "gl_autocloseperiod", 310L, "manual=true", "reachperiod=20240010")));
        assertEquals(20240010L, curperiod());

        // At 20240120 there is no next period, so the close is refused and the current period is
        // unchanged.
        moveTo(20240120L);
        assertEquals("不存在下一期间，请维护下一期间", refused(op("closeperiod", "gl_autocloseperiod", 310L)));
        assertEquals(20240120L, curperiod());
    }

    @Test
    void antiCloseMovesTheBookBackToTheChosenPeriodOnly() {
        moveTo(20240030L);
        // Without mul_select_period the target is the current 2024-03 and is refused. With
        // [20240010] the book moves back to 2024-01.
        assertEquals(String.format(ANTICLOSE_FAILED, "2024-03", "反结期间为当前期间，不需要反月结"),
                refused(op("anticloseperiod", "gl_accountbook", 310L)));
        assertTrue(op("anticloseperiod", "gl_accountbook", 310L, "mul_select_period=[20240010]").isSuccess());
        assertEquals(20240010L, curperiod());
    }

    @Test
    void reopenKeepsTheCurrentPeriodAndClosingTheReopenedPeriodEndsIt() {
        endInit();
        moveTo(20240030L);
        // Reopening 2024-01 writes one gl_openedperiod row but leaves the current period at
        // 2024-03. A second reopen of the same period is refused.
        assertTrue(op("reanticloseperiod", "gl_accountbook", 310L, "mul_select_period=[20240010]").isSuccess());
        DynamicObject opened = QueryServiceHelper.queryOne("gl_openedperiod", "org,booktype,period", null);
        assertEquals("100 170 20240010", opened.getLong("org") + " " + opened.getLong("booktype") + " " + opened.getLong("period"));
        assertEquals(20240030L, curperiod());
        assertEquals(String.format(ANTICLOSE_FAILED, "2024-01", "该期间已经反月结"),
                refused(op("reanticloseperiod", "gl_accountbook", 310L, "mul_select_period=[20240010]")));

        // Closing with reachperiod=20240020 removes the opened row, while the book stays at
        // 2024-03.
        assertTrue(op("closeperiod", "gl_autocloseperiod", 310L, "manual=true", "reachperiod=20240020").isSuccess());
        assertTrue(QueryServiceHelper.query("gl_openedperiod", "id", null).isEmpty());
        assertEquals(20240030L, curperiod());
    }

    @Test
    void reopenOpensEverySelectedPeriod() {
        endInit();
        moveTo(20240030L);
        // Each selected period gets its own opened row, read back in period order.
        assertTrue(op("reanticloseperiod", "gl_accountbook", 310L, "mul_select_period=[20240010,20240020]").isSuccess());
        List<Long> opened = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("gl_openedperiod", "period", null, "period")) {
            opened.add(o.getLong("period"));
        }
        assertEquals(List.of(20240010L, 20240020L), opened);
        assertEquals(20240030L, curperiod());
    }
}
