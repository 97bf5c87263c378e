/*
 * Drives the gl_voucher lifecycle through its operations, starting from two saved draft vouchers.
 * Tests cover submit and its undoing, audit, posting, the cashier check, cancellation and
 * deletion. After each operation a test reads the voucher's status fields and the gl_balance,
 * gl_cashflow and gl_acccurrent rows, so it shows both what an operation refuses and what it posts
 * or takes back. balance renders one period and account row as debit/credit text, so amounts
 * compare as strings and a missing row shows as null. Some tests change parameters or accounts
 * straight in the tables through Database, or add rows through Console, to reach cases the
 * fixtures lack.
 */
package kd.fi.gl.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubs.host.Console;
import stubs.host.Database;

/**
 * J01-J12 on book HQ-01 as examples/voucher.txt runs them: 801 (bank 1000 / revenue 1000, cash-flow
 * item 0101) and 802 (receivable 500 + cost 300 / revenue 800) are saved before each test.
 */
class VoucherLifecycleJobsTest extends VoucherJobTestBase {
    private static final long JAN = 20240010L;
    private static final long BANK = 500L, RECEIVABLE = 501L, REVENUE = 502L;

    @BeforeEach
    void saveTwoVouchers() {
        ok(save("voucher-new.json"));
    }

    /** "debit/credit" (local) of the account's gl_balance row of the period, or null without a row. */
    private static String balance(long period, long account) {
        // queryOne yields null when no row matches, and null then means nothing is posted to that
        // account in the period. The unsubmit, cancel and delete tests rely on this; after both
        // vouchers are submitted, revenue reads "0/1800".
        DynamicObject row = QueryServiceHelper.queryOne("gl_balance", "debitlocal,creditlocal",
                new QFilter[] {new QFilter("period", "=", period), new QFilter("account", "=", account)});
        return row == null ? null : plain(row.getBigDecimal("debitlocal")) + "/" + plain(row.getBigDecimal("creditlocal"));
    }

    private static String plain(BigDecimal v) {
        // stripTrailingZeros alone would turn 1000.00 into 1E+3; toPlainString then gives "1000",
        // so the text does not depend on the stored scale.
        return v.stripTrailingZeros().toPlainString();
    }

    @Test
    void saveStoresDraftsNumberedByTheCodeRule() {
        DynamicObject v801 = voucher(801L);
        // Save leaves both vouchers as drafts, status A, with serials 0001 and 0002. ischeck
        // starts at "b".
        assertEquals("A", v801.getString("billstatus"));
        assertEquals("0001", v801.getString("billno"));
        assertEquals("0002", voucher(802L).getString("billno"));
        assertEquals("b", v801.getString("ischeck"));
        assertEquals(0, new BigDecimal("1000").compareTo(v801.getBigDecimal("debitlocamount")));
        // No gl_balance row exists at all after save, so only submit posts amounts.
        assertFalse(QueryServiceHelper.exists("gl_balance", null));
    }

    @Test
    void submitPostsEachAccountToTheBalance() {
        ok(op("submit", 801L, 802L));
        assertEquals("B", voucher(802L).getString("billstatus"));
        // Revenue is credited by both vouchers, 1000 from 801 plus 800 from 802, giving 0/1800.
        // Bank and receivable each hold their one entry.
        assertEquals("1000/0", balance(JAN, BANK));
        assertEquals("500/0", balance(JAN, RECEIVABLE));
        assertEquals("0/1800", balance(JAN, REVENUE));
        // The unfiltered queryOne reads the single gl_cashflow row: 801's 1000 under item 601.
        DynamicObject cf = QueryServiceHelper.queryOne("gl_cashflow", "cfitem,amount", null);
        assertEquals(601L, cf.getLong("cfitem"));
        assertEquals("1000", plain(cf.getBigDecimal("amount")));
        assertTrue(QueryServiceHelper.exists("gl_acccurrent", new QFilter("voucherid", "=", 802L).toArray()));
        // Saving a submitted voucher by id is refused with the message that only draft vouchers
        // may be saved as drafts.
        assertEquals("非暂存凭证不允许暂存！", refused(OperationServiceHelper.executeOperate("save", "gl_voucher", new Object[] {801L}, null)));
    }

    @Test
    void aNewVoucherWithoutANumberIsNumberedBySubmit() {
        // The first row of the more-new file is voucher 811 without a number; submit gives it the
        // next serial, 0003, after the two saved drafts.
        ok(OperationServiceHelper.executeOperate("submit", "gl_voucher", objects("gl_voucher", "voucher-more-new.json"), null));
        assertEquals("0003 B", voucher(811L).getString("billno") + " " + voucher(811L).getString("billstatus"));
    }

    @Test
    void submitUsesOnlyTheOrgsOwnVoucherTypeAndNetProfitItem() {
        // Adds voucher type 222 owned by org 101, and two leaf cash-flow items flagged isprefit:
        // 602 of org 101 and 603 of org 100.
        Console.data(JSON.parseObject("{\"gl_vouchertype\": [{\"id\": 222, \"masterid\": 222, \"number\": \"ZZ\", \"createorg\": 101, \"useorg\": 101}],"
                + " \"gl_cashflowitem\": [{\"id\": 602, \"masterid\": 602, \"useorg\": 101, \"isprefit\": true, \"isleaf\": true},"
                + " {\"id\": 603, \"masterid\": 603, \"useorg\": 100, \"isprefit\": true, \"isleaf\": true}]}"));
        ok(op("submit", 802L));
        DynamicObject cf = QueryServiceHelper.queryOne("gl_cashflow", "cfitem,amount", null);
        // 802's 500 goes to 603, the item of the context org 100, not to 602.
        assertEquals("603 500", cf.getLong("cfitem") + " " + plain(cf.getBigDecimal("amount")));

        // The second row of the file is voucher 812. With org 101's type 222 it saves, but submit
        // refuses the type as unavailable to the current org.
        DynamicObject other = objects("gl_voucher", "voucher-more-new.json")[1];
        other.set("vouchertype", 222L);
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", new DynamicObject[] {other}, null));
        assertTrue(refused(op("submit", 812L)).startsWith("当前组织下该凭证类型不可用"));
    }

    @Test
    void refusedVouchersLeaveTheBalanceAndTheirStatus() {
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", objects("gl_voucher", "voucher-unbalanced.json"), null));
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", objects("gl_voucher", "voucher-oneentry.json"), null));
        // Each voucher in the batch is judged alone. 801 passes and is listed in getSuccessPkIds,
        // and the two vouchers just saved are refused with one error each, in batch order.
        OperationResult r = op("submit", 801L, 803L, 804L);
        assertFalse(r.isSuccess());
        assertEquals("[801]", r.getSuccessPkIds().toString());
        assertEquals("本位币币借贷不相等，借方金额200，贷方金额150", r.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(r.getAllErrorOrValidateInfo().get(1).getMessage().startsWith("凭证应该至少存在两条分录"));
        assertEquals("A", voucher(803L).getString("billstatus"));
        // Revenue holds only 801's 1000 and account 503 has no row, so the refused vouchers posted
        // nothing.
        assertEquals("0/1000", balance(JAN, REVENUE));
        assertNull(balance(JAN, 503L));
    }

    @Test
    void aResubmittedVoucherMayKeepItsOwnNumberButNotTakeAnothers() {
        ok(op("submit", 801L, 802L));
        DynamicObject v = voucher(801L);
        // Taking 802's number 0002 is refused. Keeping its own 0001 passes, so the duplicate check
        // leaves the voucher itself out.
        v.set("billno", "0002");
        DynamicObject[] objects = {v};
        assertEquals("凭证号重复：0002", refused(OperationServiceHelper.executeOperate("submit", "gl_voucher", objects, null)));
        v.set("billno", "0001");
        ok(OperationServiceHelper.executeOperate("submit", "gl_voucher", objects, null));
        assertEquals("0001 B", voucher(801L).getString("billno") + " " + voucher(801L).getString("billstatus"));
    }

    @Test
    void vouchersSubmittedTogetherMayNotOverdrawTheBankBetweenThem() {
        ok(op("submit", 801L));
        // Both updates write straight to the tables without any operation, and the batch submit
        // below depends on them.
        Database.execute("UPDATE t_gl_sysparam SET fvalue = 'true' WHERE fid = 706");
        // lifts the direction control so that the bank can be credited and the revenue debited
        Database.execute("UPDATE t_bd_account SET faccrualdirection = '' WHERE fid IN (500, 502)");
        // %1$d puts the same amount in the original and local fields. Each voucher debits revenue
        // 502 and credits bank 500 by that amount.
        String entries = "[{\"account\": 502, \"currency\": 150, \"localrate\": 1, \"debitori\": %1$d, \"debitlocal\": %1$d, \"entrydc\": \"1\", \"edescription\": \"退款\"},"
                + " {\"account\": 500, \"currency\": 150, \"localrate\": 1, \"creditori\": %1$d, \"creditlocal\": %1$d, \"entrydc\": \"-1\", \"edescription\": \"退款\"}]";
        JSONArray rows = new JSONArray();
        // Vouchers 831, 832 and 833 are copies of 801's row with amounts 300, 300 and 500.
        int[] amounts = {300, 300, 500};
        for (int i = 0; i < amounts.length; i++) {
            JSONObject row = json("voucher-new.json").getJSONArray("gl_voucher").getJSONObject(0);
            row.put("id", 831 + i);
            row.put("entries", JSON.parseArray(String.format(entries, amounts[i])));
            rows.add(row);
        }
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", Console.objects("gl_voucher", rows).toArray(new DynamicObject[0]), null));
        // Trace: bank starts at a 1000 debit from 801. 831 takes it to 700 and 832 to 400, but 833
        // would leave -100, so only 833 is refused. The bank row ends at 1000/600.
        OperationResult r = op("submit", 831L, 832L, 833L);
        assertEquals("[831, 832]", r.getSuccessPkIds().toString());
        assertEquals("第2行，科目 1002：现金类科目对应核算维度余额 < 0。", refused(r));
        assertEquals("1000/600", balance(JAN, BANK));
    }

    @Test
    void unsubmitTakesTheAmountsOut() {
        ok(op("submit", 801L, 802L));
        assertTrue(QueryServiceHelper.exists("gl_acccurrent", new QFilter("voucherid", "=", 802L).toArray()));
        // Unsubmit returns 802 to status A, deletes its gl_acccurrent rows, and takes its 800 out
        // of revenue. It removes the receivable row entirely instead of leaving a zero row. A
        // second unsubmit is refused because the voucher is no longer submitted.
        ok(op("unsubmit", 802L));
        assertEquals("A", voucher(802L).getString("billstatus"));
        assertFalse(QueryServiceHelper.exists("gl_acccurrent", new QFilter("voucherid", "=", 802L).toArray()));
        assertEquals("0/1000", balance(JAN, REVENUE));
        assertNull(balance(JAN, RECEIVABLE));
        assertEquals("提交状态的凭证才能进行撤销。", refused(op("unsubmit", 802L)));
    }

    @Test
    void auditStampsTheAuditorAndAntiAuditClearsIt() {
        // Audit needs a submitted voucher.
        assertEquals("提交状态的凭证才能进行审核。", refused(op("audit", 801L)));
        ok(op("submit", 801L));
        ok(op("audit", 801L));
        DynamicObject v = voucher(801L);
        assertEquals("C", v.getString("billstatus"));
        assertEquals(1L, v.getLong("auditor_id"));
        assertNotNull(v.getDate("auditdate"));

        // Antiaudit returns the voucher to B, resets auditor_id to 0 and auditdate to null, and
        // refuses a second run.
        ok(op("antiaudit", 801L));
        v = voucher(801L);
        assertEquals("B", v.getString("billstatus"));
        assertEquals(0L, v.getLong("auditor_id"));
        assertNull(v.getDate("auditdate"));
        assertEquals("已审核凭证才允许反审核。", refused(op("antiaudit", 801L)));
    }

    @Test
    void postAndAntiPostAnAuditedVoucher() {
        ok(op("submit", 802L));
        // Posting needs an audited voucher. Once posted, antiaudit is refused until antipost
        // clears ispost and poster_id and leaves the status at C.
        assertEquals("已审核凭证才允许过账。", refused(op("post", 802L)));
        ok(op("audit", 802L));
        ok(op("post", 802L));
        DynamicObject v = voucher(802L);
        assertTrue(v.getBoolean("ispost"));
        assertEquals(1L, v.getLong("poster_id"));
        assertEquals("已过账凭证不允许反审核。", refused(op("antiaudit", 802L)));

        ok(op("antipost", 802L));
        v = voucher(802L);
        assertFalse(v.getBoolean("ispost"));
        assertEquals(0L, v.getLong("poster_id"));
        assertEquals("C", v.getString("billstatus"));
        assertEquals("已过账凭证才允许反过账。", refused(op("antipost", 802L)));
    }

    @Test
    void cashierCheckAndUncheckABankVoucher() {
        // The check needs a submitted voucher. It sets ischeck to "c" and records the cashier;
        // unchecking 802, which was never checked, is refused.
        assertEquals("凭证复核必须在提交之后", refused(op("check", 801L)));
        ok(op("submit", 801L, 802L));
        ok(op("check", 801L));
        assertEquals("c", voucher(801L).getString("ischeck"));
        assertEquals(1L, voucher(801L).getLong("cashier_id"));

        assertEquals("凭证未复核，无需反复核。", refused(op("uncheck", 802L)));
        ok(op("uncheck", 801L));
        assertEquals("b", voucher(801L).getString("ischeck"));
        assertEquals(0L, voucher(801L).getLong("cashier_id"));
    }

    @Test
    void aBankVoucherIsPostedOnlyAfterTheCashierCheck() {
        ok(op("submit", 801L));
        ok(op("audit", 801L));
        // 801 carries a bank entry, so it may be posted only after the check, whereas 802 posts
        // without one in the test above.
        assertEquals("该凭证需先进行复核操作。", refused(op("post", 801L)));
        ok(op("check", 801L));
        ok(op("post", 801L));
        assertTrue(voucher(801L).getBoolean("ispost"));
    }

    @Test
    void cancelAndAntiCancelMoveTheAmounts() {
        // A draft cannot be cancelled. Cancelling submitted 802 sets D and takes its amounts out
        // of the balance, and anticancel refuses 801, which is not cancelled. Anticancel of 802
        // restores B and posts 802's amounts again.
        assertEquals("该凭证状态不允许作废。", refused(op("cancel", 802L)));
        ok(op("submit", 801L, 802L));
        ok(op("cancel", 802L));
        assertEquals("D", voucher(802L).getString("billstatus"));
        assertEquals(1L, voucher(802L).getLong("canceller_id"));
        assertEquals("0/1000", balance(JAN, REVENUE));
        assertNull(balance(JAN, RECEIVABLE));

        assertEquals("该凭证状态不允许生效。", refused(op("anticancel", 801L)));
        ok(op("anticancel", 802L));
        assertEquals("B", voucher(802L).getString("billstatus"));
        assertEquals(0L, voucher(802L).getLong("canceller_id"));
        assertEquals("0/1800", balance(JAN, REVENUE));
        assertEquals("500/0", balance(JAN, RECEIVABLE));
    }

    @Test
    void deleteRemovesTheRowsAndTheAmounts() {
        ok(op("submit", 801L, 802L));
        ok(op("audit", 801L));
        // An audited voucher cannot be deleted. Deleting submitted 802 removes its header and
        // entry rows, read straight from the tables, and leaves 801's two entries.
        assertEquals("暂存、提交、作废状态的凭证才允许删除。", refused(op("delete", 801L)));
        ok(op("delete", 802L));
        assertTrue(Database.query("select fid from t_gl_voucher where fid = ?", 802L).isEmpty());
        assertTrue(Database.query("select fentryid from t_gl_voucherentry where fid = ?", 802L).isEmpty());
        assertEquals(2, Database.query("select fentryid from t_gl_voucherentry where fid = ?", 801L).size());
        assertEquals("0/1000", balance(JAN, REVENUE));
        // 802 was the only source of gl_acccurrent rows, so none remain.
        assertFalse(QueryServiceHelper.exists("gl_acccurrent", null));
    }

    @Test
    void aGeneratedVoucherWritesBackThroughItsDistributedServices() {
        // Voucher 805 from the dap file: submit writes its period into ai_bizvoucher. Delete then
        // removes the tracker and bizvoucher rows and leaves one iep_businesstask row for
        // ar_finarbill entity 9001.
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", objects("gl_voucher", "voucher-dap.json"), null));
        ok(op("submit", 805L));
        assertEquals(JAN, QueryServiceHelper.queryOne("ai_bizvoucher", "period", null).getLong("period"));
        ok(op("delete", 805L));
        assertFalse(QueryServiceHelper.exists("ai_daptracker", null));
        assertFalse(QueryServiceHelper.exists("ai_bizvoucher", null));
        DynamicObject task = QueryServiceHelper.queryOne("iep_businesstask", "business,oper,entityid", null);
        assertEquals("ar_finarbill", task.getString("business"));
        assertEquals("9001", task.getString("entityid"));
        assertNull(balance(JAN, RECEIVABLE));
    }

    @Test
    void theBalanceCarriesIntoLaterPeriods() {
        // a new voucher 811 made from 801's row of the file, in February
        JSONObject row = json("voucher-new.json").getJSONArray("gl_voucher").getJSONObject(0);
        // The copy keeps 801's entries, so it also debits the bank 1000.
        row.putAll(JSON.parseObject("{\"id\": 811, \"period\": 20240020, \"bizdate\": \"2024-02-05\", \"bookeddate\": \"2024-02-05\"}"));
        DynamicObject feb = Console.objects("gl_voucher", new JSONArray(List.of(row))).get(0);
        ok(OperationServiceHelper.executeOperate("save", "gl_voucher", new DynamicObject[] {feb}, null));
        ok(op("submit", 801L, 811L));
        // 811 gets 0001 like 801 because it lies in another period, where the serials count from 1
        // again.
        assertEquals("0001", voucher(811L).getString("billno"));
        DynamicObject janRow = QueryServiceHelper.queryOne("gl_balance", "endperiod",
                new QFilter[] {new QFilter("period", "=", JAN), new QFilter("account", "=", BANK)});
        // January's bank row gets endperiod 20240020, the period where February's row takes over.
        assertEquals(20240020L, janRow.getLong("endperiod"));
        String sel = "beginlocal,debitlocal,yeardebitlocal,endlocal";
        QFilter[] febBank = {new QFilter("period", "=", 20240020L), new QFilter("account", "=", BANK)};
        DynamicObject febRow = QueryServiceHelper.queryOne("gl_balance", sel, febBank);
        // February opens with January's 1000, adds its own 1000 debit, and so has 2000 both
        // year-to-date and at its end.
        assertEquals("1000 1000 2000 2000", plain(febRow.getBigDecimal("beginlocal")) + " " + plain(febRow.getBigDecimal("debitlocal"))
                + " " + plain(febRow.getBigDecimal("yeardebitlocal")) + " " + plain(febRow.getBigDecimal("endlocal")));

        // taking January's voucher out also takes it out of February's opening and year-to-date
        ok(op("unsubmit", 801L));
        febRow = QueryServiceHelper.queryOne("gl_balance", sel, febBank);
        assertEquals("0 1000 1000", plain(febRow.getBigDecimal("beginlocal")) + " " + plain(febRow.getBigDecimal("yeardebitlocal"))
                + " " + plain(febRow.getBigDecimal("endlocal")));
        // January's bank row is deleted, not zeroed.
        assertNull(balance(JAN, BANK));
    }
}
