/*
 * Matches the stored value-type codes of an assist dimension to constants; a null or unknown code
 * makes every test false.
 */
package kd.fi.gl.enums.basedata;

/**
 * Value type of an assist dimension (bd_asstacttype.valuetype).
 */
public enum AssistValueType {

    /** Base data. */
    BASE_DATA("1"),

    /** Assistant data. */
    ASSIST_DATA("2"),

    /** Free text. */
    MANUAL_TXT("3");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    /**
     * Comparing from the constant's side means a null code gives false instead of throwing.
     */
    public static boolean isBaseData(String valueType) {
        return BASE_DATA.value.equals(valueType);
    }

    public static boolean isAssistData(String valueType) {
        return ASSIST_DATA.value.equals(valueType);
    }

    public static boolean isManualTxt(String valueType) {
        return MANUAL_TXT.value.equals(valueType);
    }
}
