/*
 * Gives the shared delete-voucher operation the AUTO_TRANS voucher relation type and bookstype as
 * the book-type field key.
 */
package kd.fi.gl.finalprocessing.operateservice;

import kd.fi.gl.enums.VoucherRelationTypeEnum;

/**
 * <p>
 * Description: 期末自动转账删除凭证Op~
 */
public class AutoTransDelVchOp extends AbstractFinalProcessingDelVchOp {

    @Override
    protected String getVoucherRelationType() {
        return VoucherRelationTypeEnum.AUTO_TRANS.getValue();
    }

    @Override
    protected String getBookTypeFieldKey() {
        return "bookstype";
    }
}
