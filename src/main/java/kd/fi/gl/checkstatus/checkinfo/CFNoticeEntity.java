/*
 * Notice wrapper that matches in the original currency only. Its local amount and currency mirror
 * the original ones, so local-currency checking is always off. Direction is expressed with "i" and
 * "o" codes, flipped when the amount is negative. It matches only other CFNoticeEntity instances,
 * using the same equal-or-opposite rule as ACNoticeEntity.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

public class CFNoticeEntity extends AbstractNotice{
    public CFNoticeEntity(DynamicObject notice) {
        super.setNotice(notice);
    }

    @Override
    public boolean compareOriAmount(Object obj) {
        if (!(obj instanceof CFNoticeEntity)) return false;
        if (this.equals(obj)) return true;
        CFNoticeEntity op = (CFNoticeEntity) obj;
        if (!this.getOriCurrencyId().equals(op.getOriCurrencyId())) {
            return false;
        }
        return (getOriAmount().compareTo(op.getOriAmount()) == 0 && !this.getDc().equals(op.getDc()))
                || (getOriAmount().compareTo(op.getOriAmount().negate()) == 0 && this.getDc().equals(op.getDc()));
    }

    @Override
    public boolean compareLocAmount(Object obj) {
        // The local values equal the original ones, so the original-currency comparison already
        // covers this case.
        return compareOriAmount(obj);
    }

    @Override
    public BigDecimal getLocAmount() {
        return getOriAmount();
    }

    @Override
    public Long getLocCurrencyId() {
        return getOriCurrencyId();
    }

    @Override
    public Long getMainDataId() {
        return getNotice().getLong(GLField.id_("maincfitem"));
    }

    @Override
    public boolean isLocCheckEnable() {
        return false;
    }

    @Override
    public String getLocAmountDc() {
        // Non-negative amounts keep the stored direction. For negative amounts, -30 with "i" gives
        // "o", and any stored value other than "i" gives "i".
        if (getLocAmount().compareTo(BigDecimal.ZERO) >= 0) return getDc();
        if ("i".equals(getDc())) {
            return "o";
        }
        return "i";
    }

    @Override
    public String getOriAmountDc() {
        // Same as the local direction, because the two amounts are the same value.
        return getLocAmountDc();
    }
}
