/*
 * Supplies the voucher amortization relation type and the accountbooks field, so the base
 * operation deletes amortization vouchers.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.VoucherRelationTypeEnum;

public class AmortDelVchOp extends AbstractFinalProcessingDelVchOp {

	@Override
	protected String getBookTypeFieldKey() {
		return "accountbooks";
	}

	@Override
	protected String getVoucherRelationType() {
		return VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue();
	}

}
