package kd.fi.gl.finalprocess.entrysort;

import kd.fi.gl.common.VoucherInfo;

/**
 * An order of the entries of a generated voucher.
 */
public interface IVoucherEntrySort {

    /**
     * Puts the voucher's entries in this order and numbers them from 1.
     */
    void SortVchEntryRows(VoucherInfo voucherInfo);
}
