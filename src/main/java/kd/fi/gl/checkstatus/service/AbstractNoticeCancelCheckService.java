/*
 * Cancels matching for a batch of notice records. It keeps those with checkstatus "1", loads every
 * log whose own or opposite side holds one of their entries, and resets the status to "0" for all
 * entries in those logs plus the given ones. It then deletes the logs, all inside a new
 * transaction. Subclasses supply the table and the log entity. The result is the records that were
 * checked, or an empty list when the configuration is blank or nothing applies; errors roll back
 * and are rethrown.
 */
package kd.fi.gl.checkstatus.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 通知单取消勾稽时，更新状态的服务类
 */
@SuppressWarnings("unchecked")
public abstract class AbstractNoticeCancelCheckService {

    private static final Log LOGGER = LogFactory.getLog(AbstractNoticeCancelCheckService.class);

    /**
     * 通知单反勾稽
     */
    public List<DynamicObject> excute(DynamicObject[] datas) {
        // Stays null only on the exception path, which rethrows, so a normal return is never null.
        List list = null;
        String dbTableName = getDbTableName();
        if (StringUtils.isBlank(dbTableName)) {
            LOGGER.error(ResManager.loadKDString("反勾稽服务对应的表名不存在", "AbstractNoticeCancelCheckService_0", "fi-gl-opplugin", new Object[0]));
            return Collections.emptyList();
        }
        String checkLogEntity = getCheckLogEntity();
        if (StringUtils.isBlank(checkLogEntity)) {
            LOGGER.error(ResManager.loadKDString("反勾稽服务对应的勾稽信息实体不存在", "AbstractNoticeCancelCheckService_1", "fi-gl-opplugin", new Object[0]));
            return Collections.emptyList();
        }
        // Runs in its own new transaction, so a rollback here does not depend on the caller's
        // transaction.
        TXHandle handle = TX.requiresNew();
        try {
            // Records not in the checked state are ignored.
            List<DynamicObject> checkedDatas = Stream.of(datas).filter(x -> "1".equals(x.getString("checkstatus")))
                    .collect(Collectors.toList());

            //被反勾稽的分录id集合
            Set<Long> entryIds = checkedDatas.stream().map(x -> x.getLong("voucherentry")).collect(Collectors.toSet());

            // Returns before any database work; the finally block still closes the transaction
            // handle.
            if (entryIds.isEmpty()) return Collections.emptyList();

            //勾稽日志本方分录id字段
            String entryIdField = String.join(".", "logentry", "vchentryid");
            //勾稽日志对方分录id字段
            String opEntryIdField = String.join(".", "oplogentry", "opvchentryid");

            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(entryIdField, "in", entryIds);
            // The two conditions are joined with or, so a log matches when either side holds one
            // of the entries.
            qfBuilder.or(opEntryIdField, "in", entryIds);
            DynamicObject[] checkLogs = BusinessDataServiceHelper.load(checkLogEntity,
                    String.join(",", entryIdField, opEntryIdField),
                    qfBuilder.toArray());

            Set<Long> allEntryIds = new HashSet<>(checkLogs.length * 2);
            // Pulls in every partner entry from the matched logs. For example, cancelling entry 10
            // in a log holding 10 and 11 on its own side and 20 on the opposite side resets 10, 11
            // and 20.
            for (DynamicObject checkLog : checkLogs) {
                allEntryIds.addAll(checkLog.getDynamicObjectCollection("logentry").stream()
                        .map(x -> x.getLong("vchentryid")).collect(Collectors.toSet()));
                allEntryIds.addAll(checkLog.getDynamicObjectCollection("oplogentry").stream()
                        .map(x -> x.getLong("opvchentryid")).collect(Collectors.toSet()));
            }
            // The given entries are added even if no log mentions them, so their status is reset
            // anyway.
            allEntryIds.addAll(entryIds);

            //分录id集合
            if (allEntryIds.isEmpty()) return Collections.emptyList();

            //sql更新勾稽状态
            DBRoute dbRoute = DBRoute.of("fi");
            // The ids are written straight into the SQL text, so the IN list grows with the batch
            // size.
            String entryIdInSql = StringUtils.join(allEntryIds.toArray(), ",");
            String updateSql = "update " + dbTableName + " set fcheckstatus = ? "
                    + (dbTableName.equals("t_gl_acnotice") ? ", fpeerdesc=' '" : "") + " where fvoucherentryid in (" + entryIdInSql + ")";
            // The single bound parameter sets fcheckstatus to "0".
            DB.execute(dbRoute, updateSql, new Object[]{"0"});
            //删除勾稽日志
            Object[] logPkValues = Arrays.stream(checkLogs).map(DataEntityBase::getPkValue).toArray();
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(checkLogEntity), logPkValues);
            list = checkedDatas;
        } catch (Exception e) {
            // Marks the transaction for rollback, so the status update and the log deletion are
            // undone together before the error is logged and rethrown.
            handle.markRollback();
            LOGGER.error(GLUtil.printError(e));
            throw e;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
        return list;
    }

    /**
     * 返回勾稽日志实体
     */
    protected abstract String getCheckLogEntity();

    /**
     * 返回具体的内部单据的数据表名
     *
     * @return 例如：应收应付通知单：t_gl_acnotice
     */
    protected abstract String getDbTableName();

}
