package kd.fi.gl.finalprocess.constant;

/**
 * Amortisation style of a voucher amortisation scheme (gl_voucheramortacheme.amortstyle); the
 * codes are those of kd.fi.gl.enums.AmortStyle.
 */
public enum AmortStyle {

    /** A fixed amount per period. */
    amortOnPeriodInFix("1"),

    /** The amount spread evenly over the periods. */
    amortOnPeriodInAvr("2"),

    /** Over the periods of a date range. */
    amortOnDate("3"),

    /** Over custom periods. */
    amortOnPeriodInCst("4");

    /**
     * The codes must stay equal to those of kd.fi.gl.enums.AmortStyle, because both read the same
     * stored field.
     */
    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The style stored under the given code; an unknown code is an error.
     */
    public static AmortStyle of(String value) {
        for (AmortStyle style : values()) {
            if (style.value.equals(value)) {
                return style;
            }
        }
        // A null or unknown code throws, so an unset style fails here rather than later.
        throw new IllegalArgumentException("Unknown amortisation style: " + value);
    }
}
