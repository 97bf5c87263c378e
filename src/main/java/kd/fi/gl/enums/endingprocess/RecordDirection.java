package kd.fi.gl.enums.endingprocess;

/**
 * Side on which a period-end entry is booked: a fixed side, or the side that fits the sign of
 * the amount.
 */
public enum RecordDirection {

    /** Debit. */
    DEBIT(1),

    /** Credit. */
    CREDIT(-1),

    /** The side that fits the sign of the amount. */
    SELF_ADAPTED(0);

    /**
     * The values 1 and -1 match the debit and credit codes that appear elsewhere as text, "1" and
     * "-1".
     */
    public final int value;

    RecordDirection(int value) {
        this.value = value;
    }

    public boolean ifSelfAdapted() {
        return this == SELF_ADAPTED;
    }
}
