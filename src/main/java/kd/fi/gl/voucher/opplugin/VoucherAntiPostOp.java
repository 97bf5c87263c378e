/*
 * Reverses voucher posting: adds posttime to the loaded fields, registers
 * VoucherAntiPostValidator, and reports antipost as its action to the base plugin.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.voucher.validate.VoucherAntiPostValidator;

/**
 * 凭证反过账
 */
public class VoucherAntiPostOp extends AbstractVoucherServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		List<String> keys = e.getFieldKeys();
		keys.add("posttime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new VoucherAntiPostValidator());
	}
	
	@Override
	protected String getVoucherAction() {
		return "antipost";
	}
}
