/*
 * Withdraws voucher submission. It loads extra fields and registers VoucherUnsubmitValidator. At
 * transaction end, after the base work, it updates the temporary voucher and cash-flow indexes,
 * deletes reciprocal records, updates the verify log, and queues a "voucher_cancel" notice with
 * the voucher ids through pulishAfterTx. Last, it returns the bill numbers of vouchers whose
 * status is "B" to the code rule.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeQueuePulisher;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherUnsubmitValidator;

/**
 * 凭证撤销提交操作
 *
 */
public class VoucherUnsubmitOp extends AbstractVoucherServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VoucherUnsubmitValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 更新临时凭证索引
        updateTempVoucherIndex(e.getDataEntities());
        updateTempVoucherCFIndex(e.getDataEntities());

        // 删除往来记录
        VoucherUtils.deleteReciprocalRecord(e);
        VoucherUtils.updateVerifyLog(e.getDataEntities());

        // Collects distinct voucher ids as the notice payload.
        Set<Long> idSet = new HashSet<>(e.getDataEntities().length);
        for (DynamicObject vch : e.getDataEntities()) {
            idSet.add(vch.getLong("id"));
        }
        NoticeQueuePulisher pulisher = new NoticeQueuePulisher();
        NoticeQueueParam param = new NoticeQueueParam("voucher_cancel", idSet);
        pulisher.pulishAfterTx(param);
        // 回收凭证编号
        recycleNumber(e);

    }

    /**
     * Only vouchers whose billstatus is "B" after the base operation give their billno back to the
     * "gl_voucher" code rule under their org_id; all others keep their numbers.
     */
    private void recycleNumber(EndOperationTransactionArgs e) {
        for (DynamicObject vch : e.getDataEntities()) {
            if ("B".equals(vch.getString("billstatus"))) {
                CodeRuleServiceHelper.recycleNumber("gl_voucher", vch, vch.getString("org_id"), vch.getString("billno"));
            }
        }
    }

    /**
     * Action key that the base class uses for this operation.
     */
    @Override
    protected String getVoucherAction() {
        return "unsubmit";
    }
}
