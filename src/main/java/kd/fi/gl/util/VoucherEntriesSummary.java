/*
 * Holds one voucher's running values as plain mutable state: nine BigDecimal amounts, seven
 * boolean flags that start false, and a description that starts null. Every value has one getter
 * and one setter. A setter replaces the value outright, so building a total means reading it,
 * adding, and setting the sum back; nothing here adds, checks or resets for the caller. There is
 * no locking, so sharing one instance across threads needs outside care.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

/**
 * Totals and flags of one voucher's entries, gathered while its entries are checked; the
 * voucher's totals, description and cash-flow statuses are set from it. Amounts start at zero.
 */
public class VoucherEntriesSummary {

    /**
     * Starts at zero rather than null, so a voucher with no entries reports a zero total and a
     * caller can add to it at once.
     */
    private BigDecimal debitTotal = BigDecimal.ZERO;
    private BigDecimal creditTotal = BigDecimal.ZERO;
    /**
     * These ori totals are kept apart from the totals above; nothing here converts one into the
     * other or keeps them consistent.
     */
    private BigDecimal debitOriTotal = BigDecimal.ZERO;
    private BigDecimal creditOriTotal = BigDecimal.ZERO;
    /**
     * Like every amount here, it changes only when its setter is called with a new value.
     */
    private BigDecimal cashAccountDebitTotal = BigDecimal.ZERO;
    private BigDecimal desiginatedMainAmt = BigDecimal.ZERO;
    private BigDecimal amtOnActivities = BigDecimal.ZERO;
    private BigDecimal netProfit = BigDecimal.ZERO;
    private BigDecimal desiginatedSuppAmt = BigDecimal.ZERO;
    /**
     * The flags start false, so each one reads as "not seen" until a setter marks it true.
     */
    private boolean existsCashAccount;
    private boolean existsNotCachNotPlAccount;
    private boolean existsPlAccount;
    private boolean mainCfDesignated;
    private boolean needDesign;
    private boolean mainCfDesignatedOnPlAcct;
    private boolean suppCfDesignated;
    /**
     * This is the only field that starts null, so reading it before any call to setVchDesc returns
     * null.
     */
    private String vchDesc;

    public BigDecimal getDebitTotal() {
        return debitTotal;
    }

    /**
     * The value passed in is stored as given, null included, and replaces any total built so far.
     */
    public void setDebitTotal(BigDecimal debitTotal) {
        this.debitTotal = debitTotal;
    }

    public BigDecimal getCreditTotal() {
        return creditTotal;
    }

    public void setCreditTotal(BigDecimal creditTotal) {
        this.creditTotal = creditTotal;
    }

    public BigDecimal getDebitOriTotal() {
        return debitOriTotal;
    }

    public void setDebitOriTotal(BigDecimal debitOriTotal) {
        this.debitOriTotal = debitOriTotal;
    }

    public BigDecimal getCreditOriTotal() {
        return creditOriTotal;
    }

    public void setCreditOriTotal(BigDecimal creditOriTotal) {
        this.creditOriTotal = creditOriTotal;
    }

    public BigDecimal getCashAccountDebitTotal() {
        return cashAccountDebitTotal;
    }

    public void setCashAccountDebitTotal(BigDecimal cashAccountDebitTotal) {
        this.cashAccountDebitTotal = cashAccountDebitTotal;
    }

    public BigDecimal getDesiginatedMainAmt() {
        return desiginatedMainAmt;
    }

    public void setDesiginatedMainAmt(BigDecimal desiginatedMainAmt) {
        this.desiginatedMainAmt = desiginatedMainAmt;
    }

    public BigDecimal getAmtOnActivities() {
        return amtOnActivities;
    }

    public void setAmtOnActivities(BigDecimal amtOnActivities) {
        this.amtOnActivities = amtOnActivities;
    }

    public BigDecimal getNetProfit() {
        return netProfit;
    }

    public void setNetProfit(BigDecimal netProfit) {
        this.netProfit = netProfit;
    }

    public BigDecimal getDesiginatedSuppAmt() {
        return desiginatedSuppAmt;
    }

    public void setDesiginatedSuppAmt(BigDecimal desiginatedSuppAmt) {
        this.desiginatedSuppAmt = desiginatedSuppAmt;
    }

    public boolean isExistsCashAccount() {
        return existsCashAccount;
    }

    public void setExistsCashAccount(boolean existsCashAccount) {
        this.existsCashAccount = existsCashAccount;
    }

    /**
     * The getter keeps the field's spelling, so any property lookup by name must use
     * "NotCachNotPl" exactly.
     */
    public boolean isExistsNotCachNotPlAccount() {
        return existsNotCachNotPlAccount;
    }

    public void setExistsNotCachNotPlAccount(boolean existsNotCachNotPlAccount) {
        this.existsNotCachNotPlAccount = existsNotCachNotPlAccount;
    }

    public boolean isExistsPlAccount() {
        return existsPlAccount;
    }

    public void setExistsPlAccount(boolean existsPlAccount) {
        this.existsPlAccount = existsPlAccount;
    }

    public boolean isMainCfDesignated() {
        return mainCfDesignated;
    }

    public void setMainCfDesignated(boolean mainCfDesignated) {
        this.mainCfDesignated = mainCfDesignated;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public boolean isMainCfDesignatedOnPlAcct() {
        return mainCfDesignatedOnPlAcct;
    }

    public void setMainCfDesignatedOnPlAcct(boolean mainCfDesignatedOnPlAcct) {
        this.mainCfDesignatedOnPlAcct = mainCfDesignatedOnPlAcct;
    }

    public boolean isSuppCfDesignated() {
        return suppCfDesignated;
    }

    public void setSuppCfDesignated(boolean suppCfDesignated) {
        this.suppCfDesignated = suppCfDesignated;
    }

    public String getVchDesc() {
        return vchDesc;
    }

    /**
     * Each call overwrites the stored description, so a caller that wants the first description it
     * meets must skip this call once one is set.
     */
    public void setVchDesc(String vchDesc) {
        this.vchDesc = vchDesc;
    }
}
