/*
 * Tracks one org, booktype, accounttable, account, assgrp, currency and measureunit combination
 * while initial balances are processed. init turns the row's begin debit and credit columns into
 * net begin amounts, starts the end amounts at the same net values, copies the year debit and
 * credit totals, and resets the state fields. The exist and first flags, lastPeriodId and the four
 * lists are only set in init. After that, callers read and fill them through getters and setters
 * that hand out the live lists.
 */
package kd.fi.gl.closeinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class InitBalInfo {

    private long org;

    private long bookType;

    private long accounttable;

    private long account;

    /**
     * init does not read accountid, so it stays 0 until setAccountid is called.
     */
    private long accountid;

    private long assgrp;

    private long currency;

    private long measureunit;

    /**
     * Begin amounts are net values, debit minus credit, so an opening with more credit than debit
     * comes out negative.
     */
    private BigDecimal beginqty;

    private BigDecimal beginfor;

    private BigDecimal beginlocal;

    /**
     * End amounts start equal to the begin amounts; for example, begindebitlocal 100 and
     * begincreditlocal 30 give both beginlocal and endlocal 70.
     */
    private BigDecimal endqty;

    private BigDecimal endfor;

    private BigDecimal endlocal;

    private BigDecimal yeardebitqty;

    private BigDecimal yeardebitfor;

    private BigDecimal yeardebitlocal;

    private BigDecimal yearcreditqty;

    private BigDecimal yearcreditfor;

    private BigDecimal yearcreditlocal;

    /**
     * Starts as the startPeriodId passed to the constructor.
     */
    private long lastPeriodId;

    private boolean exist;

    private boolean first;

    /**
     * The lists start empty on each init, and the getters return these same instances, so callers
     * add entries directly into this object.
     */
    List<DynamicObject> inserts;

    List<BalInfo> infoTemp;

    List<BalInfo> updateList;

    List<Object> rmvList;


    public InitBalInfo(Row row, long startPeriodId) {
        init(row,startPeriodId);
    }

    /**
     * Final, so the constructor's call cannot reach a subclass override. Each subtract needs
     * non-null begin columns, or a NullPointerException is thrown. Calling init again replaces all
     * four lists with new empty ones, dropping any entries gathered so far, and restores exist to
     * false and first to true.
     */
    public final void init(Row row, long startPeriodId) {
        this.org = row.getLong("org");
        this.bookType = row.getLong("booktype");
        this.accounttable = row.getLong("accounttable");
        this.account = row.getLong("account");
        this.assgrp = row.getLong("assgrp");
        this.currency = row.getLong("currency");
        this.measureunit = row.getLong("measureunit");

        this.beginqty = row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"));
        this.beginlocal = row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"));
        this.beginfor = row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"));
        this.endqty = row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"));
        this.endfor = row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"));
        this.endlocal = row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"));

        // Year totals are kept as separate debit and credit values, not netted like the begin
        // amounts.
        this.yeardebitqty = row.getBigDecimal("yeardebitqty");
        this.yeardebitfor = row.getBigDecimal("yeardebitfor");
        this.yeardebitlocal = row.getBigDecimal("yeardebitlocal");
        this.yearcreditqty = row.getBigDecimal("yearcreditqty");
        this.yearcreditfor = row.getBigDecimal("yearcreditfor");
        this.yearcreditlocal = row.getBigDecimal("yearcreditlocal");

        // A fresh entry starts with exist false and first true.
        this.exist = false;
        this.first = true;
        lastPeriodId = startPeriodId;
        inserts = new ArrayList<>();
        infoTemp = new ArrayList<>();
        rmvList = new ArrayList<>();
        updateList = new ArrayList<>();
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }


    public long getBookType() {
        return bookType;
    }


    public void setBookType(long bookType) {
        this.bookType = bookType;
    }


    public long getAccounttable() {
        return accounttable;
    }


    public void setAccounttable(long accounttable) {
        this.accounttable = accounttable;
    }


    public long getAccount() {
        return account;
    }


    public void setAccount(long account) {
        this.account = account;
    }


    public long getAccountid() {
        return accountid;
    }


    public void setAccountid(long accountid) {
        this.accountid = accountid;
    }


    public long getAssgrp() {
        return assgrp;
    }


    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }


    public long getCurrency() {
        return currency;
    }


    public void setCurrency(long currency) {
        this.currency = currency;
    }


    public long getMeasureunit() {
        return measureunit;
    }


    public void setMeasureunit(long measureunit) {
        this.measureunit = measureunit;
    }


    public BigDecimal getEndqty() {
        return endqty;
    }


    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }


    public BigDecimal getBeginqty() {
        return beginqty;
    }

    public void setBeginqty(BigDecimal beginqty) {
        this.beginqty = beginqty;
    }

    public BigDecimal getBeginfor() {
        return beginfor;
    }

    public void setBeginfor(BigDecimal beginfor) {
        this.beginfor = beginfor;
    }

    public BigDecimal getBeginlocal() {
        return beginlocal;
    }

    public void setBeginlocal(BigDecimal beginlocal) {
        this.beginlocal = beginlocal;
    }

    public BigDecimal getEndfor() {
        return endfor;
    }

    public void setEndfor(BigDecimal endfor) {
        this.endfor = endfor;
    }

    public BigDecimal getEndlocal() {
        return endlocal;
    }

    public void setEndlocal(BigDecimal endlocal) {
        this.endlocal = endlocal;
    }

    public BigDecimal getYeardebitqty() {
        return yeardebitqty;
    }

    public void setYeardebitqty(BigDecimal yeardebitqty) {
        this.yeardebitqty = yeardebitqty;
    }

    public BigDecimal getYeardebitfor() {
        return yeardebitfor;
    }

    public void setYeardebitfor(BigDecimal yeardebitfor) {
        this.yeardebitfor = yeardebitfor;
    }

    public BigDecimal getYeardebitlocal() {
        return yeardebitlocal;
    }

    public void setYeardebitlocal(BigDecimal yeardebitlocal) {
        this.yeardebitlocal = yeardebitlocal;
    }

    public BigDecimal getYearcreditqty() {
        return yearcreditqty;
    }

    public void setYearcreditqty(BigDecimal yearcreditqty) {
        this.yearcreditqty = yearcreditqty;
    }

    public BigDecimal getYearcreditfor() {
        return yearcreditfor;
    }

    public void setYearcreditfor(BigDecimal yearcreditfor) {
        this.yearcreditfor = yearcreditfor;
    }

    public BigDecimal getYearcreditlocal() {
        return yearcreditlocal;
    }

    public void setYearcreditlocal(BigDecimal yearcreditlocal) {
        this.yearcreditlocal = yearcreditlocal;
    }


    public long getLastPeriodId() {
        return lastPeriodId;
    }


    public void setLastPeriodId(long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }


    public boolean isExist() {
        return exist;
    }


    public void setExist(boolean exist) {
        this.exist = exist;
    }


    public boolean isFirst() {
        return first;
    }


    public void setFirst(boolean first) {
        this.first = first;
    }


    /**
     * infoTemp and updateList hold BalInfo entries, while rmvList is typed as Object and so
     * accepts elements of any type.
     */
    public List<BalInfo> getInfoTemp() {
        return infoTemp;
    }

    public List<BalInfo> getUpdateList() {
        return updateList;
    }

    public List<Object> getRmvList() {
        return rmvList;
    }


    public List<DynamicObject> getInserts() {
        return inserts;
    }

}
