package kd.fi.gl.common;

import java.util.ArrayList;

/**
 * The entries of a voucher being generated, in voucher order.
 */
public class VoucherEntryCollection extends ArrayList<VoucherEntryInfo> {

    /**
     * Kept at 1; the class adds no serialized fields of its own.
     */
    private static final long serialVersionUID = 1L;
}
