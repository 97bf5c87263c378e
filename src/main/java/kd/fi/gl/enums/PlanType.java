package kd.fi.gl.enums;

/**
 * Plan type of a target row of an amortisation scheme (targetaccounts.plantype).
 */
public enum PlanType {

    /** A fixed amount. */
    FIXED("fixed");

    /**
     * The stored code of the plan type, as held on targetaccounts.
     */
    private final String value;

    PlanType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
