package kd.fi.gl.enums;

/**
 * Type of a period-end scheme to voucher relation (gl_voucherrelation.type).
 */
public enum VoucherRelationTypeEnum {

    /** Voucher amortisation. */
    VOUCHER_AMORTIZATION("1"),

    /** Auto transfer. */
    AUTO_TRANS("2"),

    /** Profit and loss transfer. */
    TRANS_PL_PROGRAM("3"),

    /** Exchange rate adjustment. */
    ADJUST_EXCHANGE("4");

    /**
     * Stored as text in gl_voucherrelation.type. The ordinal is not the stored code.
     */
    private final String value;

    VoucherRelationTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
