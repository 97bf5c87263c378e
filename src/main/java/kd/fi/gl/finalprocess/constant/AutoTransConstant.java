package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the auto-transfer scheme (gl_autotrans).
 */
public class AutoTransConstant {

    /**
     * Every property here reads gl_autotrans. Entry_Key_Account is the same object as
     * Entity_Account, so an identity comparison matches both.
     */
    private static final String ENTITY = "gl_autotrans";

    /**
     * Entry key of the scheme rows. Prop_Entry names the collection itself with an empty entry
     * path, and the other properties name fields inside it.
     */
    private static final String ENTRY = "autotransentry";

    /** The scheme rows. */
    public static final PropertyKey Prop_Entry = new PropertyKey(ENTITY, "", ENTRY);

    /** Row number of a scheme row. */
    public static final PropertyKey Entity_Seq = new PropertyKey(ENTITY, ENTRY, "seq");

    /** Account of a scheme row. */
    public static final PropertyKey Entity_Account = new PropertyKey(ENTITY, ENTRY, "accountid");

    /** Account of a scheme row (same property as Entity_Account). */
    public static final PropertyKey Entry_Key_Account = Entity_Account;

    /** Currency of a scheme row. */
    public static final PropertyKey Entry_Currency = new PropertyKey(ENTITY, ENTRY, "currencyid");

    /** Measure unit of a scheme row. */
    public static final PropertyKey Entry_MeasureUnit = new PropertyKey(ENTITY, ENTRY, "measureunitid");

    /** Budget formula giving the amount of a scheme row. */
    public static final PropertyKey Entry_AMT_FORMULA = new PropertyKey(ENTITY, ENTRY, "bcmformulajson");

    /** Quantity of a scheme row. */
    public static final PropertyKey Entry_QTY = new PropertyKey(ENTITY, ENTRY, "qty");

    /** Exchange rate of a scheme row. */
    public static final PropertyKey Entry_Rate = new PropertyKey(ENTITY, ENTRY, "rate");

    /** Unit price of a scheme row. */
    public static final PropertyKey Entry_PRICE = new PropertyKey(ENTITY, ENTRY, "price");

    /** Where the quantity of a scheme row comes from (see AutoTransQtyTypeEnum). */
    public static final PropertyKey Entry_QTY_FROM = new PropertyKey(ENTITY, ENTRY, "qtyfrom");

    /** Budget formula giving the quantity of a scheme row. */
    public static final PropertyKey Entry_QTY_FORMULA = new PropertyKey(ENTITY, ENTRY, "qtyformula");
}
