package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the exchange-rate adjustment scheme (gl_adjustexchangerate).
 */
public class AdjustExchangeRateConstant {

    /**
     * Most keys below belong to this entity. Entity_MasterID alone reads the account entity
     * bd_accountview.
     */
    private static final String ENTITY = "gl_adjustexchangerate";

    /**
     * The account rows. The dimension rows below sit inside each of them.
     */
    private static final String ACCOUNT_ENTRY = "accountentry";

    /**
     * Path of the dimension rows, nested under accountentry. Properties read for each dimension
     * row use it as their entry path.
     */
    private static final String ASSGRP_ENTRY = "accountentry.assgrpentry";

    public static final PropertyKey Entity_ID = new PropertyKey(ENTITY, "", "id");

    public static final PropertyKey Entity_Org = new PropertyKey(ENTITY, "", "org");

    /**
     * The book type is kept under "bookstype", the key EndingProcessConstant also uses.
     */
    public static final PropertyKey Entity_AccountBookType = new PropertyKey(ENTITY, "", "bookstype");

    public static final PropertyKey Entity_BillNo = new PropertyKey(ENTITY, "", "billno");

    /** Which currencies are adjusted: "2" the currencies given in locentry, otherwise all. */
    public static final PropertyKey Entity_AdjustCurrencyType = new PropertyKey(ENTITY, "", "setcuruencygroup");

    /** A currency given to adjust. */
    public static final PropertyKey Entity_AdjustCurrency = new PropertyKey(ENTITY, "locentry", "loccurrency");

    /** Which accounts are adjusted: "2" the accounts given in accountentry, otherwise the accounts flagged for it. */
    public static final PropertyKey Entity_AdjustAccountType = new PropertyKey(ENTITY, "", "setaccountgroup");

    /** An account given to adjust. */
    public static final PropertyKey Entry_AdjustAccount = new PropertyKey(ENTITY, ACCOUNT_ENTRY, "accountid");

    /** The assist dimensions that narrow a given account. */
    public static final PropertyKey Entity_Entry_AdjustAssgrp = new PropertyKey(ENTITY, ACCOUNT_ENTRY, "assgrpentry");

    /** Assist dimension type of a dimension row. */
    public static final PropertyKey Entity_AssgrpType = new PropertyKey(ENTITY, ASSGRP_ENTRY, "fieldname");

    /** Base data values of a dimension row. */
    public static final PropertyKey Entity_BaseDataAssgrpValue = new PropertyKey(ENTITY, ASSGRP_ENTRY, "value");

    /** Text values of a dimension row, separated by ";". */
    public static final PropertyKey Entity_HomeMadeValue = new PropertyKey(ENTITY, ASSGRP_ENTRY, "txtval");

    /** Master id of an account. */
    public static final PropertyKey Entity_MasterID = new PropertyKey("bd_accountview", "", "masterid");
}
