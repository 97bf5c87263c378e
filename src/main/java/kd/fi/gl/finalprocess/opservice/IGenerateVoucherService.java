package kd.fi.gl.finalprocess.opservice;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;

/**
 * Generates the vouchers of one kind of period-end scheme, and records what must go with the
 * vouchers once they are saved.
 */
public interface IGenerateVoucherService {

    /**
     * The vouchers of the scheme, not yet saved; the option names the period ("openedperiod").
     */
    List<VoucherInfo> generateVoucher(DynamicObject scheme, OperateOption option);

    /**
     * Writes what goes with the vouchers that were saved.
     */
    void writeBack(List<GenerateVoucherReslutInfo> successResults);
}
