package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;
import kd.fi.gl.checkstatus.unit.AbstractNoticeCheckLogicUnit;
import kd.fi.gl.util.GLUtil;

/**
 * Notice check service: runs the logic units of the check type in turn, saves the check logs and
 * updates the check status.
 */
public abstract class AbstractNoticeCheckService {

    private static final Log LOGGER = LogFactory.getLog(AbstractNoticeCheckService.class);

    /**
     * Pairs the unchecked notices (only those of the given org when it is above 0) through the
     * logic units of the check type. Every group found gets one relation log, and every entry of
     * the group, on either side and in any org's copy, gets check status "1"; both are written in
     * a new transaction. Every given notice whose entry was checked is marked "1"; those of the
     * given org (all when it is 0) are returned.
     */
    public List<DynamicObject> excute(DynamicObject[] notices, String checkType, long excuteOrgId) {
        // Nothing to check gives an empty list without opening a transaction.
        if (notices == null || notices.length == 0) {
            return Collections.emptyList();
        }
        String dbTableName = getEntityDbTableName();
        String logEntityName = getLogEntityName();
        // An org id of 0 or below means every given notice is in scope.
        DynamicObject[] scopeNotices = excuteOrgId > 0
                ? Stream.of(notices).filter(x -> x.getLong("org_id") == excuteOrgId).toArray(DynamicObject[]::new)
                : notices;
        // The context removes matched notices from this list, so it gets a list of its own.
        List<AbstractNotice> readyCheckDatas = new ArrayList<>(convertToAbstractNoticeWithOutChecked(scopeNotices));
        // When every notice in scope is already checked, nothing runs and nothing is written.
        if (readyCheckDatas.isEmpty()) {
            return Collections.emptyList();
        }
        NoticeCheckContext checkContext = new NoticeCheckContext(readyCheckDatas, getMulCheckEnable(checkType),
                getEntityName(), checkType);
        checkContext.setLocalCurrencyCheckEnable(getInitLocCurrencyCheckEnable(excuteOrgId));
        // The units share one context and run in list order; a unit sees what earlier units
        // matched.
        for (AbstractNoticeCheckLogicUnit unit : getLogicUnits(checkType)) {
            unit.doAction(checkContext);
        }
        Set<NoticeCheckLog> checkLogs = checkContext.getCheckLogs();
        // No group found means no transaction and no status change.
        if (checkLogs.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> checkedEntryIds = checkContext.getCompletedEntryIds();
        // A new transaction, so the logs and status marks commit on their own, whatever the
        // caller's transaction does later.
        TXHandle handle = TX.requiresNew();
        try {
            DynamicObject[] logDynObjs = checkLogs.stream().map(x -> x.getLogDynObj(logEntityName))
                    .toArray(DynamicObject[]::new);
            SaveServiceHelper.save(logDynObjs);
            // The first parameter fills fcheckstatus, and the entry ids follow in the order of the
            // "?" marks.
            List<Object> params = new ArrayList<>(checkedEntryIds.size() + 1);
            params.add("1");
            params.addAll(checkedEntryIds);
            // One mark per entry id: three ids give "?,?,?".
            String marks = checkedEntryIds.stream().map(x -> "?").collect(Collectors.joining(","));
            String updateSql = "update " + dbTableName + " set fcheckstatus = ? where fvoucherentryid in (" + marks + ")";
            DB.execute(DBRoute.of("fi"), updateSql, params.toArray());
        } catch (Exception e) {
            // Marking rollback before close undoes both the saved logs and the status update
            // together; the exception still reaches the caller.
            handle.markRollback();
            LOGGER.error(GLUtil.printError(e));
            throw e;
        } finally {
            // Closing without a rollback mark commits.
            handle.close();
        }
        List<DynamicObject> result = new ArrayList<>(checkedEntryIds.size());
        // Walks all given notices, not only those in scope, and matches by voucher entry.
        for (DynamicObject notice : notices) {
            if (checkedEntryIds.contains(notice.getLong("voucherentry"))) {
                // Every copy is checked in the table; only the copies of the given org are returned.
                notice.set("checkstatus", "1");
                if (excuteOrgId <= 0 || notice.getLong("org_id") == excuteOrgId) {
                    result.add(notice);
                }
            }
        }
        return result;
    }

    /**
     * The unchecked notices, wrapped for checking.
     */
    protected abstract List<AbstractNotice> convertToAbstractNoticeWithOutChecked(DynamicObject[] notices);

    /**
     * The logic units of the check type, in the order they run.
     */
    protected abstract List<AbstractNoticeCheckLogicUnit> getLogicUnits(String checkType);

    /**
     * Table of the notice entity, e.g. t_gl_acnotice.
     */
    protected abstract String getEntityDbTableName();

    /**
     * Entity of the check logs.
     */
    protected abstract String getLogEntityName();

    /**
     * Whether one notice may be checked against several.
     */
    protected abstract boolean getMulCheckEnable(String checkType);

    /**
     * Whether local currency amounts may be matched.
     */
    protected abstract boolean getInitLocCurrencyCheckEnable(long excuteOrgId);

    /**
     * The notice entity.
     */
    protected abstract String getEntityName();
}
