/*
 * Requires every voucher entry to have a non-blank description, and copies the first entry's
 * trimmed description onto the voucher header's vdescription. The row overload delegates to the
 * entity path when an entry wrapper exists; otherwise it reads the description from the row at
 * index 27.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 特殊校验，需要修改分录对象
 *
 */
public class DescValidator implements IVchEntryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		String entryDesc = vchEntryWrapper.getString("edescription");
		// The blank check runs before trimming, so a value made only of spaces fails here instead
		// of being stored as an empty string.
		if (StringUtils.isBlank(entryDesc)) {
			return result.setErrorMsg(ResManager.loadKDString("摘要未填写", "DescValidator_0", GLApp.instance.oppluginModule()));
		}
		
		entryDesc = entryDesc.trim();
		vchEntryWrapper.set("edescription", entryDesc);
		
		// Only the entry with sequence 1 sets the voucher description; later entries leave it
		// unchanged.
		if (vchEntryWrapper.getSeq() == 1) {
			vchExtDataEntityWrapper.getVchDynWrapper().set("vdescription", entryDesc);
		}
		
		return result;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		
		if(vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}
		
		ValidateResult result = ValidateResult.create();
		
		String entryDesc = vchRowWrapper.getString(27);
		if (StringUtils.isBlank(entryDesc)) {
			return result.setErrorMsg(ResManager.loadKDString("摘要未填写", "DescValidator_0", GLApp.instance.oppluginModule()));
		}
		
		// The trimmed value is not written back to the row; only the voucher header receives it.
		entryDesc = entryDesc.trim();
		
		if (vchRowWrapper.getSeq() == 1) {
			vchExtDataEntityWrapper.getVchDynWrapper().set("vdescription", entryDesc);
		}
		return result;
	}

}
