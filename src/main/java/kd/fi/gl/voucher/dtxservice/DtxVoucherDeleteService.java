/*
 * Writes voucher deletion back to the source bills as one step of an eventually consistent
 * distributed transaction. execute casts the parameter to VoucherIdsParam and reads only its bill
 * type to voucher map. It hands that map to DapVoucherUtil with the Delete operation inside its
 * own new transaction.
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

public class DtxVoucherDeleteService extends EventualConsistencyService {

    private static final Log LOG = LogFactory.getLog(DtxVoucherDeleteService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        VoucherIdsParam voucherIdsParam = (VoucherIdsParam) param;
        try (TXHandle h = TX.requiresNew()) {
            try {
                LOG.info("BEGIN DtxVoucherDeleteService---");
                DapVoucherUtil.dapWriteBackFromDelete(VoucherOperation.Delete, voucherIdsParam.getBilltypeAndVoucher());
            } catch (Throwable e) {
                LOG.error(e);
                // Rollback is marked before rethrowing so that partial write-back does not commit
                // when the handle closes. The error reaches the caller wrapped in
                // NoRetryException, and a successful run returns null.
                h.markRollback();
                throw new NoRetryException("invoke DtxVoucherDeleteService fail", e);
            }
        }
        LOG.info("finish DtxVoucherDeleteService execute.");
        return null;
    }
}
