/*
 * Tests the checks and effects of saving account books. A book chosen for several orgs through
 * multiplechoiceorg is stored as one copy per org, numbered with the org's number and @02. bookOf
 * finds each copy by org and number. Other tests save partial or reloaded books. They show which
 * fields a save may change, and which balances it drops when the start period moves.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.Console;

/** J42 account book save. */
class BookSaveJobTest extends SetupJobTest {
    private static DynamicObject bookOf(long org, String number) {
        // Loads only the listed fields. The two filters pick the copy belonging to one org.
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,number,org,isbizunit,startperiod,defaultvouchertype",
                new QFilter[] {new QFilter("org", "=", org), new QFilter("number", "=", number)});
    }

    @Test
    void aBookForTwoOrgsIsSavedOncePerOrgAndOneWithoutBookTypeIsRefused() {
        // The file's book covers orgs 100 and 101. Each copy must be a business unit with start
        // period 20240010 and default voucher type 220.
        assertTrue(save("gl_accountbook", objects("gl_accountbook", "setup-book.json")).isSuccess());
        for (long org : new long[] {100L, 101L}) {
            DynamicObject book = bookOf(org, org == 100L ? "HQ@02" : "SUB@02");
            assertTrue(book.getBoolean("isbizunit"));
            assertEquals(20240010L, book.getLong("startperiod_id"));
            assertEquals(220L, book.getLong("defaultvouchertype_id"));
        }

        // The file without a book type is refused. Six books remain: the four stored earlier plus
        // the two copies.
        assertEquals("请选择账簿类型", refused(save("gl_accountbook", objects("gl_accountbook", "setup-book-notype.json"))));
        assertEquals(6, ids("gl_accountbook").size());
    }

    @Test
    void aStoredBookSavedWithABookForTwoOrgsKeepsItsEdit() {
        // A partial book 313 holding only a new name is saved in the same batch as the two-org
        // book, and its rename is kept.
        DynamicObject renamed = Console.objects("gl_accountbook", JSON.parseArray("[{\"id\": 313, \"name\": \"子公司备查簿\"}]")).get(0);
        DynamicObject book = objects("gl_accountbook", "setup-book.json")[0];
        assertTrue(save("gl_accountbook", book, renamed).isSuccess());
        assertEquals("子公司备查簿", stored("gl_accountbook", 313L).getString("name"));
        assertEquals(6, ids("gl_accountbook").size());
    }

    @Test
    void aBookClonedForAnUnrelatedOrgDropsTheDefaultVoucherTypeItCannotUse() {
        Console.data(JSON.parseObject("{\"bos_org\": [{\"id\": 103, \"number\": \"BETA\"}]}"));
        DynamicObject book = objects("gl_accountbook", "setup-book.json")[0];
        // Org 101 is swapped for the unrelated org 103. The HQ copy keeps voucher type 220, while
        // the BETA copy gets 0.
        book.getDynamicObjectCollection("multiplechoiceorg").remove(1);
        book.getDynamicObjectCollection("multiplechoiceorg").addNew().set("fbasedataid", 103L);
        assertTrue(save("gl_accountbook", book).isSuccess());
        assertEquals(220L, bookOf(100L, "HQ@02").getLong("defaultvouchertype_id"));
        assertEquals(0L, bookOf(103L, "BETA@02").getLong("defaultvouchertype_id"));
    }

    @Test
    void onlyLeafOrgsOfTheMainViewKeepPeriodsAndMustHaveAStartPeriod() {
        DynamicObject book = objects("gl_accountbook", "setup-book.json")[0];
        book.getDynamicObjectCollection("multiplechoiceorg").remove(1);
        // Org 102 replaces 101. Its copy is not a business unit and has no start period.
        book.getDynamicObjectCollection("multiplechoiceorg").addNew().set("fbasedataid", 102L);
        assertTrue(save("gl_accountbook", book).isSuccess());
        DynamicObject sub1 = bookOf(102L, "SUB1@02");
        assertFalse(sub1.getBoolean("isbizunit"));
        assertEquals(0L, sub1.getLong("startperiod_id"));

        DynamicObject noStart = objects("gl_accountbook", "setup-book.json")[0];
        // A book for org 101 alone, with no chosen orgs and no start period, is refused.
        noStart.getDynamicObjectCollection("multiplechoiceorg").clear();
        noStart.set("org", 101L);
        noStart.set("startperiod", null);
        assertEquals("实体组织引入会计账簿，启用期间不能为空。", refused(save("gl_accountbook", noStart)));
    }

    @Test
    void movingTheStartPeriodDropsTheBalancesOfABookWithoutVouchersOrOpeningBalances() {
        // Balances 340 (org 101) and 341 (org 100) are stored. Moving book 311's start period to
        // 20240020 drops 340 and leaves 341.
        Console.data(JSON.parseObject("{\"gl_balance\": [{\"id\": 340, \"org\": 101, \"booktype\": 170, \"account\": 501},"
                + " {\"id\": 341, \"org\": 100, \"booktype\": 170, \"account\": 501}]}"));
        DynamicObject sub = Console.objects("gl_accountbook", JSON.parseArray("[{\"id\": 311, \"startperiod\": 20240020}]")).get(0);
        assertTrue(save("gl_accountbook", sub).isSuccess());
        assertEquals(20240020L, stored("gl_accountbook", 311L).getLong("startperiod_id"));
        assertEquals(List.of(341L), ids("gl_balance"));

        DynamicObject hq = stored("gl_accountbook", 310L);
        // The same move on book 310 is refused, and balance 341 stays.
        hq.set("startperiod", 20240020L);
        assertEquals("启用期间不能被修改。", refused(save("gl_accountbook", hq)));
        assertEquals(List.of(341L), ids("gl_balance"));
    }

    @Test
    void anAccountWhoseReciprocalInitEndedLocksTheBook() {
        // An init-state row for account 501 of org 101 and book type 170, with isendinit true,
        // makes the start-period change of book 311 refused.
        Console.data(JSON.parseObject("{\"gl_reci_init_state\": [{\"id\": 345, \"org\": 101, \"booktype\": 170,"
                + " \"accounttable\": 180, \"account\": 501, \"isendinit\": true, \"endinitperiod\": 20240010}]}"));
        DynamicObject sub = stored("gl_accountbook", 311L);
        sub.set("startperiod", 20240020L);
        assertEquals("启用期间不能被修改。", refused(save("gl_accountbook", sub)));
    }
}
