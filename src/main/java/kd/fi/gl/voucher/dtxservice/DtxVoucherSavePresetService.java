/*
 * Presets cash flow data for vouchers as one step of an eventually consistent distributed
 * transaction. execute casts the parameter to VoucherPresetParm and passes it whole to
 * CashFlowPresetService.batchPreset inside a new transaction. Timer marks are placed just before
 * and just after that call.
 */
package kd.fi.gl.voucher.dtxservice;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.voucher.preset.CashFlowPresetService;

public class DtxVoucherSavePresetService extends EventualConsistencyService {

    private static final Log LOG = LogFactory.getLog(DtxVoucherSavePresetService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        // The start time is taken before the transaction opens, so the debug cost log also covers
        // transaction setup and commit, not only the preset work.
        long begin = System.currentTimeMillis();
        VoucherPresetParm voucherPresetParm = (VoucherPresetParm) param;
        try (TXHandle h = TX.requiresNew()) {
            try {
                TimerFactory.Timer timer = TimerFactory.getTimer(this.getClass());
                timer.time("CashFlowPresetService start");
                CashFlowPresetService.batchPreset(voucherPresetParm);
                timer.time("CashFlowPresetService end");
            } catch (Throwable e) {
                LOG.error(e);
                // Any failure, Errors included, rolls the new transaction back and is rethrown as
                // NoRetryException, so the cost log below is never reached.
                h.markRollback();
                throw new NoRetryException("invoke DtxVoucherSubmitPostService fail", e);
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("DtxVoucherSubmitPostService cost: {}", System.currentTimeMillis() - begin);
        }
        return null;
    }
}
