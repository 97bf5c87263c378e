/*
 * Wraps a voucher amortisation scheme record for the period-end scheme base, giving its book
 * field, its process type and its amortisation style.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AmortStyle;

/**
 * A voucher amortisation scheme (gl_voucheramortacheme).
 */
public class VchAmortScheme extends AbstractEndingProcessScheme {

    public VchAmortScheme(DynamicObject scheme) {
        super(scheme);
    }

    @Override
    protected String getBookTypeKey() {
        return "accountbooks";
    }

    @Override
    public String getEndingProcessType() {
        return "gl_voucheramortacheme";
    }

    public AmortStyle getAmortStyle() {
        // The style is stored as a code and is converted again on every call.
        return AmortStyle.of(getDataEntity().getString("amortstyle"));
    }
}
