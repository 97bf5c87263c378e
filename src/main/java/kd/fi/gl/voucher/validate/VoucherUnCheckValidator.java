/*
 * Rejects un-check of vouchers that fail any of a fixed series of checks, recording one error per
 * voucher. The checks run in order: closed period, disabled book, then not checked, posted or
 * rejected. The first failure adds an error and moves to the next voucher. A voucher that passes
 * every check has each entry marked as loaded from the database.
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

public class VoucherUnCheckValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject voucher = dataEntity.getDataEntity();

			// 检查选择的会计期间是否已结账
			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"),
					"gl_accountbook");
			// Book and voucher period ids are compared numerically below, so this treats a lower
			// id as an earlier period.
			Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
			Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			List<Long> ids = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
			// Closed means earlier than the book's current period and absent from the open-period
			// list. For example, period 5 against current period 7 fails unless 5 is still open.
			if (vchPeriodId < curPeriodId && !ids.contains(vchPeriodId)) {
				addMessage(dataEntity,
						ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherUnCheckValidator_0",
								"fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			// 账簿已禁用时不能反复核
			String enable = book.getString("enable");
			// "0" marks a disabled book, per the error text.
			if ("0".equals(enable)) {
				addMessage(dataEntity, ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherUnCheckValidator_1",
						"fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}

			// 反复核操作
			if (!"c".equals(voucher.getString("ischeck"))) {
				addMessage(dataEntity,
						ResManager.loadKDString("凭证未复核，无需反复核。", "VoucherUnCheckValidator_2", "fi-gl-opplugin"),
						ErrorLevel.Error);
			} else if (voucher.getBoolean("ispost")) {
				addMessage(dataEntity,
						ResManager.loadKDString("凭证已过账，不能反复核。", "VoucherUnCheckValidator_3", "fi-gl-opplugin"),
						ErrorLevel.Error);
			} else if ("1".equals(voucher.getString("errorstatus"))) {
				addMessage(dataEntity, ResManager.loadKDString("凭证已驳回，不允许反复核，请先取消驳回。",
						"VoucherUnCheckValidator_4", "fi-gl-opplugin"), ErrorLevel.Error);
			} else {
				// 将分录标记为来自数据库
				if (voucher.getDataEntityType().getProperties().containsKey("entries")) {
					for (DynamicObject entry : voucher.getDynamicObjectCollection("entries"))
						entry.getDataEntityState().setFromDatabase(true);
				}
			}
		}
	}
}
