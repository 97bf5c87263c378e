package kd.fi.gl.enums;

/**
 * Where the quantity of an auto-transfer row comes from.
 */
public enum AutoTransQtyTypeEnum {

    /** From a formula. */
    formula("formula");

    private final String value;

    AutoTransQtyTypeEnum(String value) {
        this.value = value;
    }

    public boolean valueEquals(AutoTransQtyTypeEnum other) {
        // An identity check is enough because each constant exists only once. A null other gives
        // false.
        return this == other;
    }

    /**
     * The type stored on a row, or null when the row holds no known type.
     */
    public static AutoTransQtyTypeEnum valueOfHash(String value) {
        for (AutoTransQtyTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Null or unrecognised text yields null, which callers must handle.
        return null;
    }
}
