package kd.fi.gl.constant.basedata;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the measure unit (bd_measureunits).
 */
public class MeasureUnitConstant {

    /**
     * Header property of this entity, since the empty entry path marks a header field.
     */
    private static final String ENTITY = "bd_measureunits";

    /** Decimal places of quantities. */
    public static final PropertyKey Entity_QTY_Scale = new PropertyKey(ENTITY, "", "precision");
}
