/*
 * Checks vouchers before they are cancelled. Each voucher is tested in order for a closed period,
 * a disabled book, a deleted record, a status other than "B" and linked checked notices. Only
 * vouchers that pass all of these go into ids. A second loop then rejects those that
 * VoucherUtils.isReciprocal returns, so the write-off check runs in one call and covers only the
 * survivors.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
 * 作废校验器
 */
public class VoucherCancelValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("凭证作废", "VoucherCancelValidator_0", "fi-gl-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
		// Holds only vouchers that passed every per-voucher test, so isReciprocal is never asked
		// about a voucher that was already rejected.
		List<Long> ids = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"), "gl_accountbook");
            Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
            Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");

            List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
            // Closed-period rule: e.g. with current period 5 and open periods [3], period 3 passes
            // and period 4 is rejected.
            if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
                addMessage(entity, ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherCancelValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                String enable = book.getString("enable");
                if ("0".equals(enable)) {
                    addMessage(entity, ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherCancelValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                } else if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(voucher.getLong("id"))) {
                    addErrorMessage(entity, ResManager.loadKDString("该条数据不存在，可能被删除了", "VoucherCancelValidator_3", "fi-gl-opplugin", new Object[0]));
                } else {
                    // The stored status is preferred, and billstatus is used only when the map
                    // holds no value for this id.
                    String status = map.get(voucher.getLong("id")) != null ? map.get(voucher.getLong("id")) : voucher.getString("billstatus");
                    if (checkStatus(status)) {
                        addErrorMessage(entity, ResManager.loadKDString("该凭证状态不允许作废。", "VoucherCancelValidator_4", "fi-gl-opplugin", new Object[0]));
                    } else if (checkNotice(voucher.getLong("id"))) {
                        addErrorMessage(entity, ResManager.loadKDString("该凭证存在已经勾稽的通知单，不允许作废！", "VoucherCancelValidator_5", "fi-gl-opplugin", new Object[0]));
                    } else {
						ids.add(voucher.getLong("id"));
					}
                }
            }
        }

        // When the set is empty, the second loop adds nothing.
        Set<Long> reciIds = VoucherUtils.isReciprocal(ids);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            if(reciIds.contains(voucher.getLong("id"))){
                addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不能作废", "VoucherCancelValidator_6", "fi-gl-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Runs up to two exists queries per voucher, one for each notice type, each filtered on this
     * voucher id and checkstatus "1"; the second runs only when the first finds nothing.
     */
    private boolean checkNotice(long id) {
        QFilter idF = new QFilter("voucher", "=", id);
        QFilter statusF = new QFilter("checkstatus", "=", "1");
        return QueryServiceHelper.exists("gl_cfnotice", new QFilter[]{idF, statusF}) || QueryServiceHelper.exists("gl_acnotice", new QFilter[]{idF, statusF});
    }

    /**
     * Returns true, meaning not allowed, for every status except "B", including null.
     */
    private boolean checkStatus(String status) {
        if ("B".equals(status)) { //提交
            return false;
        }
        return true;
    }
}
