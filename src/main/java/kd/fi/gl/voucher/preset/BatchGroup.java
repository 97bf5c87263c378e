/*
 * Holds the organisation id and account table id shared by every row in one preset batch;
 * sameGroup tells whether another voucher belongs with them.
 */
package kd.fi.gl.voucher.preset;

public class BatchGroup {
    private long orgId;
    private long accTabId;

    protected long getOrgId() {
        return orgId;
    }

    protected void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    protected long getAccTabId() {
        return accTabId;
    }

    protected void setAccTabId(long accTabId) {
        this.accTabId = accTabId;
    }

    protected boolean sameGroup(long orgId, long accTabId) {
        return this.orgId == orgId && this.accTabId == accTabId;
    }
}
