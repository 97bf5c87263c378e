/*
 * Rejects the review (复核) operation for vouchers that cannot be reviewed, adding one error message
 * per failing voucher and stopping at the first rule it breaks. Bill statuses for the whole batch
 * are read from the database once, before the loop. Each voucher then loads its account book from
 * cache and is checked in a fixed order: closed period, disabled book, the ischeck flag, then the
 * stored status and rejection flag. Vouchers that pass every check have their entries marked as
 * loaded from the database.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证复核校验器
 */
public class VoucherCheckValidator extends AbstractValidator {

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.setOperationName(ResManager.loadKDString("复核", "VoucherCheckValidator_0",
				"fi-gl-opplugin", new Object[0]));
	}

    @Override
	public void validate() {
		// Statuses come from the database keyed by voucher ID, so the status check below uses the
		// stored status rather than the one on the in-memory voucher.
		Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject voucher = (DynamicObject) dataEntity.getDataEntity();

			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id") , "gl_accountbook");

			Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
			Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			List<Long>  opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));

			// A period counts as closed when its ID is below the book's current period ID and it
			// is not in the open list; e.g. current 105, voucher 103, open list [103] passes.
			if(vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)){
				addMessage(dataEntity,
						ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherCheckValidator_1", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}

			String enable = book.getString("enable");
			if ("0".equals(enable)) {
				addMessage(dataEntity,
						ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherCheckValidator_2", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;

			}
			if("c".equals(voucher.getString("ischeck")))
			{
				addMessage(dataEntity,
						ResManager.loadKDString("凭证已复核", "VoucherCheckValidator_3", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}
			if("a".equals(voucher.getString("ischeck")))
			{
				addMessage(dataEntity,
						ResManager.loadKDString("没有现金科目，不需要复核。", "VoucherCheckValidator_4", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}

			String status = map.get(voucher.getLong("id"));
			// A voucher absent from the status map yields null and falls to the else branch with
			// the must-submit-first message.
			if ("C".equals(status) || "B".equals(status)) {
				if ("1".equals(voucher.getString("errorstatus"))) {
					addMessage(dataEntity,
							ResManager.loadKDString("凭证已驳回，不允许复核，请先取消驳回。", "VoucherCheckValidator_6", "fi-gl-opplugin", new Object[0]),
							ErrorLevel.Error);
				} else {
					// Only reached when no error was added; the property check avoids reading
					// entries on voucher types that lack that collection.
					if (voucher.getDataEntityType().getProperties().containsKey("entries")) {
						for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
							entry.getDataEntityState().setFromDatabase(true);
						}

					}
				}
			} else {
				addMessage(dataEntity,
						ResManager.loadKDString("凭证复核必须在提交之后", "VoucherCheckValidator_5", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
			}

		}

	}
}
