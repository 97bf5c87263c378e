// Stand-in for the host platform's kd.bos.coderule.enums.CodeRuleEntryTypeEnum.
package kd.bos.coderule.enums;

/** Kinds of code-rule segments, by the "attributetype" code kept in the rule. */
public enum CodeRuleEntryTypeEnum {
    TYPE_FIX_TEXT("fixtext"),
    TYPE_DATE_FIELD("date"),
    TYPE_ITEM_FIELD("item"),
    TYPE_SEQ("seq"),
    TYPE_SYSTEM_TIME_FIELD("systemtime"),
    TYPE_RANDOM_NUMBER("random");

    private final String code;

    CodeRuleEntryTypeEnum(String code) {
        this.code = code;
    }

    /** The kind of a segment code, or null for an unknown code. */
    public static CodeRuleEntryTypeEnum getEnums(String code) {
        for (CodeRuleEntryTypeEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}
