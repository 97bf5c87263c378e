package kd.fi.gl.closeperiod;

import java.util.Queue;

/**
 * The gap numbers (recycled serials) waiting under one sort-item value of the voucher code rule,
 * smallest first, while vouchers are renumbered.
 */
public class VoucherIntermitNOInfo {

    /**
     * The constructor keeps the caller's queue without copying it, so a poll() on the queue from
     * getBreakNos() also removes the serial here.
     */
    private final Queue<Long> breakNos;

    /** Gap numbers taken from the queue so far. */
    private final int usedCount;

    /** Gap numbers given back so far. */
    private final int recycledCount;

    public VoucherIntermitNOInfo(Queue<Long> breakNos, int usedCount, int recycledCount) {
        this.breakNos = breakNos;
        this.usedCount = usedCount;
        this.recycledCount = recycledCount;
    }

    /** The waiting gap serials in ascending order; a caller takes one with poll(). */
    public Queue<Long> getBreakNos() {
        return breakNos;
    }
}
