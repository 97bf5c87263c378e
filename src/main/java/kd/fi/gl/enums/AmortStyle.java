package kd.fi.gl.enums;

/**
 * Amortisation style of a voucher amortisation scheme (gl_voucheramortacheme.amortstyle).
 */
public enum AmortStyle {

    /** A fixed amount per period. */
    PERIOD_FIX("1"),

    /** The amount spread evenly over the periods. */
    PERIOD_AVR("2"),

    /** Over the periods of a date range. */
    DATE("3"),

    /** Over custom periods. */
    CUSTOME("4");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares from the constant's side, so a null or unknown code gives false.
     */
    public static boolean isCustome(String value) {
        return CUSTOME.value.equals(value);
    }

    /**
     * The style stored under the given code; an unknown code is an error.
     */
    public static AmortStyle getEnumObj(String value) {
        for (AmortStyle style : values()) {
            if (style.value.equals(value)) {
                return style;
            }
        }
        // A null code also ends here, so callers must not pass an absent style.
        throw new IllegalArgumentException("Unknown amortisation style: " + value);
    }
}
