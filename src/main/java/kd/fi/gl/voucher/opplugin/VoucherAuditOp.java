/*
 * Audits vouchers: loads errorstatus and adds the audit and error-check validators. After the
 * transaction, it runs syncbookvoucher on the audited vouchers whose org has an enabled ontime
 * rule tied to audit. Whether an org has such a rule is cached in LocalCacheHelper under the
 * SYS_PARAM prefix, KEY and the org id, so the database query runs only on a cache miss.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;
import kd.fi.gl.voucher.validate.VoucherAuditCheckErrorValidator;
import kd.fi.gl.voucher.validate.VoucherAuditValidator;

/**
 * 凭证审核
 */
public class VoucherAuditOp extends AbstractVoucherServicePlugIn {

    /**
     * Combined with the org id, forms the cache key that stores whether an org has an
     * audit-triggered rule.
     */
    private static final String KEY = "voucher-rule-audit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("errorstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new VoucherAuditValidator());
        e.getValidators().add(new VoucherAuditCheckErrorValidator());
    }

    protected String getVoucherAction() {
        return "audit";
    }

    /**
     * After auditing, runs syncbookvoucher on the vouchers of the batch whose org has such a
     * rule. Each voucher's own org decides this for that voucher.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        if (bills != null && bills.length > 0) {
            List<Long> list = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long orgId = bill.getLong("org.id");
                // A null from the cache means the org has not been looked up yet. Both true and
                // false are stored, so orgs without rules also skip the query on later audits.
                Boolean exist = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.SYS_PARAM, KEY, orgId), Boolean.class);
                if (exist == null) {
                    exist = getVoucherRule(orgId);
                    LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.SYS_PARAM, KEY, orgId), exist);
                }
                if (exist) {
                    list.add(bill.getLong("id"));
                }
            }
            if (!list.isEmpty()) {
                // ignoreValidation is set to true for the follow-up operation on vouchers that
                // this audit has just passed, and the real-time variable is set to an empty
                // string.
                OperateOption option = OperateOption.create();
                option.setVariableValue(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName(), "");
                option.setVariableValue("ignoreValidation", "true");
                OperationServiceHelper.executeOperate("syncbookvoucher", "gl_voucher", list.toArray(new Long[0]), option);
            }
        }
    }

    /**
     * Matches rule conditions with exeway ontime, enable true and strikeopre audit, limited by the
     * base data filter to those visible to the org; returns true when at least one exists.
     */
    private boolean getVoucherRule(Long orgId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("exeway", "=", "ontime"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("strikeopre", "=", "audit"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
        return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
    }
}
