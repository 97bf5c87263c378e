package kd.fi.gl.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.SystemParamHelper;

/**
 * Decides, for the vouchers of a notice message, which AC notices (gl_acnotice) and CF notices
 * (gl_cfnotice) to generate or withdraw.
 * <p>
 * A voucher entry gives an AC notice when its account sends notices (acnotice), and a CF notice
 * when its main cash flow item does (notice), provided its dimensions name another org, the
 * receiving org. Each notice is written twice: the sender's copy (org = sending org) and the
 * receiver's copy (org = receiving org); both keep the sending voucher and entry, so checking an
 * entry marks both copies.
 */
public class NoticeDecider {

    private static final String AC_NOTICE = "gl_acnotice";
    private static final String CF_NOTICE = "gl_cfnotice";

    /**
     * Handles the message by its type: cancel withdraws the unchecked notices of the vouchers;
     * send (re)generates the notices of the vouchers that have reached their org's sending moment;
     * delete withdraws the unchecked notices of the vouchers that are no longer at it; designate
     * cash flow (re)generates the CF notices of the vouchers at their sending moment.
     */
    public static void send(NoticeQueueParam param) {
        // A message without a type or without vouchers does nothing and opens no transaction.
        if (param == null || param.getType() == null || param.getVoucherIds() == null
                || param.getVoucherIds().isEmpty()) {
            return;
        }
        // All deletes and saves for one message share this transaction. A runtime error marks it
        // for rollback and is rethrown, so a message is never half applied.
        TXHandle handle = TX.required();
        try {
            switch (param.getType()) {
                case NoticeQueueParam.TYPE_VOUCHER_CANCEL:
                    // Cancel does not check the sending moment. Checked notices are kept.
                    deleteUncheckedNotices(AC_NOTICE, param.getVoucherIds());
                    deleteUncheckedNotices(CF_NOTICE, param.getVoucherIds());
                    break;
                case NoticeQueueParam.TYPE_DELETE_BY_TIME: {
                    Set<Long> backIds = new HashSet<>();
                    for (DynamicObject voucher : loadVouchers(param.getVoucherIds())) {
                        // Vouchers that are still at their org's moment keep their notices. Ids
                        // that no longer load are skipped.
                        if (!isAtNoticeTime(voucher)) {
                            backIds.add(voucher.getLong("id"));
                        }
                    }
                    deleteUncheckedNotices(AC_NOTICE, backIds);
                    deleteUncheckedNotices(CF_NOTICE, backIds);
                    break;
                }
                case NoticeQueueParam.TYPE_SEND_BY_TIME:
                    generate(param.getVoucherIds(), true, true);
                    break;
                case NoticeQueueParam.TYPE_DESIGNATE_CF:
                    // AC notices are left untouched; only CF notices are regenerated.
                    generate(param.getVoucherIds(), false, true);
                    break;
                // Unknown types do nothing, and the transaction closes without rollback.
                default:
            }
        } catch (RuntimeException e) {
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    /**
     * Replaces the unchecked notices of the vouchers at their sending moment with notices built
     * from their current entries; entries that still have a checked notice keep it.
     */
    private static void generate(Set<Long> voucherIds, boolean withAc, boolean withCf) {
        List<DynamicObject> vouchers = new ArrayList<>();
        for (DynamicObject voucher : loadVouchers(voucherIds)) {
            if (isAtNoticeTime(voucher)) {
                vouchers.add(voucher);
            }
        }
        if (vouchers.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>(vouchers.size());
        vouchers.forEach(x -> ids.add(x.getLong("id")));
        // Queried once per call and shared by both builders.
        Set<String> orgFlexFields = getOrgFlexFields();
        List<DynamicObject> newNotices = new ArrayList<>();
        if (withAc) {
            // Keep this order: delete first, then read what is left. What survives is the notices
            // that were not unchecked, and their entries are skipped so they are not written
            // twice. In the reverse order every entry with a notice would be skipped.
            deleteUncheckedNotices(AC_NOTICE, ids);
            Set<Long> keptEntryIds = getNoticeEntryIds(AC_NOTICE, ids);
            for (DynamicObject voucher : vouchers) {
                buildAcNotices(voucher, orgFlexFields, keptEntryIds, newNotices);
            }
        }
        if (withCf) {
            deleteUncheckedNotices(CF_NOTICE, ids);
            Set<Long> keptEntryIds = getNoticeEntryIds(CF_NOTICE, ids);
            for (DynamicObject voucher : vouchers) {
                buildCfNotices(voucher, orgFlexFields, keptEntryIds, newNotices);
            }
        }
        if (!newNotices.isEmpty()) {
            // A single save covers the AC and CF notices of all vouchers.
            SaveServiceHelper.save(newNotices.toArray(new DynamicObject[0]));
        }
    }

    private static void buildAcNotices(DynamicObject voucher, Set<String> orgFlexFields, Set<Long> keptEntryIds,
                                       List<DynamicObject> newNotices) {
        long sendOrgId = voucher.getLong("org_id");
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject account = entry.getDynamicObject("account");
            // Entries with no account, with an account that does not send notices, or with a
            // surviving notice give no AC notice.
            if (account == null || !account.getBoolean("acnotice") || keptEntryIds.contains(entry.getLong("id"))) {
                continue;
            }
            long receiveOrgId = getReceiveOrgId(orgFlexFields, entry.getDynamicObject("assgrp"));
            // 0 means no org dimension was found. A counterpart that is the voucher's own org
            // gives no notice.
            if (receiveOrgId == 0L || receiveOrgId == sendOrgId) {
                continue;
            }
            String dc = getEntryDc(entry);
            // Any side other than "1" takes the credit amounts.
            boolean debit = "1".equals(dc);
            BigDecimal amount = entry.getBigDecimal(debit ? "debitori" : "creditori");
            BigDecimal locAmount = entry.getBigDecimal(debit ? "debitlocal" : "creditlocal");
            // The two copies differ only in org: first the sender's, then the receiver's.
            for (long orgId : new long[]{sendOrgId, receiveOrgId}) {
                DynamicObject notice = newNotice(AC_NOTICE, voucher, entry, orgId, receiveOrgId);
                notice.set("amount", amount);
                notice.set("locamount", locAmount);
                notice.set("currency", entry.getLong("currency_id"));
                notice.set("entrydc", dc);
                newNotices.add(notice);
            }
        }
    }

    private static void buildCfNotices(DynamicObject voucher, Set<String> orgFlexFields, Set<Long> keptEntryIds,
                                       List<DynamicObject> newNotices) {
        long sendOrgId = voucher.getLong("org_id");
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject cfItem = entry.getDynamicObject("maincfitem");
            BigDecimal cfAmount = entry.getBigDecimal("maincfamount");
            // A null or zero cash flow amount gives no CF notice.
            if (cfItem == null || !cfItem.getBoolean("notice") || cfAmount == null || cfAmount.signum() == 0
                    || keptEntryIds.contains(entry.getLong("id"))) {
                continue;
            }
            // The counterpart org is looked for in the cash flow dimensions first, then in the
            // entry's own dimensions.
            long receiveOrgId = getReceiveOrgId(orgFlexFields, entry.getDynamicObject("maincfassgrp"));
            if (receiveOrgId == 0L) {
                receiveOrgId = getReceiveOrgId(orgFlexFields, entry.getDynamicObject("assgrp"));
            }
            if (receiveOrgId == 0L || receiveOrgId == sendOrgId) {
                continue;
            }
            for (long orgId : new long[]{sendOrgId, receiveOrgId}) {
                DynamicObject notice = newNotice(CF_NOTICE, voucher, entry, orgId, receiveOrgId);
                // The cash flow amount is in the voucher's local currency.
                notice.set("amount", cfAmount);
                notice.set("locamount", cfAmount);
                notice.set("currency", voucher.getLong("localcur_id"));
                // Any direction other than "o" is stored as "i".
                notice.set("entrydc", "o".equals(cfItem.getString("direction")) ? "o" : "i");
                notice.set("maincfitem", cfItem.getLong("id"));
                newNotices.add(notice);
            }
        }
    }

    private static DynamicObject newNotice(String entityName, DynamicObject voucher, DynamicObject entry,
                                           long orgId, long receiveOrgId) {
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject(entityName);
        notice.set("org", orgId);
        notice.set("sendorg", voucher.getLong("org_id"));
        notice.set("receiveorg", receiveOrgId);
        notice.set("voucher", voucher.getLong("id"));
        notice.set("voucherentry", entry.getLong("id"));
        notice.set("localcur", voucher.getLong("localcur_id"));
        notice.set("account", entry.getLong("account_id"));
        notice.set("bookeddate", voucher.getDate("bookeddate"));
        // New notices start unchecked, so a later regenerate, delete or cancel may replace them.
        notice.set("checkstatus", "0");
        notice.set("checkout", "0");
        return notice;
    }

    /**
     * "1" for a debit entry, "-1" for a credit one; taken from the local amounts when the entry
     * has no side stored.
     */
    private static String getEntryDc(DynamicObject entry) {
        String dc = entry.getString("entrydc");
        if ("1".equals(dc) || "-1".equals(dc)) {
            return dc;
        }
        BigDecimal debitLocal = entry.getBigDecimal("debitlocal");
        // A null or zero debitlocal gives "-1", even when creditlocal is zero too.
        return debitLocal != null && debitLocal.signum() != 0 ? "1" : "-1";
    }

    /**
     * The org named by the first org-valued dimension of the group; 0 when there is none.
     */
    private static long getReceiveOrgId(Set<String> orgFlexFields, DynamicObject assgrp) {
        if (assgrp == null || orgFlexFields.isEmpty()) {
            return 0L;
        }
        String value = assgrp.getString("value");
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        // The first org-valued flex found wins. A value that is not a plain number makes
        // Long.parseLong throw, which rolls the whole message back in send.
        JSONObject values = JSON.parseObject(value);
        for (Map.Entry<String, Object> flex : values.entrySet()) {
            if (orgFlexFields.contains(flex.getKey()) && flex.getValue() != null
                    && !flex.getValue().toString().trim().isEmpty()) {
                return Long.parseLong(flex.getValue().toString().trim());
            }
        }
        return 0L;
    }

    /**
     * Flex fields of the dimension types whose values are orgs.
     */
    private static Set<String> getOrgFlexFields() {
        Set<String> flexFields = new HashSet<>();
        // Only dimension types whose value source is bos_org count. When there are none, every
        // entry yields receiving org 0 and no notice.
        for (DynamicObject type : QueryServiceHelper.query("bd_asstacttype", "flexfield,valuesource",
                new QFilter[]{new QFilter("valuesource", "=", "bos_org")})) {
            flexFields.add(type.getString("flexfield"));
        }
        return flexFields;
    }

    private static boolean isAtNoticeTime(DynamicObject voucher) {
        // The parameter is read per voucher's org, so vouchers of one message may use different
        // moments.
        Object timeParam = SystemParamHelper.getObjectParam(NoticeTimeEnum.PARAM_KEY, voucher.getLong("org_id"));
        return NoticeTimeEnum.getByValue(timeParam).isReached(voucher);
    }

    private static DynamicObject[] loadVouchers(Set<Long> voucherIds) {
        // Every field read from a voucher or entry later must be listed here.
        return BusinessDataServiceHelper.load("gl_voucher",
                "id,org,billstatus,ispost,localcur,bookeddate,entries.account,entries.assgrp,entries.currency,"
                        + "entries.entrydc,entries.debitori,entries.creditori,entries.debitlocal,entries.creditlocal,"
                        + "entries.maincfitem,entries.maincfassgrp,entries.maincfamount",
                new QFilter[]{new QFilter("id", "in", voucherIds)});
    }

    private static void deleteUncheckedNotices(String entityName, Set<Long> voucherIds) {
        // An empty set skips the delete call.
        if (voucherIds.isEmpty()) {
            return;
        }
        // Only notices with checkstatus "0" are deleted, in both copies. Checked notices stay.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("voucher", "in", voucherIds),
                new QFilter("checkstatus", "=", "0")});
    }

    private static Set<Long> getNoticeEntryIds(String entityName, Set<Long> voucherIds) {
        Set<Long> entryIds = new HashSet<>();
        // There is no status filter. This is called after the unchecked notices were deleted, so
        // only the survivors are returned.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "voucherentry",
                new QFilter[]{new QFilter("voucher", "in", voucherIds)})) {
            entryIds.add(row.getLong("voucherentry"));
        }
        return entryIds;
    }
}
