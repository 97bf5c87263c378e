/*
 * Holds what an edited voucher looked like before the change: its period id and the balance and
 * cash flow log lists. All three are set only by the constructor and read through getters.
 */
package kd.fi.gl.voucher;

import kd.fi.gl.balcal.LogList;

/**
 * 修改凭证时，需要的原凭证数据，用来记录反向操作余额表及日记账。
 *
 */
public class OldVoucherData {
    /**
     * 原凭证更新余额表的记录
     */
    private LogList oldBalLogList = new LogList();
    /**
     * Log of the cash flow updates made by the original voucher, the counterpart of oldBalLogList.
     */
    private LogList oldCashFlowLogList = new LogList();
    /**
     * 代表原凭证的会计期间id
     */
    private long oldPeriodId;

    /**
     * The arguments replace the empty LogList initial values, so a null argument leaves the field
     * null.
     */
    public OldVoucherData(long oldPeriodId, LogList oldBalLogList, LogList oldCashFlowLogList) {
        this.oldPeriodId = oldPeriodId;
        this.oldBalLogList = oldBalLogList;
        this.oldCashFlowLogList = oldCashFlowLogList;
    }

    public LogList getOldBalLogList() {
        return oldBalLogList;
    }

    public LogList getOldCashFlowLogList() {
        return oldCashFlowLogList;
    }

    public long getOldPeriodId() {
        return oldPeriodId;
    }
}
