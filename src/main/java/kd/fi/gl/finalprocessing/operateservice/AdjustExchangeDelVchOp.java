/*
 * Supplies the exchange-rate adjustment relation type and the bookstype field, so the base
 * operation deletes exchange adjustment vouchers.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.VoucherRelationTypeEnum;

public class AdjustExchangeDelVchOp extends AbstractFinalProcessingDelVchOp {

	@Override
	protected String getVoucherRelationType() {
		return VoucherRelationTypeEnum.ADJUST_EXCHANGE.getValue();
	}

	@Override
	protected String getBookTypeFieldKey() {
		return "bookstype";
	}

}
