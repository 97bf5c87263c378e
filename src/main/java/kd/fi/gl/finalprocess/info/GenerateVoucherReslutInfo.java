package kd.fi.gl.finalprocess.info;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.gl.common.VoucherInfo;

/**
 * The outcome of saving the vouchers generated from some schemes: the result of the save and the
 * vouchers of each scheme.
 */
public class GenerateVoucherReslutInfo {

    private final OperationResult voucherSaveResult;

    /**
     * Keyed by the scheme objects themselves.
     */
    private final Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos;

    /**
     * Both values are kept as passed, not copied, so later changes by the caller show through.
     */
    public GenerateVoucherReslutInfo(OperationResult voucherSaveResult, Map<DynamicObject, List<VoucherInfo>> scheme2voucherInfos) {
        this.voucherSaveResult = voucherSaveResult;
        this.scheme2voucherInfos = scheme2voucherInfos;
    }

    public OperationResult getVoucherSaveResult() {
        return voucherSaveResult;
    }

    public Map<DynamicObject, List<VoucherInfo>> getScheme2voucherInfos() {
        return scheme2voucherInfos;
    }
}
