/*
 * Checks vouchers before their posting is reversed. Two batch queries run first: one collects the
 * ids recorded as srcentity in gl_reverserelation, and the other collects the ids that have a
 * gl_filingdata row with filing status "1". Each voucher is then tested in order for being
 * reversed, a closed period, a disabled book, not being posted, and being filed. Only the first
 * failing test adds a message, and the filing test runs only when all the others pass.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/**
 * 反过账校验器
 */
public class VoucherAntiPostValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("反过账", "VoucherAntiPostValidator_0", "fi-gl-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        // The ids of the whole batch feed both in filters below, so each query runs once rather
        // than once per voucher.
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = (Long) dataEntity.getValue("id");
            ids.add(id);
        }
        QFilter sourceIdF = new QFilter("srcentity", "in", ids);
        // A voucher that appears here as srcentity is blocked before any other test runs.
        DynamicObjectCollection againsts = QueryServiceHelper.query("gl_reverserelation", "srcentity", new QFilter[]{sourceIdF});

        Set<Long> againstVouchers = new HashSet<>(againsts.size());
        for (DynamicObject against : againsts) {
            long againstVoucher = against.getLong("srcentity");
            againstVouchers.add(againstVoucher);
        }

        //处理凭证是否归档
        QFilter fvchId = new QFilter("voucherid", "in", ids);
        QFilter fstatus = new QFilter("filingstatus ", "=", "1");
        DynamicObjectCollection existVchs = QueryServiceHelper.query("gl_filingdata", "voucherid", new QFilter[]{fvchId, fstatus});
        Set<Long> existVchIds = new HashSet<>(existVchs.size());
        for (DynamicObject dyn : existVchs) {
            existVchIds.add(dyn.getLong("voucherid"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject voucher = dataEntity.getDataEntity();
            if (againstVouchers.contains(voucher.getLong("id"))) {
                addMessage(dataEntity, ResManager.loadKDString("凭证已被冲销，不能反过账", "VoucherAntiPostValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"), "gl_accountbook");
                Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
                Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
                List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
                // Same closed-period rule: e.g. with current period 5 and open periods [3], period
                // 3 passes and period 4 is rejected.
                if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
                    addMessage(dataEntity, ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherAntiPostValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    String enable = book.getString("enable");
                    // enable is read as a string, and only the exact value "0" counts as disabled.
                    if ("0".equals(enable)) {
                        addMessage(dataEntity, ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherAntiPostValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    } else if (!voucher.getBoolean("ispost")) {
                        addMessage(dataEntity, ResManager.loadKDString("已过账凭证才允许反过账。", "VoucherAntiPostValidator_4", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        long id = voucher.getLong("id");
                        //处理凭证是否归档
                        if (existVchIds.contains(id)) {
                            addMessage(dataEntity, ResManager.loadKDString("已经归档的凭证不允许反过账。", "VoucherAntiPostValidator_5", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                        }
                    }
                }
            }
        }
    }
}
