/*
 * Checks a batch of vouchers before they are brought back from the cancelled state into effect.
 * validate reads each voucher's stored status through VoucherUtils.getStatusFromDB and runs
 * checkReci over every entry. It then tests each voucher in turn for existence, a closed period
 * and a disabled book, and finally checks its status through the overridable validateHandle.
 * checkReci gathers the accounts whose reciprocal initialization does not cover the voucher period
 * and leaves that list in ThreadCache under RECIPROTAL_INIT_STATE_EKY, where later code in the
 * same thread can read it.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 反作废校验器
 */
public class VoucherAntiCancelValidator extends AbstractValidator {

    /**
     * ThreadCache key under which checkReci stores the account id list; any reader must use this
     * exact string.
     */
    private static final String RECIPROTAL_INIT_STATE_EKY = "voucher-reciprotal-status-key";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("凭证生效", "VoucherAntiCancelValidator_0", "fi-gl-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        // Map from voucher id to the status held in storage; a voucher flagged as loaded from the
        // database but absent here is reported as deleted below.
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
        // 检查往来类科目是否已经结束往来初始化
        checkReci();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(voucher.getLong("id"))) {
                addErrorMessage(entity, ResManager.loadKDString("该条数据不存在，可能被删除了", "VoucherAntiCancelValidator_1", "fi-gl-opplugin", new Object[0]));
            } else {
                // Each voucher's book is loaded from cache one at a time, so that its current
                // period can be compared with the voucher's period.
                DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"), "gl_accountbook");
                Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
                Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");

                List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
                // A period counts as closed only when its id is below the book's current period
                // and it is not in the open list; e.g. with current period 5 and open periods [3],
                // a voucher in period 3 passes and one in period 4 is rejected.
                if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
                    addMessage(entity, ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherAntiCancelValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    String enable = book.getString("enable");
                    if ("0".equals(enable)) {
                        addMessage(entity, ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherAntiCancelValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        // The stored status wins; the in-memory billstatus is used only when the
                        // map has no value, such as for a voucher not yet saved.
                        String status = map.get(voucher.getLong("id")) != null ? map.get(voucher.getLong("id")) : voucher.getString("billstatus");
                        // 可以在子类增加额外检查的状态
                        validateHandle(entity, status);
                    }
                }
            }
        }
    }

    /**
     * The default rule rejects every status except "D"; a subclass may override this to add checks
     * and receives the status already resolved in validate.
     */
    protected void validateHandle(ExtendedDataEntity voucher, String status) {
        if (checkStatus(status)) {
            addErrorMessage(voucher, ResManager.loadKDString("该凭证状态不允许生效。", "VoucherAntiCancelValidator_4", "fi-gl-opplugin", new Object[0]));
        }
    }

    /**
     * Returns true, meaning not allowed, for any status other than "D", including null.
     */
    private boolean checkStatus(String status) {
        if ("D".equals(status)) { //作废
            return false;
        }
        return true;
    }

    /**
     * Makes two passes over all entries: the first gathers the master ids of accounts with accheck
     * set, and the second matches each such entry against gl_reci_init_state rows keyed by org,
     * book type and account master id.
     */
    private void checkReci() {
        //筛选往来科目
        List<Long> acctIds = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entries");
            for (DynamicObject entry : col) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (null != acct && acct.getBoolean("accheck")) {
                    acctIds.add(acct.getLong("masterid"));
                }
            }
        }

        //查询往来科目初始化
        Map<String, DynamicObject> map = new HashMap<>();
        // The query is skipped when no account qualifies, so no in filter is built on an empty
        // list; the map then stays empty and every checked account is listed below.
        if (!acctIds.isEmpty()) {
            QFilter facctId = new QFilter("account.masterid", "in", acctIds);
            DynamicObjectCollection col = QueryServiceHelper.query("gl_reci_init_state", "org,booktype,account.masterid,endinitperiod,isendinit", new QFilter[]{facctId});
            for (DynamicObject obj : col) {
                // The key has the form org-booktype-masterid, e.g. "100-2-300", and the second
                // pass builds the same shape from the voucher's org.id and booktype.id. If several
                // rows share a key, the last one read is kept.
                String key = obj.getLong("org") + "-" + obj.getLong("booktype") + "-" + obj.getLong("account.masterid");
                map.put(key, obj);
            }
        }

        //校验没有通过的科目
        List<Long> acctId_no = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entries");
            for (DynamicObject entry : col) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (null != acct && acct.getBoolean("accheck")) {
                    long acctId = acct.getLong("id");
                    String key = obj.getLong("org.id") + "-" + obj.getLong("booktype.id") + "-" + acct.getLong("masterid");
                    if (map.containsKey(key)) {
                        DynamicObject reci = map.get(key);
                        long period = obj.getLong("period.id");
                        long initPeriod = reci.getLong("endinitperiod");
                        // Only voucher periods before endinitperiod matter: a finished
                        // initialization adds a message to the voucher, and an unfinished one
                        // lists the account. Periods at or after endinitperiod add nothing.
                        if (period < initPeriod) {
                            boolean isEndInit = reci.getBoolean("isendinit");
                            if (isEndInit) {
                                addMessage(dataEntity, ResManager.loadKDString("科目已经结束往来初始化，不允许提交凭证", "VoucherAntiCancelValidator_5", "fi-gl-opplugin", new Object[0]));
                            } else {
                                // The list holds the account's own id, not its masterid, and may
                                // repeat an id that appears on several entries or vouchers.
                                acctId_no.add(acctId);
                            }
                        }
                    } else {
                        //没有初始化的科目
                        acctId_no.add(acctId);
                    }

                }
            }
        }

        // The list is stored even when it is empty.
        ThreadCache.put(RECIPROTAL_INIT_STATE_EKY, acctId_no);
    }
}
