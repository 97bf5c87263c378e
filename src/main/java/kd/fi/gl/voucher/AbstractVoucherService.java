/*
 * Base for the per-voucher operation services. Before each voucher is handled it stamps the
 * current user and time as modifier. Its after-step is empty, it keeps the operation result passed
 * to init, and it offers a helper that drops entries without an account. Subclasses call
 * super.beforDealSingleVoucher first and then set their own status fields.
 */
package kd.fi.gl.voucher;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.IOperationResult;

/**
 * <p>凭证操作服务基类。</p>
 * <p>具有凭证操作的通用逻辑，具体逻辑在子类中实现。</p>
 *
 */
public abstract class AbstractVoucherService implements IVoucherService {

    /**
     * Set only through init or setResult, and stays null until one of them runs.
     */
    private IOperationResult result;

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        // A null voucher is skipped so that no field is written.
        if (voucher == null) {
            return;
        }

        voucher.set("modifier_id", RequestContext.get().getUserId());
        voucher.set("modifytime", new Date());
    }

    @Override
    public void afterDealSingleVoucher(DynamicObject voucherInfo, OperateOption option) {
    }

    /**
     * <p>Description ： 删除分录中的空白行。</p>
     *
     */
    public void removeBlankEntry(DynamicObject voucher) {
        DynamicObjectCollection entrys = voucher.getDynamicObjectCollection("entries");
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited.
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject e = entrys.get(i);
            DynamicObject acct = e.getDynamicObject("account");
            // An entry counts as blank when its account reference is missing or has id 0.
            if (acct == null || acct.getLong("id") == 0L) {
                entrys.remove(e);
            }
        }
    }

    @Override
    public void init(IOperationResult result) {
        this.setResult(result);
    }

    public IOperationResult getResult() {
        return result;
    }

    public void setResult(IOperationResult result) {
        this.result = result;
    }

}
