/*
 * Acts as a gate in row-based validation. It does nothing on the entity path. On the row path, it
 * fails rows whose entry id already exists in the voucher entity. Because cancelValidate returns
 * true for any failed result, a failure here stops the row's remaining checks rather than
 * reporting an error message.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Set;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class DataSetRowFilter implements IVchEntryValidator {
	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherContext voucherContext) {
		// The entity-only path never runs this filter.
		return false;
	}

	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowMapper, VoucherContext voucherContext) {
		// Enabled only when the row is present without an entity entry wrapper, the case in which
		// validate may mark the row.
		return null == vchEntryWrapper && null != vchRowMapper;
	}

	@Override
	public boolean cancelValidate(ValidateResult result) {
		return !result.isSuccess();
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
			VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		return ValidateResult.create();
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		// 分录已在实体中存在的行标记为失败，以取消该行的后续校验
		if (vchEntryWrapper == null) {
			Set<?> oidSet = vchExtDataEntityWrapper.getEntryOidSet();
			// The row's entry id is tested against the entity's entry oid set. No error message is
			// set, only the success flag.
			boolean modifiedRow = oidSet.contains(vchRowWrapper.getEntryId());
			if (modifiedRow) {
				result.setSuccess(false);
			}
		}
		return result;
	}
}
