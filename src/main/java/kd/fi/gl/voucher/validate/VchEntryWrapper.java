/*
 * Wraps one voucher entry row and caches its values at construction. These cover the sequence, the
 * account (as an AccountWrapper plus its id and number), currency, the assgrp object, local and
 * original debit and credit amounts, overdue date, and main and supplementary cash-flow items and
 * amounts. setDynamicObject refreshes the account and assgrp caches when those references are
 * replaced through it. The other setters change only the cached field and never write to the row.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;
import kd.fi.gl.wrap.EntryWrapper;

public class VchEntryWrapper extends EntryWrapper {
    private int seq;
    private AccountWrapper account; // 使用账户缓存
    private long accId; // 科目对象id
    private String accNum; // 科目编码
    private DynWrapper currency;
    private long currencyId;
    private DynWrapper flexObj;
    private BigDecimal debitLocAmt;
    private BigDecimal creditLocAmt;
    private BigDecimal debitOriAmt;
    private BigDecimal creditOriAmt;
    private Date expireDate; // 逾期日期
    private DynWrapper mainCfItem;
    private DynWrapper suppCfItem;
    private BigDecimal mainCfAmt;
    private BigDecimal suppCfAmt;

    public VchEntryWrapper(DynamicObject entryDyn) {
        super(entryDyn);

        // Runs after super(entryDyn), so the inherited getters read the row passed in.
        initValue();
    }

    private void initValue() {
        seq = getInt("seq");
        // Account and assgrp caching sit in their own methods so setDynamicObject can refresh just
        // those groups.
        initAccValue();
        currency = getDynWrapper("currency");
        currencyId = getLong("currency.id");
        initFlexValue();
        debitLocAmt = getBigDecimal("debitlocal");
        creditLocAmt = getBigDecimal("creditlocal");
        debitOriAmt = getBigDecimal("debitori");
        creditOriAmt = getBigDecimal("creditori");
        expireDate = getDate("expiredate");
        mainCfItem = getDynWrapper("maincfitem");
        suppCfItem = getDynWrapper("suppcfitem");
        mainCfAmt = getBigDecimal("maincfamount");
        suppCfAmt = getBigDecimal("suppcfamount");
    }

    private void initAccValue() {
        // 缓存账户属性
        account = AccountWrapper.create(getDynamicObject("account"), false);
        accId = getLong("account.id");
        accNum = getString("account.number");
    }

    private void initFlexValue() {
        flexObj = getDynWrapper("assgrp");
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        // Changes only the cached value; the seq property on the row keeps its old value.
        this.seq = seq;
    }

    public AccountWrapper getAccount() {
        return account;
    }

    public void setAccount(AccountWrapper account) {
        // Replaces only the cached wrapper; accId and accNum are not recomputed, so they keep
        // whatever they held before.
        this.account = account;
    }

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    public String getAccNum() {
        return accNum;
    }

    public DynWrapper getCurrency() {
        return currency;
    }

    public void setCurrency(DynWrapper currency) {
        this.currency = currency;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public DynWrapper getFlexObj() {
        return flexObj;
    }

    public BigDecimal getDebitLocAmt() {
        return debitLocAmt;
    }

    public BigDecimal getCreditLocAmt() {
        return creditLocAmt;
    }

    public BigDecimal getDebitOriAmt() {
        return debitOriAmt;
    }

    public BigDecimal getCreditOriAmt() {
        return creditOriAmt;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public DynWrapper getMainCfItem() {
        return mainCfItem;
    }

    public void setMainCfItem(DynWrapper mainCfItem) {
        this.mainCfItem = mainCfItem;
    }

    public DynWrapper getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynWrapper suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
    }

    public void setMainCfAmt(BigDecimal mainCfAmt) {
        this.mainCfAmt = mainCfAmt;
    }

    public BigDecimal getSuppCfAmt() {
        return suppCfAmt;
    }

    @Override
    public void setDynamicObject(String propName, DynamicObject dynamicObject) {
        // The parent stores the new reference first, so the refresh below reads the updated row.
        // For example, setting account to another account object recomputes account, accId and
        // accNum together.
        super.setDynamicObject(propName, dynamicObject);

        // Only account and assgrp have refresh logic; for any other property, such as currency or
        // maincfitem, the cached fields keep their old values.
        switch (propName) {
            case "account":
                initAccValue();
                break;
            case "assgrp":
                initFlexValue();
                break;
            default:
                break;
        }
    }
}
