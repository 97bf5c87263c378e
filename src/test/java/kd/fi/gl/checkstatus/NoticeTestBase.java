package kd.fi.gl.checkstatus;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.JobTestBase;

/**
 * gl_acnotice jobs on the data of examples/notice.txt: HQ (100) and SUB (101), receivable 501 and payable
 * 510 sending notices.
 */
abstract class NoticeTestBase extends JobTestBase {
    static final long HQ = 100L, SUB = 101L, RECEIVABLE = 501L, PAYABLE = 510L;

    @BeforeEach
    void baseAndNoticeData() {
        data("base.json");
        data("notice.json");
        context(1L, HQ);
    }

    /**
     * Stores both copies of a voucher entry's notice, as the notice decider writes them: id entry*10+1 in
     * the sending org, entry*10+2 in the receiving org. dc is "1" (debit) or "-1" (credit).
     */
    static void notice(long entry, long voucher, long send, long account, String amount, String dc, String date) {
        // Only HQ and SUB exist here, so any sender other than HQ sends to HQ.
        long receive = send == HQ ? SUB : HQ;
        DynamicObject[] copies = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject n = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
            // E.g. entry 3 gives id 31 in the sending org and 32 in the receiving org.
            n.set("id", entry * 10 + i + 1);
            n.set("org", i == 0 ? send : receive);
            n.set("sendorg", send);
            n.set("receiveorg", receive);
            n.set("voucher", voucher);
            n.set("voucherentry", entry);
            n.set("account", account);
            n.set("amount", new BigDecimal(amount));
            // The local amount equals the amount and both currencies are 150, so no conversion
            // applies.
            n.set("locamount", new BigDecimal(amount));
            n.set("currency", 150L);
            n.set("localcur", 150L);
            n.set("entrydc", dc);
            n.set("bookeddate", java.sql.Date.valueOf(date));
            copies[i] = n;
        }
        SaveServiceHelper.save(copies);
    }

    static OperationResult op(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "gl_acnotice", ids, OperateOption.create());
    }

    /** Runs checkstatus over every stored notice, with option variables given as name, value. */
    static OperationResult check(String... vars) {
        // Runs in id order, so each entry's sending copy comes before its receiving copy.
        Object[] ids = QueryServiceHelper.query("gl_acnotice", "id", null, "id").stream().map(x -> x.get("id")).toArray();
        return ok(OperationServiceHelper.executeOperate("checkstatus", "gl_acnotice", ids, option(vars)));
    }

    static OperateOption option(String... vars) {
        OperateOption option = OperateOption.create();
        // Names and values must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < vars.length; i += 2) {
            option.setVariableValue(vars[i], vars[i + 1]);
        }
        return option;
    }

    static OperationResult ok(OperationResult r) {
        // The message is built only when the assertion fails.
        assertTrue(r.isSuccess(), () -> r.getMessage() + " " + r.getAllErrorOrValidateInfo());
        return r;
    }

    /** The check status of both copies of an entry's notice, e.g. "11" or "00". */
    static String checked(long entry) {
        StringBuilder s = new StringBuilder();
        QueryServiceHelper.query("gl_acnotice", "checkstatus", new QFilter("voucherentry", "=", entry).toArray(), "id")
                .forEach(x -> s.append(x.getString("checkstatus")));
        return s.toString();
    }

    static DynamicObject[] relations() {
        // Loads every stored relation with its entry ids on both sides.
        return BusinessDataServiceHelper.load("gl_acnotice_relation", "loccheck,logentry.vchentryid,oplogentry.opvchentryid", null);
    }
}
