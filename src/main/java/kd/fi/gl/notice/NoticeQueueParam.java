package kd.fi.gl.notice;

import java.util.HashSet;
import java.util.Set;

/**
 * Message of the voucher notice queue: what to do with the notices of the vouchers.
 */
public class NoticeQueueParam {

    /**
     * Cash flow designated on the vouchers: regenerate their CF notices.
     */
    public static final String TYPE_DESIGNATE_CF = "designate_cf";
    /**
     * Vouchers cancelled or unsubmitted: withdraw their unchecked notices.
     */
    public static final String TYPE_VOUCHER_CANCEL = "voucher_cancel";
    /**
     * Forward action: send the notices of the vouchers at their sending moment.
     */
    public static final String TYPE_SEND_BY_TIME = "send_by_time";
    /**
     * Backward action: withdraw the unchecked notices of the vouchers no longer at it.
     */
    public static final String TYPE_DELETE_BY_TIME = "delete_by_time";

    /**
     * NoticeDecider.send acts only on the TYPE_ constants below and ignores any other type.
     */
    private String type;

    /**
     * Starts empty, but the constructor and setter accept null, so readers check for null as well
     * as empty.
     */
    private Set<Long> voucherIds = new HashSet<>();

    public NoticeQueueParam() {
    }

    /**
     * Stores the given set itself, not a copy.
     */
    public NoticeQueueParam(String type, Set<Long> voucherIds) {
        this.type = type;
        this.voucherIds = voucherIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public void setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }
}
