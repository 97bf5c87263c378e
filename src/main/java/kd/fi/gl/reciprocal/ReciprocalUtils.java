package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Reciprocal records (gl_acccurrent) and their write-offs (gl_reciprocal_log).
 * <p>
 * A record is one voucher entry (or opening row) on a reciprocal account: its amounts on its own
 * side (entrydc "1" debit, "-1" credit, red amounts negative) and what is left of them
 * (unverifyamountfor / unverifyamountlocal, same sign). Its status is "0" when nothing is written
 * off, "1" when part is, "2" when all is. Two records write each other off when their balances
 * (amount times side) have opposite signs; each write-off is one log holding the original amount
 * taken from both and the local amount taken from each.
 */
public class ReciprocalUtils {

    /**
     * Entity names are shared with the scheme run in this package.
     */
    static final String RECORD = "gl_acccurrent";
    static final String LOG = "gl_reciprocal_log";

    /**
     * Write-off types kept on the logs: by scheme run on schedule, from the page, manual from the
     * page, and by the business-number record an entry names.
     */
    static final String TYPE_SCHEME = "0";
    static final String TYPE_PAGE = "1";
    static final String TYPE_MANUAL = "2";
    static final String TYPE_BIZNUM = "3";

    /**
     * Status values are compared as strings. Only refreshStatus and fillRecord set them.
     */
    private static final String STATUS_NONE = "0";
    private static final String STATUS_PART = "1";
    private static final String STATUS_ALL = "2";

    /**
     * fillRecord reads every field listed here. A new voucher field it reads must be added, or the
     * load leaves it empty.
     */
    private static final String VOUCHER_FIELDS = "id,org,booktype,period,localcur,bizdate,bookeddate,billstatus,"
            + "entries.account,entries.assgrp,entries.currency,entries.entrydc,entries.debitori,entries.creditori,"
            + "entries.debitlocal,entries.creditlocal,entries.expiredate,entries.businessnum,entries.edescription";

    /**
     * One flex value per map entry: numbers are stored as base-data ids, anything else as text.
     */
    public static FlexEntireData buildFlexEntireData(Map<String, Object> flexValues) {
        FlexEntireData entireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(flexValues.size());
        for (Map.Entry<String, Object> flexValue : flexValues.entrySet()) {
            FlexEntireData.FlexData flexData = entireData.new FlexData(flexValue.getKey(), flexValue.getValue());
            // The kind is taken from the runtime value: Long 5 is stored as LONG, "5" as STRING,
            // and null as STRING.
            flexData.setDbType(flexValue.getValue() instanceof Number ? FlexEntireData.FlexFieldDataType.LONG
                    : FlexEntireData.FlexFieldDataType.STRING);
            flexDatas.add(flexData);
        }
        entireData.setFlexDatas(flexDatas);
        return entireData;
    }

    /**
     * The id of the dimension group holding these values, saved when new; 0 when there are none.
     */
    public static Long rebuildAssgrpId(Map<String, Object> flexValues) {
        // Null or empty values save no group and give 0.
        if (flexValues == null || flexValues.isEmpty()) {
            return 0L;
        }
        return FlexService.saveFlexData(getAssistType(), buildFlexEntireData(flexValues));
    }

    /**
     * Creates the records of the reciprocal-account entries of the submitted (or restored)
     * vouchers, and refreshes those not written off yet. Records that something was written off
     * from stay as they are; untouched records whose entry no longer has a reciprocal account go.
     */
    public static void processReciprocalRecord(Set<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", VOUCHER_FIELDS,
                new QFilter[]{new QFilter("id", "in", voucherIds)});
        // Keyed by entry id, one record per entry. A second record of the same entry replaces the
        // first here and is then neither refreshed nor deleted.
        Map<Long, DynamicObject> recordByEntry = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD, "id,voucherid,voucherentry,status",
                new QFilter[]{new QFilter("voucherid", "in", voucherIds)})) {
            recordByEntry.put(record.getLong("voucherentry"), record);
        }
        Set<Long> doneVoucherIds = new HashSet<>(vouchers.length);
        List<DynamicObject> saveRecords = new ArrayList<>();
        // One end date is taken for all records saved in this call.
        Date endDate = GLUtil.getEndDate();
        for (DynamicObject voucher : vouchers) {
            String billStatus = voucher.getString("billstatus");
            // Only vouchers in status B or C are handled. Others are not added to doneVoucherIds,
            // so their records are neither refreshed nor deleted.
            if (!"B".equals(billStatus) && !"C".equals(billStatus)) {
                continue;
            }
            doneVoucherIds.add(voucher.getLong("id"));
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                DynamicObject account = entry.getDynamicObject("account");
                // An entry whose account is not reciprocal gets no record. Its old record stays in
                // the map and is deleted below if untouched.
                if (account == null || !account.getBoolean("accheck")) {
                    continue;
                }
                // Removing it leaves in the map only records whose entry no longer qualifies or is
                // gone.
                DynamicObject record = recordByEntry.remove(entry.getLong("id"));
                // A record written off in part or in full is neither refilled nor deleted, so its
                // logs keep matching its amounts.
                if (record != null && !STATUS_NONE.equals(record.getString("status"))) {
                    continue;
                }
                if (record == null) {
                    record = BusinessDataServiceHelper.newDynamicObject(RECORD);
                }
                // Refilling resets the open amounts to the full amounts. That is only allowed
                // because the status is still "0".
                fillRecord(record, voucher, entry, endDate);
                saveRecords.add(record);
            }
        }
        List<Object> deleteIds = new ArrayList<>();
        for (DynamicObject record : recordByEntry.values()) {
            // Only untouched records of vouchers handled in this call are deleted.
            if (doneVoucherIds.contains(record.getLong("voucherid")) && STATUS_NONE.equals(record.getString("status"))) {
                deleteIds.add(record.getPkValue());
            }
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(RECORD), deleteIds.toArray());
        }
        if (!saveRecords.isEmpty()) {
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
    }

    private static void fillRecord(DynamicObject record, DynamicObject voucher, DynamicObject entry, Date endDate) {
        String dc = entry.getString("entrydc");
        // A missing or unknown side is derived from the local amounts: debitlocal 0 with
        // creditlocal 100 gives "-1".
        if (!"1".equals(dc) && !"-1".equals(dc)) {
            BigDecimal debitLocal = entry.getBigDecimal("debitlocal");
            dc = debitLocal != null && debitLocal.signum() != 0 ? "1" : "-1";
        }
        boolean debit = "1".equals(dc);
        // Amounts keep their sign, so a red entry has negative amounts. A null amount becomes 0.
        BigDecimal amountFor = nvl(entry.getBigDecimal(debit ? "debitori" : "creditori"));
        BigDecimal amountLocal = nvl(entry.getBigDecimal(debit ? "debitlocal" : "creditlocal"));
        record.set("org", voucher.getLong("org_id"));
        record.set("booktype", voucher.getLong("booktype_id"));
        record.set("period", voucher.getLong("period_id"));
        record.set("localcur", voucher.getLong("localcur_id"));
        record.set("bizdate", voucher.getDate("bizdate"));
        record.set("bookeddate", voucher.getDate("bookeddate"));
        record.set("voucherid", voucher.getLong("id"));
        record.set("voucherentry", entry.getLong("id"));
        record.set("account", entry.getLong("account_id"));
        record.set("assgrp", entry.getLong("assgrp_id"));
        record.set("currency", entry.getLong("currency_id"));
        record.set("entrydc", dc);
        record.set("amountfor", amountFor);
        record.set("amountlocal", amountLocal);
        // A new or refilled record starts with all of its amounts open.
        record.set("unverifyamountfor", amountFor);
        record.set("unverifyamountlocal", amountLocal);
        record.set("expiredate", entry.getDate("expiredate"));
        record.set("businessnum", entry.getString("businessnum"));
        record.set("description", entry.getString("edescription"));
        record.set("status", STATUS_NONE);
        record.set("uneffectivedate", endDate);
    }

    /**
     * Writes off each record against the record its entry names by business number, as far as the
     * smaller open amount goes. Only open records of the given vouchers take part, and a pair must
     * be in one currency with balances of opposite signs.
     */
    public static void doWriteOff(List<Long> voucherIds, Map<Long, Long> recordToOppRecord) {
        if (voucherIds == null || voucherIds.isEmpty() || recordToOppRecord == null || recordToOppRecord.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> records = new HashMap<>();
        // Only open and partly open records of the given vouchers are loaded. A pair naming a
        // record of another voucher is skipped.
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD,
                "id,voucherid,status,org,booktype,account,currency,localcur,entrydc,amountfor,amountlocal,unverifyamountfor,unverifyamountlocal",
                new QFilter[]{new QFilter("voucherid", "in", voucherIds), new QFilter("status", "!=", STATUS_ALL)})) {
            records.put(record.getLong("id"), record);
        }
        // Each changed record is saved once even when it is in several pairs.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        List<DynamicObject> logs = new ArrayList<>();
        long userId = ContextUtil.getUserId();
        Date now = new Date();
        // Pairs run in map order on the same objects, so a record in several pairs is reduced by
        // earlier pairs first. canPair then skips it once nothing is left.
        for (Map.Entry<Long, Long> pair : recordToOppRecord.entrySet()) {
            DynamicObject record = records.get(pair.getKey());
            DynamicObject oppRecord = records.get(pair.getValue());
            if (record == null || oppRecord == null || record == oppRecord
                    || record.getLong("currency_id") != oppRecord.getLong("currency_id")
                    || !canPair(record, oppRecord, true)) {
                continue;
            }
            // Open -300 against open 120 takes 120 from both, leaving -180 and 0.
            BigDecimal amount = openAmount(record).min(openAmount(oppRecord));
            // A business-number write-off has no scheme number.
            logs.add(writeOff(record, oppRecord, amount, TYPE_BIZNUM, null, userId, now));
            changed.put(record.getLong("id"), record);
            changed.put(oppRecord.getLong("id"), oppRecord);
        }
        save(changed.values(), logs);
    }

    /**
     * Undoes the write-offs: gives each log's amounts back to both of its records, sets their
     * status again and deletes the logs.
     */
    public static void doUnWriteOff(List<Long> reciprocalLogIds) {
        if (reciprocalLogIds == null || reciprocalLogIds.isEmpty()) {
            return;
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG,
                "id,buyerentry,writeoffentry,amountfor,buyeramountlocal,writeoffamountlocal",
                new QFilter[]{new QFilter("id", "in", reciprocalLogIds)});
        // Unknown ids alone mean there is nothing to give back or delete.
        if (logs.length == 0) {
            return;
        }
        Set<Long> recordIds = new HashSet<>(logs.length * 2);
        for (DynamicObject log : logs) {
            recordIds.add(log.getLong("buyerentry"));
            recordIds.add(log.getLong("writeoffentry"));
        }
        Map<Long, DynamicObject> records = new HashMap<>(recordIds.size());
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD, "id,status,amountfor,amountlocal,unverifyamountfor,unverifyamountlocal",
                new QFilter[]{new QFilter("id", "in", recordIds)})) {
            records.put(record.getLong("id"), record);
        }
        // A record named by several logs gets all of their amounts back.
        for (DynamicObject log : logs) {
            BigDecimal amountFor = nvl(log.getBigDecimal("amountfor"));
            // Both records get the same original amount back, but each gets its own local amount.
            restore(records.get(log.getLong("buyerentry")), amountFor, nvl(log.getBigDecimal("buyeramountlocal")));
            restore(records.get(log.getLong("writeoffentry")), amountFor, nvl(log.getBigDecimal("writeoffamountlocal")));
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
        }
        // Logs are deleted only after their records are saved.
        Object[] logIds = new Object[logs.length];
        for (int i = 0; i < logs.length; i++) {
            logIds[i] = logs[i].getPkValue();
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(LOG), logIds);
    }

    private static void restore(DynamicObject record, BigDecimal amountFor, BigDecimal amountLocal) {
        if (record == null) {
            return;
        }
        // The amount is added back with the record's sign. Amount -500, open -300, log 200 gives
        // -300 + 200 × -1 = -500, so the status returns to "0".
        record.set("unverifyamountfor", nvl(record.getBigDecimal("unverifyamountfor"))
                .add(amountFor.multiply(BigDecimal.valueOf(forSign(record)))));
        record.set("unverifyamountlocal", nvl(record.getBigDecimal("unverifyamountlocal"))
                .add(amountLocal.multiply(BigDecimal.valueOf(localSign(record)))));
        refreshStatus(record);
    }

    /**
     * The open original amount of the record, without sign.
     */
    static BigDecimal openAmount(DynamicObject record) {
        return nvl(record.getBigDecimal("unverifyamountfor")).abs();
    }

    /**
     * Sign of the record's balance: its amount's sign on the debit side, the opposite on the
     * credit side.
     */
    static int balanceSign(DynamicObject record) {
        // Debit 100 gives +1, credit 100 gives -1, and credit -100 (red) gives +1.
        int sign = forSign(record);
        return "-1".equals(record.getString("entrydc")) ? -sign : sign;
    }

    /**
     * Whether the two open records may write each other off: balances of opposite signs, and
     * opposite sides unless same-side red and blue amounts are allowed.
     */
    static boolean canPair(DynamicObject record, DynamicObject oppRecord, boolean sameSideAllowed) {
        // A record with nothing left open never pairs.
        if (openAmount(record).signum() == 0 || openAmount(oppRecord).signum() == 0) {
            return false;
        }
        // A product of 0 or more means equal signs, or a zero sign, so no pair.
        if (balanceSign(record) * balanceSign(oppRecord) >= 0) {
            return false;
        }
        // When allowed, debit 100 and debit -100 pair. doWriteOff always allows it.
        return sameSideAllowed || !record.getString("entrydc").equals(oppRecord.getString("entrydc"));
    }

    /**
     * Takes the original amount from both records (and the matching local amount from each) and
     * returns the log of it, not saved yet. The record with the positive balance is the buyer.
     */
    static DynamicObject writeOff(DynamicObject record, DynamicObject oppRecord, BigDecimal amountFor, String type,
                                  String schemeNumber, long userId, Date date) {
        // canPair has ensured exactly one balance is positive. That record becomes the buyer, the
        // other the seller.
        DynamicObject buyer = balanceSign(record) > 0 ? record : oppRecord;
        DynamicObject seller = buyer == record ? oppRecord : record;
        // Local amounts are taken separately because each record has its own ratio of local to
        // original amount.
        BigDecimal buyerLocal = take(buyer, amountFor);
        BigDecimal sellerLocal = take(seller, amountFor);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("org", buyer.getLong("org_id"));
        log.set("booktype", buyer.getLong("booktype_id"));
        log.set("account", buyer.getLong("account_id"));
        log.set("currency", buyer.getLong("currency_id"));
        log.set("buyerentry", buyer.getLong("id"));
        log.set("writeoffentry", seller.getLong("id"));
        log.set("amountfor", amountFor);
        log.set("buyeramountlocal", buyerLocal);
        log.set("writeoffamountlocal", sellerLocal);
        log.set("writeofftype", type);
        log.set("scheme", schemeNumber);
        log.set("writeoffdate", date);
        log.set("writeoffuser", userId);
        return log;
    }

    /**
     * Takes the original amount off the record's open amounts and returns the local amount taken:
     * all that is left when the original amount is used up, else its share of the local amount.
     */
    private static BigDecimal take(DynamicObject record, BigDecimal amountFor) {
        BigDecimal openFor = openAmount(record);
        BigDecimal openLocal = nvl(record.getBigDecimal("unverifyamountlocal")).abs();
        BigDecimal local;
        // Taking the whole open amount clears all open local, so rounding leaves no remainder.
        if (amountFor.compareTo(openFor) >= 0) {
            local = openLocal;
        } else {
            // The share is based on the full amounts, at the local currency's precision (2 when
            // unknown). 300 of 1000 original against 7000 local gives 2100, capped at the open
            // local.
            BigDecimal totalFor = nvl(record.getBigDecimal("amountfor")).abs();
            BigDecimal totalLocal = nvl(record.getBigDecimal("amountlocal")).abs();
            DynamicObject localCur = record.getDynamicObject("localcur");
            int scale = localCur == null ? 2 : localCur.getInt("amtprecision");
            // An original total of 0 gives no local share.
            local = totalFor.signum() == 0 ? BigDecimal.ZERO
                    : amountFor.multiply(totalLocal).divide(totalFor, scale, RoundingMode.HALF_UP).min(openLocal);
        }
        // The amount is subtracted with the record's sign. Open -500 less 200 gives -500 - 200 ×
        // -1 = -300.
        record.set("unverifyamountfor", nvl(record.getBigDecimal("unverifyamountfor"))
                .subtract(amountFor.multiply(BigDecimal.valueOf(forSign(record)))));
        record.set("unverifyamountlocal", nvl(record.getBigDecimal("unverifyamountlocal"))
                .subtract(local.multiply(BigDecimal.valueOf(localSign(record)))));
        refreshStatus(record);
        return local;
    }

    private static void refreshStatus(DynamicObject record) {
        BigDecimal openFor = nvl(record.getBigDecimal("unverifyamountfor"));
        BigDecimal openLocal = nvl(record.getBigDecimal("unverifyamountlocal"));
        // Status is "2" only when both original and local are 0. Open 0 with 0.01 local left stays
        // "1".
        if (openFor.signum() == 0 && openLocal.signum() == 0) {
            record.set("status", STATUS_ALL);
        } else if (openFor.compareTo(nvl(record.getBigDecimal("amountfor"))) == 0
                && openLocal.compareTo(nvl(record.getBigDecimal("amountlocal"))) == 0) {
            record.set("status", STATUS_NONE);
        } else {
            record.set("status", STATUS_PART);
        }
    }

    /**
     * Saves the changed records and the new logs.
     */
    static void save(Collection<DynamicObject> records, List<DynamicObject> logs) {
        // Records and logs are saved in two separate calls, records first.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A zero original amount falls back to the local sign, and then to +1.
     */
    private static int forSign(DynamicObject record) {
        int sign = nvl(record.getBigDecimal("amountfor")).signum();
        return sign != 0 ? sign : localSign(record);
    }

    private static int localSign(DynamicObject record) {
        int sign = nvl(record.getBigDecimal("amountlocal")).signum();
        return sign != 0 ? sign : 1;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A new entity type is built on each call, pointing at T_GL_ASSIST on the gl route.
     */
    private static MainEntityType getAssistType() {
        MainEntityType assistType = new MainEntityType();
        assistType.setAlias("T_GL_ASSIST");
        assistType.setDBRouteKey("gl");
        return assistType;
    }
}
