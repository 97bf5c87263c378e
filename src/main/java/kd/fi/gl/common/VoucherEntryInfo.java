/*
 * Holds the values of one voucher entry until VoucherInfo.toDynamicObject copies them into an
 * entry row. Every amount, quantity and price setter turns null into zero, so those getters never
 * return null and the builder can add and store them without checks. The side in entryDC decides
 * which of each debit/credit pair getOriAmt and getLocAmt report. The row id can only be set from
 * this package, and toDynamicObject assigns it once, the first time the entry is built.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One entry of a voucher being generated. Amounts, quantity and price default to zero; the side
 * is "1" for debit and "-1" for credit.
 */
public class VoucherEntryInfo {

    /**
     * Stays null until toDynamicObject fills it from a batch of generated ids; after that it keeps
     * that value, so rebuilding the voucher reuses the same row id.
     */
    private Object entryId;
    private int seq;
    private int templateSeq;
    private String desc;
    private Long account;
    private String accNumber;
    private Long assgrp;
    private Long curency;
    /**
     * Defaults to one, but unlike the amount setters, setLocRate stores whatever it is given, null
     * included.
     */
    private BigDecimal locRate = BigDecimal.ONE;
    private Long unit;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Only "1" counts as debit: getOriAmt and getLocAmt read the credit fields for any other
     * value, "-1" or not.
     */
    private String entryDC = "1";
    private BigDecimal debLoc = BigDecimal.ZERO;
    private BigDecimal creLoc = BigDecimal.ZERO;
    private BigDecimal debOri = BigDecimal.ZERO;
    private BigDecimal creOri = BigDecimal.ZERO;
    /**
     * createNewEntry copies the voucher's org and period here; if either stays zero,
     * toDynamicObject writes the voucher header's value to the row instead.
     */
    private long org;
    private long period;
    private Date expireDate;

    /**
     * Id of the entry row, given when the voucher object is built; null before.
     */
    public Object getEntryId() {
        return entryId;
    }

    void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Row of the scheme template the entry was made from.
     */
    public int getTemplateSeq() {
        return templateSeq;
    }

    public void setTemplateSeq(int templateSeq) {
        this.templateSeq = templateSeq;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    /**
     * Account number, the key entries are sorted by.
     */
    public String getAccNumber() {
        return accNumber;
    }

    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    public Long getCurency() {
        return curency;
    }

    public void setCurency(Long curency) {
        this.curency = curency;
    }

    public BigDecimal getLocRate() {
        return locRate;
    }

    public void setLocRate(BigDecimal locRate) {
        this.locRate = locRate;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        // Null becomes zero, so a row's quantity is never null.
        this.qty = nz(qty);
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = nz(price);
    }

    public String getEntryDC() {
        return entryDC;
    }

    public void setEntryDC(String entryDC) {
        this.entryDC = entryDC;
    }

    /**
     * Sets the local debit and credit amounts.
     */
    public void setLocAmt(BigDecimal debit, BigDecimal credit) {
        // Both sides are replaced together, e.g. setLocAmt(100, null) leaves debit 100 and credit
        // 0.
        this.debLoc = nz(debit);
        this.creLoc = nz(credit);
    }

    /**
     * Sets the original-currency debit and credit amounts.
     */
    public void setOriAmt(BigDecimal debit, BigDecimal credit) {
        this.debOri = nz(debit);
        this.creOri = nz(credit);
    }

    public BigDecimal getDebLoc() {
        return debLoc;
    }

    public void setDebLoc(BigDecimal debLoc) {
        this.debLoc = nz(debLoc);
    }

    public BigDecimal getCreLoc() {
        return creLoc;
    }

    public void setCreLoc(BigDecimal creLoc) {
        this.creLoc = nz(creLoc);
    }

    public BigDecimal getDebOri() {
        return debOri;
    }

    public void setDebOri(BigDecimal debOri) {
        this.debOri = nz(debOri);
    }

    public BigDecimal getCreOri() {
        return creOri;
    }

    public void setCreOri(BigDecimal creOri) {
        this.creOri = nz(creOri);
    }

    /**
     * Original amount on the entry's own side: the debit for a debit entry, else the credit.
     */
    public BigDecimal getOriAmt() {
        // Only the entry's own side is read: a credit entry with creOri 50 returns 50, and a debit
        // entry with debOri 0 and creOri 5 returns 0.
        return "1".equals(entryDC) ? debOri : creOri;
    }

    /**
     * Local amount on the entry's own side.
     */
    public BigDecimal getLocAmt() {
        return "1".equals(entryDC) ? debLoc : creLoc;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    @Override
    public String toString() {
        // VoucherInfo.toString prints one of these lines per entry.
        return "seq=" + seq + ", account=" + account + "(" + accNumber + "), assgrp=" + assgrp + ", currency=" + curency
                + ", unit=" + unit + ", dc=" + entryDC + ", debitlocal=" + debLoc + ", creditlocal=" + creLoc
                + ", debitori=" + debOri + ", creditori=" + creOri + ", rate=" + locRate + ", qty=" + qty
                + ", price=" + price + ", desc=" + desc;
    }
}
