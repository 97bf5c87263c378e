/*
 * Gives the shared delete-voucher operation the TRANS_PL_PROGRAM voucher relation type and book as
 * the book-type field key.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * <p>
 * Description:  结转损益删除凭证~
 */
public class TransPlDelVchOp extends AbstractFinalProcessingDelVchOp {


    @Override
    protected String getVoucherRelationType() {
        return VoucherRelationTypeEnum.TRANS_PL_PROGRAM.getValue();
    }

    @Override
    protected String getBookTypeFieldKey() {
        return "book";
    }


}
