/*
 * Wraps one notice record and decides whether it offsets another notice, first in the original
 * currency and then in the local currency. Two notices match when their currencies are equal and
 * their amounts are either equal with different entrydc values, or opposite in sign with the same
 * entrydc value. Local-currency checking is switched on per org by a system parameter, read with
 * the notice's own org id.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.SystemParamHelper;

public class ACNoticeEntity extends AbstractNotice {

    public ACNoticeEntity(DynamicObject notice) {
        super.setNotice(notice);
    }


    @Override
    public boolean compareOriAmount(Object obj) {
        // Any other notice type, including CFNoticeEntity, never matches.
        if (!(obj instanceof ACNoticeEntity)) return false;
        // AbstractNotice does not override equals, so this is object identity: a notice compared
        // with itself counts as a match.
        if (this.equals(obj)) return true;
        ACNoticeEntity op = (ACNoticeEntity) obj;
        if (!this.getOriCurrencyId().equals(op.getOriCurrencyId())) {
            return false;
        }
        // compareTo ignores scale, so 100 and 100.00 are equal. For example, 100 with "1" against
        // 100 with "-1" matches through the first branch, and 100 with "1" against -100 with "1"
        // matches through the second.
        return (getOriAmount().compareTo(op.getOriAmount()) == 0 && !this.getDc().equals(op.getDc()))
                || (getOriAmount().compareTo(op.getOriAmount().negate()) == 0 && this.getDc().equals(op.getDc()));
    }

    @Override
    public boolean compareLocAmount(Object obj) {
        if (!(obj instanceof ACNoticeEntity)) return false;
        if (this.equals(obj)) return true;
        ACNoticeEntity op = (ACNoticeEntity) obj;
        if (!this.getLocCurrencyId().equals(op.getLocCurrencyId())) {
            return false;
        }
        // Same rule as compareOriAmount, applied to locamount and localcur instead of amount and
        // currency.
        return (getLocAmount().compareTo(op.getLocAmount()) == 0 && !this.getDc().equals(op.getDc()))
                || (getLocAmount().compareTo(op.getLocAmount().negate()) == 0 && this.getDc().equals(op.getDc()));
    }

    @Override
    public BigDecimal getLocAmount() {
        return getNotice().getBigDecimal("locamount");
    }

    @Override
    public Long getLocCurrencyId() {
        return getNotice().getLong(GLField.id_("localcur"));
    }

    @Override
    public Long getMainDataId() {
        return getNotice().getLong(GLField.id_("account"));
    }

    @Override
    public boolean isLocCheckEnable() {
        // Passes false as the default value.
        return SystemParamHelper.getBooleanParam("acnloccurenbale", getOrgId(), false);
    }

    @Override
    public String getLocAmountDc() {
        // Here entrydc is read as a number, while getDc reads it as a string.
        BigDecimal dcDecimalVal = getNotice().getBigDecimal("entrydc");
        //1 or -1
        int compareToZero = getLocAmount().multiply(dcDecimalVal).compareTo(BigDecimal.ZERO);
        // The sign of the amount times entrydc gives the effective direction. For example,
        // locamount -50 with entrydc -1 gives 50, so the result is "1"; a zero amount also gives
        // "1".
        return compareToZero >= 0 ? "1" : "-1";
    }

    @Override
    public String getOriAmountDc() {
        BigDecimal dcDecimalVal = getNotice().getBigDecimal("entrydc");
        //1 or -1
        int compareToZero = getOriAmount().multiply(dcDecimalVal).compareTo(BigDecimal.ZERO);
        return compareToZero >= 0 ? "1" : "-1";
    }
}
