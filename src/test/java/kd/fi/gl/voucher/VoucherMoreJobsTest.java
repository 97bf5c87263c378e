/*
 * Tests the voucher operations that follow submit. These are reversal, audit rejection, number
 * sync across books, code-rule numbering, cash-flow adjustment and designation, break-point
 * renumbering, and two message-queue paths. Before each test the extra fixture is loaded and four
 * vouchers are saved and submitted in one batch. Results are read from the voucher itself and from
 * the rows each operation leaves, such as reverse relations, sync logs, break points and MQ
 * records, or from the messages Mq keeps. setCurPeriod moves book 310 forward to reach the
 * closed-period cases.
 */
package kd.fi.gl.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.Console;
import stubs.host.Database;
import stubs.host.Mq;

/**
 * J13-J23 as examples/voucher-more.txt runs them: 801 (bank 1000 / revenue 1000, item 0101), 802
 * (receivable 500 + cost 300 / revenue 800), 811 (bank 300 / revenue 300) and 812 (receivable 600 from
 * SUB / revenue 600) are saved and submitted before each test.
 */
class VoucherMoreJobsTest extends VoucherJobTestBase {

    @BeforeEach
    void submitFourVouchers() {
        data("voucher-more.json");
        ok(save("voucher-new.json"));
        ok(save("voucher-more-new.json"));
        ok(op("submit", 801L, 802L, 811L, 812L));
    }

    private static String amounts(DynamicObject voucher, String field) {
        // Joins the field of each entry in entry order, separated by spaces and with trailing
        // zeros stripped. The reversal of 802 gives "-500 -300 0" for debitlocal.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject e : voucher.getDynamicObjectCollection("entries")) {
            sb.append(sb.length() > 0 ? " " : "").append(e.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return sb.toString();
    }

    @Test
    void reversalNegatesThePostedVoucherOnce() {
        ok(op("audit", 802L));
        ok(op("post", 802L));
        // 801 is only submitted, so its part is refused while posted 802 is reversed in the same
        // call.
        OperationResult r = op("against", 801L, 802L);
        assertEquals("已过账凭证才能进行冲销。", refused(r));
        // The reversal is found through sourcebill = 802. It is a new draft whose entries negate
        // 802's amounts in the same order.
        DynamicObject rev = QueryServiceHelper.queryOne("gl_voucher", "id", new QFilter("sourcebill", "=", 802L).toArray());
        DynamicObject reversal = voucher(rev.getLong("id"));
        assertTrue(reversal.getBoolean("isreverse"));
        assertEquals("83bfebc8000017ac", reversal.getString("sourcesys_id"));
        assertEquals("A", reversal.getString("billstatus"));
        assertEquals("-500 -300 0", amounts(reversal, "debitlocal"));
        assertEquals("0 0 -800", amounts(reversal, "creditlocal"));
        DynamicObject rel = QueryServiceHelper.queryOne("gl_reverserelation", "srcentity,targentity", null);
        assertEquals(802L + "->" + reversal.getPkValue(), rel.getLong("srcentity") + "->" + rel.getLong("targentity"));

        // Submitting the reversal marks 802 hasreverse, and a second against finds nothing left to
        // reverse.
        ok(op("submit", reversal.getPkValue()));
        assertTrue(voucher(802L).getBoolean("hasreverse"));
        assertEquals("该凭证未冲销金额为零或为负，不可进行冲销", refused(op("against", 802L)));
    }

    @Test
    void aReversalTakesOverALongChineseEntryDescription() {
        String desc = "赊销商品给长期合作客户并约定在下一季度末之前分两次收回全部货款及相关费用";
        // The update hits every entry of 802 straight in the table.
        Database.execute("UPDATE t_gl_voucherentry SET fdescription = ? WHERE fid = 802", desc);
        ok(op("audit", 802L));
        ok(op("post", 802L));
        ok(op("against", 802L));
        DynamicObject rev = QueryServiceHelper.queryOne("gl_voucher", "id", new QFilter("sourcebill", "=", 802L).toArray());
        String reversed = voucher(rev.getLong("id")).getDynamicObjectCollection("entries").get(0).getString("edescription");
        // The reversal's first entry gets a prefix naming 802's period, voucher type and number,
        // followed by the full long description.
        assertEquals("冲销 2024-01 记账凭证 0002 号凭证-" + desc, reversed);
    }

    @Test
    void aReversalOfAnEarlierPeriodGoesIntoTheBooksCurrentPeriod() {
        ok(op("audit", 802L));
        ok(op("post", 802L));
        // After the book moves to 20240020, the reversal lands in that period with booked date
        // 2024-02-29, not in 802's January.
        setCurPeriod(20240020L);
        ok(op("against", 802L));
        DynamicObject rev = QueryServiceHelper.queryOne("gl_voucher", "period,bookeddate", new QFilter("sourcebill", "=", 802L).toArray());
        assertEquals(20240020L, rev.getLong("period"));
        assertEquals(java.sql.Date.valueOf("2024-02-29").getTime(), rev.getDate("bookeddate").getTime());
    }

    private static void setCurPeriod(long period) {
        // Saving the book directly moves its current period for every later operation in the test.
        DynamicObject book = BusinessDataServiceHelper.loadSingle(310L, "gl_accountbook");
        book.set("curperiod", period);
        SaveServiceHelper.save(new DynamicObject[] {book});
    }

    @Test
    void aVoucherCopiedToAnotherBookIsNotAntiAudited() {
        ok(op("audit", 801L, 811L));
        // 801 has a collaboration relation, so its antiaudit is refused while 811 goes back to B
        // in the same call.
        OperationResult r = op("antiaudit", 801L, 811L);
        assertEquals("存在凭证协同关系不允许反审核。", refused(r));
        assertEquals("[811]", r.getSuccessPkIds().toString());
        assertEquals("C B", voucher(801L).getString("billstatus") + " " + voucher(811L).getString("billstatus"));
    }

    @Test
    void auditRejectMarksASubmittedVoucher() {
        ok(op("audit", 801L));
        // markerror needs a submitted voucher. On 811 it sets errorstatus to "1", which blocks
        // audit until cancelmarkerror resets it to "0".
        assertEquals("只有已提交的凭证允许审核驳回。", refused(op("markerror", 801L)));
        ok(op("markerror", 811L));
        assertEquals("1", voucher(811L).getString("errorstatus"));
        assertEquals("凭证已驳回，不允许审核，请先取消驳回。", refused(op("audit", 811L)));
    }

    @Test
    void cancellingTheRejectLetsTheAuditThrough() {
        assertEquals("凭证没有错误，不需要取消驳回。", refused(op("cancelmarkerror", 811L)));
        ok(op("markerror", 811L));
        ok(op("cancelmarkerror", 811L));
        assertEquals("0", voucher(811L).getString("errorstatus"));
        ok(op("audit", 811L));
    }

    @Test
    void numberSyncGivesTheCopyTheSourceSerial() {
        // The destination book id reaches the operation as an option variable. 801's copy, voucher
        // 831, gets 0001, and 802, never copied, is refused. The log row records the source,
        // destination and main numbers.
        OperationResult r = op("numsyn", new Object[] {801L, 802L}, "Option_DestBookId", "312");
        assertEquals("凭证号0002，没有协同过凭证，无需同步。", refused(r));
        assertEquals("0001", voucher(831L).getString("billno"));
        DynamicObject log = QueryServiceHelper.queryOne("gl_syncnumvoucher_log", "srcvouchernum,destvouchernum,mainvouchernum", null);
        assertEquals("0007 0001 0001", log.getString("srcvouchernum") + " " + log.getString("destvouchernum") + " "
                + log.getString("mainvouchernum"));
    }

    @Test
    void codeRuleNumberingCountsPerPeriod() {
        DynamicObject[] feb = objects("gl_voucher", "voucher-more-feb5.json");
        OperateOption option = OperateOption.create();
        // With this variable, save numbers by the code rule per period. 825 in February starts at
        // 0001, while 812 takes 0004.
        option.setVariableValue("action_code_rule_op", "true");
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", feb, option));
        assertEquals("0001", voucher(825L).getString("billno"));
        assertEquals("0004", voucher(812L).getString("billno"));
    }

    @Test
    void cashFlowAdjustmentSetsTheSupplementaryItemsAndKeepsTheAudit() {
        ok(op("audit", 801L));
        // 802's receivable account has no supplementary data, so cfadjust is refused and two
        // errors are returned. On 801 it sets items 620 and 621 with amounts -1000 and 1000, marks
        // suppstatus "c", and keeps the audit status and auditor.
        OperationResult r = op("cfadjust", 802L);
        assertEquals("科目：应收账款，未设置补充资料，请先设置。", refused(r));
        assertEquals(2, r.getAllErrorOrValidateInfo().size());
        ok(op("cfadjust", 801L));
        DynamicObject v = voucher(801L);
        assertEquals("620 621", v.getDynamicObjectCollection("entries").get(0).getLong("suppcfitem_id") + " "
                + v.getDynamicObjectCollection("entries").get(1).getLong("suppcfitem_id"));
        assertEquals("-1000 1000", amounts(v, "suppcfamount"));
        assertEquals("c C 1", v.getString("suppstatus") + " " + v.getString("billstatus") + " " + v.getLong("auditor_id"));
    }

    @Test
    void cancellingTheAdjustmentClearsTheItems() {
        ok(op("cfadjust", 801L));
        // canceladjust zeroes the amounts and the item and returns suppstatus to "a"; billstatus
        // stays B, since 801 is not audited here.
        ok(op("canceladjust", 801L));
        DynamicObject v = voucher(801L);
        assertEquals("0 0", amounts(v, "suppcfamount"));
        assertEquals(0L, v.getDynamicObjectCollection("entries").get(0).getLong("suppcfitem_id"));
        assertEquals("a B", v.getString("suppstatus") + " " + v.getString("billstatus"));
    }

    @Test
    void adjustmentsInAClosedPeriodNeedTheParameter() {
        // Once the book's period is past January, both adjustments of 801 are refused. The
        // mdifyhiscfitem parameter of org 100 lets cfadjust through.
        setCurPeriod(20240020L);
        assertEquals("凭证未启用修改结账期间的现金流量。", refused(op("canceladjust", 801L)));
        assertEquals("凭证未启用修改结账期间的现金流量。", refused(op("cfadjust", 801L)));
        Console.data(JSON.parseObject("{\"gl_sysparam\": [{\"id\": 709, \"org\": 100, \"param\": \"mdifyhiscfitem\", \"value\": \"true\"}]}"));
        ok(op("cfadjust", 801L));
    }

    @Test
    void adjustmentsInAClosedPeriodFollowEachVouchersOwnOrg() {
        setCurPeriod(20240020L);
        // 841 belongs to org 101 and book 311, whose period setCurPeriod did not move, so its
        // January is still open.
        Console.data(JSON.parseObject("{\"gl_voucher\": [{\"id\": 841, \"org\": 101, \"booktype\": 170, \"book\": 311, \"period\": 20240010,"
                + " \"vouchertype\": 220, \"localcur\": 150, \"billno\": \"0001\", \"billstatus\": \"B\"}]}"));
        OperationResult r = op("canceladjust", 841L, 801L);
        assertEquals("[841]", r.getSuccessPkIds().toString());
        assertEquals("凭证未启用修改结账期间的现金流量。", refused(r));
        // the parameter of the subsidiary's org does not open the headquarters' closed period
        Console.data(JSON.parseObject("{\"gl_sysparam\": [{\"id\": 709, \"org\": 101, \"param\": \"mdifyhiscfitem\", \"value\": \"true\"}]}"));
        // Org 101's parameter leaves 801, of org 100, refused.
        r = op("cfadjust", 841L, 801L);
        assertEquals("[841]", r.getSuccessPkIds().toString());
        assertEquals("凭证未启用修改结账期间的现金流量。", refused(r));
    }

    @Test
    void cashFlowDesignationUpdatesTheStatusAndTheCashFlow() {
        DynamicObject v = voucher(811L);
        DynamicObject revenue = v.getDynamicObjectCollection("entries").get(1);
        revenue.set("maincfamount", new BigDecimal("300"));
        DynamicObject[] objects = {v};
        // A main-table amount on row 2 without an item is refused. With item 601 set, cfsave sets
        // mainstatus to "3".
        assertEquals("分录第2行未录入主表项目但是主表项目金额不为0。",
                refused(OperationServiceHelper.executeOperate("cfsave", "gl_voucher", objects, null)));
        revenue.set("maincfitem", 601L);
        ok(OperationServiceHelper.executeOperate("cfsave", "gl_voucher", objects, null));
        assertEquals("3", voucher(811L).getString("mainstatus"));
        DynamicObject cf = QueryServiceHelper.queryOne("gl_cashflow", "amount", new QFilter("cfitem", "=", 601L).toArray());
        // Item 601 now holds 801's 1000 plus 811's 300.
        assertEquals(0, new BigDecimal("1300").compareTo(cf.getBigDecimal("amount")));
    }

    @Test
    void cashFlowDesignationChecksEveryVoucher() {
        DynamicObject v = voucher(811L);
        v.getDynamicObjectCollection("entries").get(1).set("maincfamount", new BigDecimal("300"));
        OperationResult r = OperationServiceHelper.executeOperate("cfsave", "gl_voucher", new DynamicObject[] {voucher(801L), v}, null);
        // In the batch, the unchanged 801 passes and 811 alone is refused.
        assertEquals("分录第2行未录入主表项目但是主表项目金额不为0。", refused(r));
        assertEquals("[801]", r.getSuccessPkIds().toString());
    }

    @Test
    void cashFlowDesignationFromAFileRowCountsTheStoredVoucherOnce() {
        ok(OperationServiceHelper.executeOperate("cfsave", "gl_voucher", objects("gl_voucher", "voucher-more-cf.json"), null));
        QFilter[] bank = {new QFilter("period", "=", 20240010L), new QFilter("account", "=", 500L)};
        // The rows from the file belong to stored vouchers. The bank debit stays 1300 (801's 1000
        // plus 811's 300), not counted twice.
        assertEquals(0, new BigDecimal("1300").compareTo(QueryServiceHelper.queryOne("gl_balance", "debitlocal", bank).getBigDecimal("debitlocal")));
    }

    @Test
    void breakPointJobClosesTheGapLeftByADeletedVoucher() {
        ok(save("voucher-more-feb.json"));
        ok(op("submit", 821L, 822L, 823L, 824L));
        ok(op("cancel", 823L));
        ok(op("delete", 823L));
        // With 823 cancelled and deleted, the February serials have a gap. checkbreakpoint, run
        // with bookeddateorder "0", moves 824 from 0004 to 0003 and logs the change in
        // gl_voucherbreakpoint.
        ok(op("checkbreakpoint", new Object[] {821L}, "bookeddateorder", "0"));
        assertEquals("0003", voucher(824L).getString("billno"));
        DynamicObject bp = QueryServiceHelper.queryOne("gl_voucherbreakpoint", "voucherid,oldvoucherno,newvoucherno", null);
        assertEquals("824 0004 0003", bp.getLong("voucherid") + " " + bp.getString("oldvoucherno") + " " + bp.getString("newvoucherno"));
        // serial 4 is free again: the next February voucher takes it
        ok(save("voucher-more-feb5.json"));
        assertEquals("0004", voucher(825L).getString("billno"));
    }

    @Test
    void cashierBookRuleRecordsTheMessageOfTheAudit() {
        // Counting the kept messages first makes the audit's message the one at index kept. Its
        // recordPk is the id of the new cas_mq_record row.
        int kept = Mq.kept("fi.cas.voucherbook").size();
        ok(op("audit", 801L));
        DynamicObject rec = QueryServiceHelper.queryOne("cas_mq_record", "id,operate,msgstatus,businesstype,operateinfo", null);
        assertEquals("audit send voucherbook [801]", rec.getString("operate") + " " + rec.getString("msgstatus") + " "
                + rec.getString("businesstype") + " " + rec.getString("operateinfo"));
        List<Object> messages = Mq.kept("fi.cas.voucherbook");
        assertEquals(kept + 1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.get(kept);
        assertEquals("audit " + rec.getLong("id"), message.get("action") + " " + message.get("recordPk"));
    }

    @Test
    void noticeConsumerWithdrawsAndSendsTheNotices() {
        QFilter[] of812 = new QFilter("voucher", "=", 812L).toArray();
        assertEquals(2, QueryServiceHelper.query("gl_acnotice", "id", of812).size());
        // voucher_cancel removes 812's two notices. A delivery that is not a JSON string is sent
        // next, and the send_by_time message after it still recreates two notices with a local
        // amount of 600.
        Mq.deliver("fi.gl.acnotice", "{\"type\":\"voucher_cancel\",\"voucherIds\":[812]}");
        assertFalse(QueryServiceHelper.exists("gl_acnotice", of812));
        Mq.deliver("fi.gl.acnotice", new Object());
        Mq.deliver("fi.gl.acnotice", "{\"type\":\"send_by_time\",\"voucherIds\":[812]}");
        DynamicObjectCollection notices = QueryServiceHelper.query("gl_acnotice", "org,locamount", of812);
        assertEquals(2, notices.size());
        assertEquals(0, new BigDecimal("600").compareTo(notices.get(0).getBigDecimal("locamount")));
    }
}
