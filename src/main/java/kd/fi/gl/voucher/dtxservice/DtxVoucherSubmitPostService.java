/*
 * Writes off vouchers by business number as one step of an eventually consistent distributed
 * transaction. execute reads the voucher ids from VidParam and runs
 * VoucherUtils.doWriteOffByBizNum in a new transaction. On any failure it rolls back and rethrows
 * the error as NoRetryException.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.HashSet;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.voucher.util.VoucherUtils;

public class DtxVoucherSubmitPostService extends EventualConsistencyService {

    private static final Log LOG = LogFactory.getLog(DtxVoucherSubmitPostService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        long begin = System.currentTimeMillis();

        VidParam vidParam = (VidParam) param;
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Copying the ids into a HashSet drops repeats, so the list 5, 5, 7 is written off
                // as the two ids 5 and 7.
                VoucherUtils.doWriteOffByBizNum(new HashSet<>(vidParam.getVoucherIds()));
            } catch (Throwable e) {
                LOG.error(e);
                h.markRollback();
                throw new NoRetryException("invoke DtxVoucherSubmitPostService fail", e);
            }
        }
        // Elapsed time is logged only when debug tracing is on and the write-off succeeded.
        if (DebugTrace.enable()) {
            LOG.info("DtxVoucherSubmitPostService cost: {}", System.currentTimeMillis() - begin);
        }
        return null;
    }
}
