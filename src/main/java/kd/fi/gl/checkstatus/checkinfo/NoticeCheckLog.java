/*
 * Records one matched group: own-side and opposite-side entries, each mapped to its voucher id,
 * the union of all their entry ids, and whether the match used local currency. getLogDynObj turns
 * this into a new log record with one row per entry on each side. Equality and hashing use only
 * the entry-id union, so two logs with the same entries are equal even if the sides are swapped or
 * the currency flag differs, and NoticeCheckContext keeps just one of them.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 缓存中的勾稽日志，最终通过该类的方法生成日志对象
 */
public class NoticeCheckLog {

    /**
     * 勾稽组中所有分录的id集合
     */
    private final Set<Long> allEntryIds;

    /**
     * 本方分录id到对应凭证id的map
     */
    private final Map<Long, Long> entryId2voucherId;

    /**
     * 对方分录id到对应凭证id的map
     */
    private final Map<Long, Long> opEntryId2opVoucherId;

    /**
     * 标志当前是否通过本位币匹配的
     */
    private final Boolean isLocCurrency;

    public NoticeCheckLog(List<AbstractNotice> notices, List<AbstractNotice> opNotices,
                          Boolean isLocCurrency) {
        int size = notices.size();
        int opSize = opNotices.size();
        // Presized to the combined input size. Duplicate entries shrink the set but not its
        // capacity.
        allEntryIds = new HashSet<>(size + opSize);
        entryId2voucherId = new HashMap<>(size);
        opEntryId2opVoucherId = new HashMap<>(opSize);
        for (AbstractNotice notice : notices) {
            allEntryIds.add(notice.getEntryId());
            // If an entry id repeats, the last voucher id wins. An entry listed on both sides
            // appears once in allEntryIds but in both maps.
            entryId2voucherId.put(notice.getEntryId(), notice.getVoucherId());
        }
        for (AbstractNotice opNotice : opNotices) {
            allEntryIds.add(opNotice.getEntryId());
            opEntryId2opVoucherId.put(opNotice.getEntryId(), opNotice.getVoucherId());
        }
        // Boxed, so it may be null and is written to loccheck as given.
        this.isLocCurrency = isLocCurrency;
    }

    public Set<Long> getAllEntryIds() {
        return allEntryIds;
    }

    public final DynamicObject getLogDynObj(String logEntityName) {
        // The new record is only built here, not saved; saving is up to the caller.
        DynamicObject logDynObj = BusinessDataServiceHelper.newDynamicObject(logEntityName);
        DynamicObjectCollection logEntries = logDynObj.getDynamicObjectCollection("logentry");
        // Rows follow HashMap iteration order, not the order of the input list.
        entryId2voucherId.forEach((key, value) -> {
            DynamicObject newRow = logEntries.addNew();
            newRow.set("vchentryid", key);
            newRow.set("voucherid", value);
        });
        DynamicObjectCollection opLogEntries = logDynObj.getDynamicObjectCollection("oplogentry");
        opEntryId2opVoucherId.forEach((key, value) -> {
            DynamicObject newRow = opLogEntries.addNew();
            newRow.set("opvchentryid", key);
            newRow.set("opvoucherid", value);
        });
        logDynObj.set("loccheck", isLocCurrency);
        return logDynObj;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NoticeCheckLog that = (NoticeCheckLog) o;
        // Only the union of entry ids is compared; the voucher maps and isLocCurrency play no
        // part.
        return Objects.equals(allEntryIds, that.allEntryIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(allEntryIds);
    }

    public Map<Long, Long> getEntryId2voucherId() {
        return entryId2voucherId;
    }

    public Map<Long, Long> getOpEntryId2opVoucherId() {
        return opEntryId2opVoucherId;
    }
}
