package kd.fi.gl.util;

import java.math.BigDecimal;

/**
 * Totals and flags of one voucher's entries from which its cash-flow statuses are decided (see
 * {@link CashFlowItemHelper}). Amounts start at zero.
 */
public class VoucherSaveValidatorParam {

    /** Local debit and credit totals. */
    private final BigDecimal[] total = {BigDecimal.ZERO, BigDecimal.ZERO};

    /**
     * [0] main-item amount on operating activities, [1] net of profit and loss accounts (credit
     * minus debit), [2] supplementary-item amount.
     */
    private final BigDecimal[] cashAmt = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};

    /** Net of cash accounts (debit minus credit). */
    private BigDecimal cashtotalamt = BigDecimal.ZERO;

    /** Main-item amount, inflows added and outflows taken off. */
    private BigDecimal cashtotalused = BigDecimal.ZERO;

    /** A cash, bank or cash-equivalent account is used. */
    private boolean hashCash;

    /** An account that is neither cash nor profit and loss is used. */
    private boolean notC_NotPL;

    /** A profit and loss account is used. */
    private boolean hasPL;

    /** A main item is given on a profit and loss account. */
    private boolean plMainCf;

    /** A main item is given. */
    private boolean hashMainCf;

    /** Supplementary items must be designed. */
    private boolean needDesign;

    /** Description of the first entry that has one. */
    private String vdesc;

    /**
     * Returns the live array, not a copy; callers add in place, e.g. total[0] =
     * total[0].add(debit). The array is final, so its length and identity never change.
     */
    public BigDecimal[] getTotal() {
        return total;
    }

    /**
     * Also the live array; slot meanings are in the field comment, and writes to a slot persist.
     */
    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    public BigDecimal getCashtotalamt() {
        return cashtotalamt;
    }

    /**
     * Replaces rather than adds, so the caller must pass the running sum.
     */
    public void setCashtotalamt(BigDecimal cashtotalamt) {
        this.cashtotalamt = cashtotalamt;
    }

    public BigDecimal getCashtotalused() {
        return cashtotalused;
    }

    public void setCashtotalused(BigDecimal cashtotalused) {
        this.cashtotalused = cashtotalused;
    }

    public boolean isHashCash() {
        return hashCash;
    }

    public void setHashCash(boolean hashCash) {
        this.hashCash = hashCash;
    }

    public boolean isNotC_NotPL() {
        return notC_NotPL;
    }

    public void setNotC_NotPL(boolean notC_NotPL) {
        this.notC_NotPL = notC_NotPL;
    }

    public boolean isHasPL() {
        return hasPL;
    }

    public void setHasPL(boolean hasPL) {
        this.hasPL = hasPL;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isHashMainCf() {
        return hashMainCf;
    }

    public void setHashMainCf(boolean hashMainCf) {
        this.hashMainCf = hashMainCf;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public String getVdesc() {
        return vdesc;
    }

    /**
     * Overwrites any earlier value. Keeping the first description falls to the caller, which must
     * set it only while it is still null.
     */
    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }
}
