/*
 * Rejects a voucher whose id appears in the context's list of vouchers still inside a distributed
 * transaction, reporting a localized error. An absent or empty list lets every voucher pass.
 */
package kd.fi.gl.voucher.validate.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 分布式事务中的凭证检查
 */
public class DtxVchValidator implements IVoucherValidator {
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        // The id is matched in its decimal string form, e.g. 1001 as "1001".
        if (voucherContext.getVchIdListInDtx() != null && !voucherContext.getVchIdListInDtx().isEmpty() &&
                voucherContext.getVchIdListInDtx().contains(String.valueOf(vchExtDataEntityWrapper.getId()))) {
            result.setErrorMsg(ResManager.loadKDString("还在分布式事务中，不能提交",
                    "DtxVchValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
        }

        return result;
    }
}
