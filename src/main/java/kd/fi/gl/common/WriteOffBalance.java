package kd.fi.gl.common;

import java.math.BigDecimal;

/**
 * What is left to reverse of one entry of a voucher once its reversal vouchers are taken off.
 * Amounts are on the side of the source entry: a source debit of 100 reversed by -30 leaves a
 * local balance of 70. The quantity is signed as the source quantity is.
 */
public class WriteOffBalance {

    private final String srcLocEntryDc;
    private final BigDecimal srcLoc;
    private final BigDecimal srcOri;
    private final BigDecimal srcQty;
    private BigDecimal locBal;
    private BigDecimal oriBal;
    private BigDecimal qty;

    /**
     * @param srcLocEntryDc side of the source entry, "1" debit or "-1" credit
     * @param srcLoc local amount of the source entry on its side
     * @param srcOri original amount of the source entry on its side
     * @param srcQty quantity of the source entry
     */
    public WriteOffBalance(String srcLocEntryDc, BigDecimal srcLoc, BigDecimal srcOri, BigDecimal srcQty) {
        this.srcLocEntryDc = srcLocEntryDc;
        // Missing amounts count as zero, so the balance arithmetic never meets a null.
        this.srcLoc = nz(srcLoc);
        this.srcOri = nz(srcOri);
        this.srcQty = nz(srcQty);
        // The balances start at the full source amounts because nothing is reversed yet.
        this.locBal = this.srcLoc;
        this.oriBal = this.srcOri;
        this.qty = this.srcQty;
    }

    /**
     * Takes off one reversal entry, given as its amounts on the source entry's side.
     */
    public void writeOff(BigDecimal loc, BigDecimal ori, BigDecimal quantity) {
        // Reversal amounts are added, not subtracted, because on the source side they carry the
        // opposite sign, e.g. 100 + (-30) = 70.
        locBal = locBal.add(nz(loc));
        oriBal = oriBal.add(nz(ori));
        qty = qty.add(nz(quantity));
    }

    /**
     * "1" when the source entry is on the debit side, "-1" when on the credit side.
     */
    public String getSrcLocEntryDc() {
        return srcLocEntryDc;
    }

    public BigDecimal getLocBal() {
        return locBal;
    }

    public BigDecimal getOriBal() {
        return oriBal;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getSrcLoc() {
        return srcLoc;
    }

    public BigDecimal getSrcOri() {
        return srcOri;
    }

    public BigDecimal getSrcQty() {
        return srcQty;
    }

    /**
     * True when nothing is left of the local amount, or when more than the source amount was
     * reversed (the balance has turned to the other sign).
     */
    public boolean isLocBeyongOrZero() {
        return isBeyondOrZero(locBal, srcLoc);
    }

    static boolean isBeyondOrZero(BigDecimal balance, BigDecimal source) {
        // A source of 0 has signum 0, so any non-zero balance counts as beyond. With a source of
        // 100, a balance of -5 (105 reversed) is beyond.
        return balance.signum() == 0 || balance.signum() != source.signum();
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
