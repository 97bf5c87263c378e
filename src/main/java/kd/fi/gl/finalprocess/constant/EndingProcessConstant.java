package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Header properties shared by the period-end schemes, under the keys most schemes use (the
 * profit-and-loss transfer scheme keeps its book type in "book", the auto-transfer scheme its
 * voucher type in "vouchertypeid").
 */
public class EndingProcessConstant {

    /** Book type of the scheme. */
    public static final PropertyKey Entity_AccountBookType = new PropertyKey("", "", "bookstype");

    /** Voucher type of the generated vouchers. */
    public static final PropertyKey Entity_VoucherType = new PropertyKey("", "", "vouchertype");
}
