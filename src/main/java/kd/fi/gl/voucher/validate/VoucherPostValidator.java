/*
 * Validates vouchers before posting. Each voucher goes through five checks in a fixed order:
 * closed period, disabled book, status "C", not already posted, and `ischeck` not "b". The first
 * failing check adds an error and `continue` skips the rest. A voucher therefore gets at most one
 * message, and later checks assume the earlier ones passed.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 过账操作校验。 凭证过账。
 */
public class VoucherPostValidator extends AbstractValidator {

    /**
     * Sets the operation name used for this validator's messages to the localized word for
     * posting.
     */
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setOperationName(ResManager.loadKDString("过账", "VoucherPostValidator_0", "fi-gl-opplugin"));
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : getDataEntities()) {

            DynamicObject v = dataEntity.getDataEntity();

            // The account book is read from cache using the voucher's `book_id`. It supplies both
            // the current period and the enable flag.
            DynamicObject book =
                BusinessDataServiceHelper.loadSingleFromCache(v.getLong("book_id"), "gl_accountbook");

            Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");

            Long vchPeriodId = v.getDynamicObject("period").getLong("id");

            // 获取未结账期间
            List<Long> ids = GLUtil.getOpenPeriod(v.getLong("org.id"), v.getLong("booktype.id"));
            // A voucher counts as in a closed period only if its period id is below the book's
            // current one and is absent from the open periods returned for its org and book type.
            // Example: voucher period 10, current 12, open list [12] gives an error; if the list
            // also holds 10, the check passes.
            if (vchPeriodId < curPeriodId && !ids.contains(vchPeriodId)) {
                String message = ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherPostValidator_1", "fi-gl-opplugin");
                addMessage(dataEntity, message, ErrorLevel.Error);
                continue;
            }
            String enable = book.getString("enable");
            // Per the message, "0" marks a disabled book.
            if ("0".equals(enable)) {
                String message = ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherPostValidator_2", "fi-gl-opplugin");
                addMessage(dataEntity, message, ErrorLevel.Error);
                continue;
            }

            // Only status "C" may be posted, which the message names as audited.
            if (!"C".equals(v.getString("billstatus"))) {
                String message = ResManager.loadKDString("已审核凭证才允许过账。", "VoucherPostValidator_3", "fi-gl-opplugin");
                addMessage(dataEntity, message, ErrorLevel.Error);
                continue;
            }

            if (v.getBoolean("ispost")) {
                String message = ResManager.loadKDString("凭证已过账。", "VoucherPostValidator_4", "fi-gl-opplugin");
                addMessage(dataEntity, message, ErrorLevel.Error);
                continue;
            }

            // The lowercase "b" value is treated as "must be reviewed first". Any other value
            // passes.
            boolean isCheck = "b".equals(v.getString("ischeck"));
            if (isCheck) {
                String message = ResManager.loadKDString("该凭证需先进行复核操作。", "VoucherPostValidator_5", "fi-gl-opplugin");
                addMessage(dataEntity, message, ErrorLevel.Error);
                continue;
            }

        }
    }
}
