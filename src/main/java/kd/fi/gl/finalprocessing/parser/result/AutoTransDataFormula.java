/*
 * Holds the inputs for one amount fetch in an auto-transfer: account, assist group, a DataSet of
 * hg ids, currency, unit, quantity, the local and original amount keys, and a period range. The
 * constructor stores every argument as given, with no checks. Setters let a caller change any
 * field after construction.
 */
package kd.fi.gl.finalprocessing.parser.result;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;

/**
 * 自动转账平台取数参数公式实体
 */
public class AutoTransDataFormula {
    private long accountId;
    private long assgrpId;
    /**
     * Only the DataSet reference is stored; reading it through getHgIdSet reads the same object
     * the caller passed in.
     */
    private DataSet hgIdSet;
    private long currencyId;
    private long unitId;
    /**
     * qty may be null, since neither the constructor nor the setter checks it.
     */
    private BigDecimal qty;
    private String locAmountKey;
    private String oriAmountKey;
    /**
     * The period range is kept as plain text; nothing here parses it.
     */
    private String periodRange;

    /**
     * Arguments map one-to-one, in this order, onto the fields above. Two adjacent long ids
     * (accountId, assgrpId) can be swapped at the call site without any error from the compiler.
     */
    public AutoTransDataFormula(long accountId, long assgrpId, DataSet hgIdSet, long currencyId, long unitId, BigDecimal qty, String locAmountKey, String oriAmountKey, String periodRange) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.hgIdSet = hgIdSet;
        this.currencyId = currencyId;
        this.unitId = unitId;
        this.qty = qty;
        this.locAmountKey = locAmountKey;
        this.oriAmountKey = oriAmountKey;
        this.periodRange = periodRange;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getLocAmountKey() {
        return locAmountKey;
    }

    public void setLocAmountKey(String locAmountKey) {
        this.locAmountKey = locAmountKey;
    }

    public String getOriAmountKey() {
        return oriAmountKey;
    }

    public void setOriAmountKey(String oriAmountKey) {
        this.oriAmountKey = oriAmountKey;
    }

    public DataSet getHgIdSet() {
        return hgIdSet;
    }

    public void setHgIdSet(DataSet hgIdSet) {
        this.hgIdSet = hgIdSet;
    }

    public String getPeriodRange() {
        return periodRange;
    }

    public void setPeriodRange(String periodRange) {
        this.periodRange = periodRange;
    }
}
