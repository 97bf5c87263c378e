/*
 * Holds the input for cash flow presetting, which the preset service passes whole to
 * CashFlowPresetService.batchPreset. Fields are filled either by the three-argument constructor or
 * by setters after the no-argument constructor. Getters return the stored collections themselves,
 * so later changes to those collections show through.
 */
package kd.fi.gl.voucher.dtxservice;

import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.Param;

/**
 * 预置现金流量参数类
 **/
public class VoucherPresetParm implements Param
{

    private Set<Long> voucherIds;

    /**
     * Keyed by voucher id, with that voucher's org id as the value.
     */
    private Map<Long, Long> vId2orgId;

    private Map<Long, Set<Long>> voucher2Cashflow;

    public VoucherPresetParm() {
    }

    public VoucherPresetParm(Set<Long> voucherIds, Map<Long, Long> vId2orgId,
                             Map<Long, Set<Long>> voucher2Cashflow) {
        this.voucherIds = voucherIds;
        this.vId2orgId = vId2orgId;
        this.voucher2Cashflow = voucher2Cashflow;
    }

    public Set<Long> getVoucherIds()
    {
        return voucherIds;
    }

    public void setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }

    public Map<Long, Long> getvId2orgId() {
        return vId2orgId;
    }

    public void setvId2orgId(Map<Long, Long> vId2orgId) {
        this.vId2orgId = vId2orgId;
    }

    public Map<Long, Set<Long>> getVoucher2Cashflow() {
        return voucher2Cashflow;
    }

    public void setVoucher2Cashflow(Map<Long, Set<Long>> voucher2Cashflow) {
        this.voucher2Cashflow = voucher2Cashflow;
    }

    /**
     * The printed text lists every element of all three collections, so its length grows with the
     * number of vouchers.
     */
    @Override
    public String toString() {
        return "VoucherPresetParm{" +
                "voucherIds=" + voucherIds +
                ", vId2orgId=" + vId2orgId +
                ", voucher2Cashflow=" + voucher2Cashflow +
                '}';
    }
}
