package kd.fi.gl.constant.basedata;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the currency (bd_currency).
 */
public class CurrencyConstant {

    /**
     * The scale properties below are read from this entity with an empty entry path, which makes
     * them header fields.
     */
    private static final String ENTITY = "bd_currency";

    /** Decimal places of amounts. */
    public static final PropertyKey Entity_AMT_Scale = new PropertyKey(ENTITY, "", "amtprecision");

    /** Decimal places of unit prices. */
    public static final PropertyKey Entity_Price_Scale = new PropertyKey(ENTITY, "", "priceprecision");
}
