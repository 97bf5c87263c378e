/*
 * Wraps a voucher DynamicObject and copies its header fields into plain fields once, in the
 * constructor: org, book type, period, voucher type, local currency and its amount precision,
 * source type, notice flag, reverse flag and business date. These fields are a snapshot. Only the
 * two setters write through to the wrapped object, so a change made directly on the DynamicObject
 * after construction is not seen by the getters.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;

public class VchDynWrapper extends DynWrapper {

    private long orgId;
    private long bookTypeId;
    private long periodId;
    private DynWrapper period;
    private DynWrapper voucherType;
    // 凭证字简单类型 id
    private long voucherTypeMasterId;
    private long locCurId;
    private int locCurAmtPrecision;
    private String sourceType;
    private boolean sendNotice;
    private boolean reverse;
    private Date bizDate;

    public VchDynWrapper(DynamicObject dyn) {
        super(dyn);

        // Runs after super(dyn), so the inherited getters already have the wrapped object to read
        // from.
        initValue();
    }

    private void initValue() {
        orgId = getLong("org.id");
        bookTypeId = getLong("booktype.id");
        periodId = getLong("period.id");
        period = getDynWrapper("period");
        voucherType = getDynWrapper("vouchertype");
        // Read through the vouchertype reference, separately from the voucherType wrapper held
        // above.
        voucherTypeMasterId = getLong("vouchertype.masterid");
        locCurId = getLong("localcur.id");
        locCurAmtPrecision = getInt("localcur.amtprecision");
        sourceType = getString("sourcetype");
        sendNotice = getBoolean("sendnotice");
        reverse = getBoolean("isreverse");
        bizDate = getDate("bizdate");
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public DynWrapper getPeriod() {
        return period;
    }

    public DynWrapper getVoucherType() {
        return voucherType;
    }

    public long getVoucherTypeMasterId() {
        return voucherTypeMasterId;
    }

    public long getLocCurId() {
        return locCurId;
    }

    public int getLocCurAmtPrecision() {
        return locCurAmtPrecision;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isSendNotice() {
        return sendNotice;
    }

    public void setSendNotice(boolean sendNotice) {
        // Updates both the cache and the wrapped object so they stay in step; setting only the
        // field would leave the DynamicObject unchanged.
        this.sendNotice = sendNotice;
        this.set("sendnotice", sendNotice);
    }

    public boolean isReverse() {
        return reverse;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        // Same write-through as setSendNotice, so later reads of bizdate on the object see the new
        // date.
        this.bizDate = bizDate;
        this.set("bizdate", bizDate);
    }
}
