package kd.fi.gl.voucher.preset;

import kd.fi.gl.util.VoucherSaveValidatorParam;

/**
 * Header values of a voucher whose entries are being preset, with the totals gathered from its
 * entries.
 */
public class VoucherHead {

    private final long id;
    private final String mainStatus;
    private final String suppStatus;
    private final long orgId;
    private final long accTabId;
    /**
     * Final and created with the head, so totals gather in one object for the voucher's whole
     * life.
     */
    private final VoucherSaveValidatorParam voucherSaveValidatorParam = new VoucherSaveValidatorParam();

    public VoucherHead(Long id, String mainStatus, String suppStatus, Long orgId, Long accTabId) {
        // Null ids become 0 so the getters can return primitives.
        this.id = id == null ? 0L : id;
        // Statuses are stored as given and may be null.
        this.mainStatus = mainStatus;
        this.suppStatus = suppStatus;
        this.orgId = orgId == null ? 0L : orgId;
        this.accTabId = accTabId == null ? 0L : accTabId;
    }

    public long getId() {
        return id;
    }

    public String getMainStatus() {
        return mainStatus;
    }

    public String getSuppStatus() {
        return suppStatus;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccTabId() {
        return accTabId;
    }

    /**
     * Totals of the voucher's entries, gathered as its rows are processed.
     */
    public VoucherSaveValidatorParam getVoucherSaveValidatorParam() {
        return voucherSaveValidatorParam;
    }
}
