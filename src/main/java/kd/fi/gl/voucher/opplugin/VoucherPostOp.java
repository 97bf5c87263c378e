/*
 * Handles voucher posting: it adds two fields to the ones the base plug-in loads, attaches the
 * post validator and reports the action "post" to the base plug-in. After the transaction it
 * collects the posted vouchers whose org has an enabled "ontime" rule triggered by posting. It
 * then runs syncbookvoucher on them with validation turned off. The per-org rule check is kept in
 * the local cache, so the query runs once per org while the entry lasts.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;
import kd.fi.gl.voucher.validate.VoucherPostValidator;

public class VoucherPostOp extends AbstractVoucherServicePlugIn {
    /**
     * Key segment for the cached per-org rule result.
     */
    private static final String KEY = "voucher-rule-post";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();

        keys.add("ischeck");
        keys.add("posttime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new VoucherPostValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "post";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        if (bills != null && bills.length > 0) {
            // 如果过账生成账簿凭证，结算同步到账簿凭证
            List<Long> list = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                Long orgId = bill.getLong("org.id");

                // A cached false is reused too, so an org without a rule is not queried again. A
                // rule enabled later is seen only after the cache entry is gone.
                Boolean exsit = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.SYS_PARAM, KEY, orgId), Boolean.class);
                if (exsit == null) {
                    exsit = getVoucherRule(orgId);
                    LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.SYS_PARAM, KEY, orgId), exsit);
                }

                if (exsit) {
                    // The org's cached result decides for every bill of that org.
                    list.add(bill.getLong("id"));
                }
            }

            if (!list.isEmpty()) {

                OperateOption option = OperateOption.create();
                option.setVariableValue(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName(), "");
                option.setVariableValue("ignoreValidation", "true");
                // Called from afterExecuteOperationTransaction, so the sync runs after the post
                // transaction. Its result is not read here.
                OperationServiceHelper.executeOperate("syncbookvoucher", "gl_voucher", list.toArray(new Long[0]), option);
            }
        }

    }


    /**
     * True when at least one enabled rule condition with execution way "ontime" and trigger
     * operation "post" passes the base-data filter for the org.
     */
    private boolean getVoucherRule(Long orgId) {
        List<QFilter> filters = new ArrayList<>(4);

        filters.add(new QFilter("exeway", "=", "ontime"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("strikeopre", "=", "post"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
        return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
    }

}
