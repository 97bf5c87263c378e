// Stand-in for the host platform's kd.bos.ext.fi.ai.VoucherOperation.
package kd.bos.ext.fi.ai;

/** Voucher events written back to the source bills of generated vouchers. */
public enum VoucherOperation {
    Submit, Delete
}
