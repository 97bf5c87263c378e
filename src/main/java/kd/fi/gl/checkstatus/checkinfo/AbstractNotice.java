/*
 * Base for the notice wrappers. It holds one record, set by the subclass constructor, and reads
 * the fields every kind of notice shares: org, booked date, direction, entry and voucher ids, and
 * the original amount and currency. Subclasses supply the local-currency values, the main data id,
 * the direction rules and the matching rules that the check and log classes call.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

/**
 * 分录间关系的公共部分
 */
public abstract class AbstractNotice {

    /**
     * Set once by the subclass constructor. Every getter reads from it, so it must be set before
     * any other call.
     */
    private DynamicObject notice;


    protected DynamicObject getNotice() {
        return notice;
    }

    protected void setNotice(DynamicObject notice) {
        this.notice = notice;
    }

    public Object get(String key) {
        return notice.get(key);
    }

    protected long getOrgId() {
        return notice.getLong("org_id");
    }

    public Date getDate() {
        return notice.getDate("bookeddate");
    }

    public boolean getType() {
        // Compares the raw field values with equals, so the result is true only when both values
        // have the same type and value. A null sendorg_id throws NullPointerException.
        return notice.get("sendorg_id").equals(notice.get("org_id"));
    }

    public String getDc() {
        return notice.getString("entrydc");
    }

    public Long getEntryId() {
        // The entry id is the key used for completed-entry tracking in NoticeCheckContext and for
        // the id sets and maps in NoticeCheckLog.
        return notice.getLong("voucherentry");
    }

    public long getSendOrgId() {
        return notice.getLong("sendorg_id");
    }

    public long getReceiveOrgId() {
        return notice.getLong("receiveorg_id");
    }

    public Long getVoucherId() {
        return notice.getLong("voucher");
    }

    public BigDecimal getOriAmount() {
        return notice.getBigDecimal("amount");
    }

    public Long getOriCurrencyId() {
        return notice.getLong(GLField.id_("currency"));
    }

    public abstract boolean isLocCheckEnable();

    public abstract boolean compareOriAmount(Object obj);

    public abstract boolean compareLocAmount(Object obj);

    public abstract BigDecimal getLocAmount();

    public abstract String getLocAmountDc();

    public abstract String getOriAmountDc();

    public abstract Long getLocCurrencyId();

    public abstract Long getMainDataId();
}
