/*
 * Requires an expire date on entries whose account reports isAccheck as true, and rejects an
 * expire date earlier than the voucher's business date. Both overloads only pick the account and
 * the date, taken from the entity entry or, when there is none, from the row at index 21. They
 * then share validateExpireDate for the checks.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class ExpireDateValidator implements IVchEntryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherContext voucherContext) {

		ValidateResult result = ValidateResult.create();

		AccountWrapper account = vchEntryWrapper.getAccount();

		boolean accountCurrent = account.isAccheck();

		// The date is read even when the account does not need it, but it is used only when
		// isAccheck is true.
		Date expireDate = vchEntryWrapper.getExpireDate();

		if (accountCurrent) {
			return validateExpireDate(vchExtDataEntityWrapper, result, expireDate);
		}

		return result;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		
		if (vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}
		
		ValidateResult result = ValidateResult.create();

		AccountWrapper account = vchRowWrapper.getAccount();

		Date expireDate = vchRowWrapper.getRow().getDate(21);

		if (account.isAccheck()) {
			return validateExpireDate(vchExtDataEntityWrapper, result, expireDate);
		}
		
		return result;
	}

	private ValidateResult validateExpireDate(VchExtDataEntityWrapper vchExtDataEntityWrapper, ValidateResult result,
			Date expireDate) {
		// A missing date is reported before any comparison, so the before check never receives
		// null.
		if (null == expireDate) {
			return result.setErrorMsg(
					ResManager.loadKDString("到期日未填写", "ExpireDateValidator_0", GLApp.instance.oppluginModule()));
		}
		
		// The comparison uses the date returned by DateUtil.makeDateOnDayEnd, not the raw expire
		// date, against the header's business date.
		Date tempExpireDate = DateUtil.makeDateOnDayEnd(expireDate);
		
		if (tempExpireDate.before(vchExtDataEntityWrapper.getVchDynWrapper().getBizDate())) {
			return result.setErrorMsg(ResManager.loadKDString("到期日不能在业务日期之前", "ExpireDateValidator_1",
					GLApp.instance.oppluginModule()));
		}
		
		return result;
	}
}
