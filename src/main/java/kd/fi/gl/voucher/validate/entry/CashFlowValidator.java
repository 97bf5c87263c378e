/*
 * Checks the cash flow item fields of one voucher entry. Both the main and the supplementary item
 * must be enabled, any non-zero amount needs its item, and a cash account may carry no item. The
 * first overload reads these values from the entity entry wrapper. The second delegates to the
 * first when an entry wrapper is given, and otherwise runs the same checks in the same order on a
 * row wrapper whose items are DynamicObjects. The first failure returns its message.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.DynWrapper;

public class CashFlowValidator implements IVchEntryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		DynWrapper mainCfItem = vchEntryWrapper.getMainCfItem();
		// A null item passes this check; its amount is checked further down.
		if (mainCfItem != null && !mainCfItem.getBoolean("enable")) {
			return result.setErrorMsg(
					ResManager.loadKDString("主表项目已禁用", "CashFlowValidator_0", GLApp.instance.oppluginModule()));
		}
		DynWrapper suppCfItem = vchEntryWrapper.getSuppCfItem();
		if (suppCfItem != null && !suppCfItem.getBoolean("enable")) {
			return result.setErrorMsg(
					ResManager.loadKDString("附表项目已禁用", "CashFlowValidator_1", GLApp.instance.oppluginModule()));
		}
		// signum is non-zero for negative as well as positive amounts, so a main amount of -5 with
		// no main item fails.
		if (mainCfItem == null && vchEntryWrapper.getMainCfAmt().signum() != 0) {
			return result.setErrorMsg(ResManager.loadKDString("未录入主表项目，但对应金额不为0", "CashFlowValidator_2",
					GLApp.instance.oppluginModule()));
		}
		if (suppCfItem == null && vchEntryWrapper.getSuppCfAmt().signum() != 0) {
			return result.setErrorMsg(ResManager.loadKDString("未录入补充资料，但对应金额不为0", "CashFlowValidator_3",
					GLApp.instance.oppluginModule()));
		}
		AccountWrapper account = vchEntryWrapper.getAccount();
		// This runs after the enable checks, so a cash account entry holding a disabled item
		// reports the disabled item rather than this rule.
		if (account.isCash() && (mainCfItem != null || suppCfItem != null)) {
			return result.setErrorMsg(ResManager.loadKDString("现金科目，不允许指定现金流量项目", "CashFlowValidator_4",
					GLApp.instance.oppluginModule()));
		}
		return result;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper,
			VoucherContext voucherContext) {

		// With an entry wrapper present the row is ignored, and the entity path decides the
		// result.
		if (vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}

		ValidateResult result = ValidateResult.create();
		// Here the items come from the row as DynamicObjects and are read with the same enable
		// field as on the entity path.
		DynamicObject mainCfItem = vchRowWrapper.getMainCfItem();
		if (mainCfItem != null && !mainCfItem.getBoolean("enable")) {
			return result.setErrorMsg(
					ResManager.loadKDString("主表项目已禁用", "CashFlowValidator_0", GLApp.instance.oppluginModule()));
		}
		DynamicObject suppCfItem = vchRowWrapper.getSuppCfItem();
		if (suppCfItem != null && !suppCfItem.getBoolean("enable")) {
			return result.setErrorMsg(
					ResManager.loadKDString("附表项目已禁用", "CashFlowValidator_1", GLApp.instance.oppluginModule()));
		}
		if (mainCfItem == null && vchRowWrapper.getMainCfAmt().signum() != 0) {
			return result.setErrorMsg(ResManager.loadKDString("未录入主表项目，但对应金额不为0", "CashFlowValidator_2",
					GLApp.instance.oppluginModule()));
		}
		if (suppCfItem == null && vchRowWrapper.getSuppCfAmt().signum() != 0) {
			return result.setErrorMsg(ResManager.loadKDString("未录入补充资料，但对应金额不为0", "CashFlowValidator_3",
					GLApp.instance.oppluginModule()));
		}
		AccountWrapper account = vchRowWrapper.getAccount();
		if (account.isCash() && (mainCfItem != null || suppCfItem != null)) {
			return result.setErrorMsg(ResManager.loadKDString("现金科目，不允许指定现金流量项目", "CashFlowValidator_4",
					GLApp.instance.oppluginModule()));
		}
		return result;
	}

}
