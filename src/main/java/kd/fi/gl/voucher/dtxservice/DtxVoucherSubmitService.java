/*
 * Writes voucher submission back to the source bills as one step of an eventually consistent
 * distributed transaction. execute reads the voucher id to bill number map from VoucherIdsParam.
 * It passes that map to DapVoucherUtil.dapWriteBack with the Submit operation inside a new
 * transaction.
 */
package kd.fi.gl.voucher.dtxservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;

public class DtxVoucherSubmitService extends EventualConsistencyService {

    private static final Log LOG = LogFactory.getLog(DtxVoucherSubmitService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        VoucherIdsParam voucherIdsParam = (VoucherIdsParam) param;
        long begin = System.currentTimeMillis();
        try (TXHandle h = TX.requiresNew()) {
            try {
                LOG.info("BEGIN DtxVoucherSubmitService");
                DapVoucherUtil.dapWriteBack(VoucherOperation.Submit, voucherIdsParam.getVchID2BillNo());
            } catch (Throwable e) {
                LOG.error(e);
                // Rollback is marked before rethrowing so that nothing from the write-back commits
                // when the handle closes. lastReturn is ignored, and a successful run returns
                // null.
                h.markRollback();
                throw new NoRetryException("invoke DtxVoucherSubmitService fail", e);
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("DtxVoucherSubmitService cost: {}", System.currentTimeMillis() - begin);
        }
        return null;
    }
}
