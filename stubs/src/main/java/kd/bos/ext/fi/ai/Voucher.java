// Stand-in for the host platform's kd.bos.ext.fi.ai.Voucher.
package kd.bos.ext.fi.ai;

import java.io.Serializable;

/** A voucher generated from a business bill: the voucher, its number and the source bill. */
public class Voucher implements Serializable {
    private static final long serialVersionUID = 1L;
    final long voucherId;
    final String billNo;
    final long sourceBillId;

    Voucher(long voucherId, String billNo, long sourceBillId) {
        this.voucherId = voucherId;
        this.billNo = billNo;
        this.sourceBillId = sourceBillId;
    }
}
