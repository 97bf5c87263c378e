/*
 * Contract that every voucher operation service follows. init receives the operation result, and
 * the two hooks run before and after a single voucher is handled, each with the operation options.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;

/**
 * <p>描述：凭证的操作接口类 </p>
 *
 */
public interface IVoucherService {

    /**
     * <p>Description ：处理单张凭证前的逻辑层</p>
     */
    void beforDealSingleVoucher(DynamicObject voucherInfo, OperateOption option);

    /**
     * <p>Description ：处理单张凭证后的逻辑层</p>
     */
    void afterDealSingleVoucher(DynamicObject voucher, OperateOption option);

    void init(IOperationResult result);

}
