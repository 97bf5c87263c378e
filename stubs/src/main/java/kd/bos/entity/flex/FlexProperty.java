// Stand-in for the host platform's kd.bos.entity.flex.FlexProperty.
package kd.bos.entity.flex;

/** Metadata of one assist (flex) dimension, as kept on its bd_asstacttype record. */
public class FlexProperty {
    private final String flexField;
    private final String name;
    private final String valueType;
    private final String valueSource;
    private final String assistantType;
    private final int orgFunc;

    public FlexProperty(String flexField, String name, String valueType, String valueSource, String assistantType, int orgFunc) {
        this.flexField = flexField;
        this.name = name;
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.assistantType = assistantType;
        this.orgFunc = orgFunc;
    }

    /** The flex field key (the key of the dimension in an assist group's value JSON). */
    public String getFlexField() {
        return flexField;
    }

    public String getName() {
        return name;
    }

    /** "1" base data, "2" assistant data, "3" text. */
    public String getValueType() {
        return valueType;
    }

    /** The base-data entity of the values. */
    public String getValueSource() {
        return valueSource;
    }

    /** The assistant-data group of the values (value type "2"). */
    public String getAssistantType() {
        return assistantType;
    }

    /** The org function of an org dimension; 0 when none is set. */
    public int getOrgFunc() {
        return orgFunc;
    }
}
