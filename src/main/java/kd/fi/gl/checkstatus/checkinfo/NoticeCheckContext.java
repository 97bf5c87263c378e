/*
 * Shared state for one matching run: the pending notices, the logs of matched groups, the ids of
 * entries already matched, and the run's flags. Each check step reports its new logs through
 * update, which stores them, records their entry ids and removes the matched notices from the
 * pending list, so later steps only see what is still unmatched.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoticeCheckContext {
    /**
     * 待勾稽的数据，该部分数据是经过基础过滤之后剩下的集合
     */
    private final List<AbstractNotice> readyCheckDatas;
    /**
     * 具体的勾稽log
     */
    private final Set<NoticeCheckLog> logs;
    /**
     * 已经勾稽过的分录id
     */
    private final Set<Long> completedEntryIds;
    /**
     * 是否允许一对多
     */
    private final boolean mulCheckEnable;
    /**
     * 是否允许本位币勾稽
     */
    private boolean localCurrencyCheckEnable;
    /**
     * 勾稽实体名称
     */
    private final String entityName;
    /**
     * 手工/自动/半自动
     */
    private String checkType;

    public NoticeCheckContext(List<AbstractNotice> readyCheckDatas, boolean mulCheckEnable, String entityName, String checkType) {
        // The list is kept by reference and shrunk in place by update, so the caller's list
        // changes too and must support removal.
        this.readyCheckDatas = readyCheckDatas;
        // Both sets are presized from the starting number of pending notices.
        this.logs = new HashSet<>(readyCheckDatas.size());
        this.completedEntryIds = new HashSet<>(readyCheckDatas.size());
        this.mulCheckEnable = mulCheckEnable;
        // Always starts as false and only changes through the setter.
        this.localCurrencyCheckEnable = false;
        this.entityName = entityName;
        this.checkType = checkType;
    }

    public final List<AbstractNotice> getReadyCheckDatas() {
        return readyCheckDatas;
    }

    public final Set<NoticeCheckLog> getCheckLogs() {
        return logs;
    }

    public final Set<Long> getCompletedEntryIds() {
        return completedEntryIds;
    }


    public final boolean isMulCheckEnable() {
        return mulCheckEnable;
    }


    public final boolean isLocalCurrencyCheckEnable() {
        return localCurrencyCheckEnable;
    }


    public final void setLocalCurrencyCheckEnable(boolean localCurrencyCheckEnable) {
        this.localCurrencyCheckEnable = localCurrencyCheckEnable;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * 是否手工勾稽
     */
    public boolean isManualCheck() {
        // Only "checktype_manual" returns true; auto, semi-auto and a null check type return
        // false.
        return "checktype_manual".equals(checkType);
    }

    public final void update(Set<NoticeCheckLog> logs) {
        // A null or empty batch leaves the context unchanged.
        if (logs == null || logs.isEmpty()) return;
        //缓存勾稽日志信息
        this.logs.addAll(logs);
        for (NoticeCheckLog log : logs) {
            completedEntryIds.addAll(log.getAllEntryIds());
        }
        //从待勾稽数据中移除已经勾稽的分录
        readyCheckDatas.removeIf(x -> completedEntryIds.contains(x.getEntryId()));
    }
}
