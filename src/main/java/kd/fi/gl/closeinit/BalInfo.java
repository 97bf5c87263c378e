/*
 * Holds one balance row's id, period range and amounts, loaded from a kd.bos.algo Row through
 * init. Amounts come in three measures (qty, for, local) for each of the begin, end, debit,
 * credit, year debit and year credit groups. The begin group is never read from the row, so it
 * stays null until a caller sets it through its setters. getAllValues and getNocurValues flatten
 * the amounts into arrays in a fixed order that callers index by position, so the two arrays share
 * their first twelve slots.
 */
package kd.fi.gl.closeinit;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * Every amount can be replaced through setters, but id and period change only when init is called
 * again, since they have no setters.
 */
public class BalInfo {
    private long id;
    private long period;
    private long endperiod;
    /**
     * Begin amounts are not loaded by init, so they are null until setBeginqty, setBeginfor or
     * setBeginlocal runs.
     */
    private BigDecimal beginqty;
    private BigDecimal beginfor;
    private BigDecimal beginlocal;
    private BigDecimal debitqty;
    private BigDecimal debitfor;
    private BigDecimal debitlocal;
    private BigDecimal creditqty;
    private BigDecimal creditfor;
    private BigDecimal creditlocal;
    private BigDecimal endqty;
    private BigDecimal endfor;
    private BigDecimal endlocal;
    private BigDecimal yeardebitqty;
    private BigDecimal yeardebitfor;
    private BigDecimal yeardebitlocal;
    private BigDecimal yearcreditqty;
    private BigDecimal yearcreditfor;
    private BigDecimal yearcreditlocal;

    public BalInfo(Row row) {
        // have balance in period
        init(row);
    }

    /**
     * Final, so the constructor's call cannot dispatch to a subclass override. The row must carry
     * every column read here by name. Calling init again overwrites all loaded fields but leaves
     * the begin fields as they were.
     */
    public final void init(Row row) {
        this.id = row.getLong("id");
        this.period = row.getLong("period");
        this.endperiod = row.getLong("endperiod");
        this.endqty = row.getBigDecimal("endqty");
        this.endfor = row.getBigDecimal("endfor");
        this.endlocal = row.getBigDecimal("endlocal");

        this.debitqty = row.getBigDecimal("debitqty");
        this.debitfor = row.getBigDecimal("debitfor");
        this.debitlocal = row.getBigDecimal("debitlocal");
        this.creditqty = row.getBigDecimal("creditqty");
        this.creditfor = row.getBigDecimal("creditfor");
        this.creditlocal = row.getBigDecimal("creditlocal");

        this.yeardebitqty = row.getBigDecimal("yeardebitqty");
        this.yeardebitfor = row.getBigDecimal("yeardebitfor");
        this.yeardebitlocal = row.getBigDecimal("yeardebitlocal");
        this.yearcreditqty = row.getBigDecimal("yearcreditqty");
        this.yearcreditfor = row.getBigDecimal("yearcreditfor");
        this.yearcreditlocal = row.getBigDecimal("yearcreditlocal");
    }

    /**
     * Builds a new 18-slot array on each call, in the group order begin, end, year debit, year
     * credit, debit, credit, each group as qty, for, local. For example, index 5 is endlocal and
     * index 17 is creditlocal. Slots 0 to 2 are null unless the begin setters ran.
     */
    public BigDecimal[] getAllValues() {
        return new BigDecimal[] {
            this.beginqty,
            this.beginfor,
            this.beginlocal,
            this.endqty,
            this.endfor,
            this.endlocal,
            this.yeardebitqty,
            this.yeardebitfor,
            this.yeardebitlocal,
            this.yearcreditqty,
            this.yearcreditfor,
            this.yearcreditlocal,
            this.debitqty,
            this.debitfor,
            this.debitlocal,
            this.creditqty,
            this.creditfor,
            this.creditlocal
            };
    }

    /**
     * Has the same layout as getAllValues but stops after year credit, returning 12 slots without
     * the period debit and credit amounts. An index such as 9 (yearcreditqty) therefore names the
     * same field in both arrays.
     */
    public BigDecimal[] getNocurValues() {
        return new BigDecimal[] {
            this.beginqty,
            this.beginfor,
            this.beginlocal,
            this.endqty,
            this.endfor,
            this.endlocal,
            this.yeardebitqty,
            this.yeardebitfor,
            this.yeardebitlocal,
            this.yearcreditqty,
            this.yearcreditfor,
            this.yearcreditlocal
            };
    }

    public BigDecimal getDebitqty() {
        return debitqty;
    }


    public void setDebitqty(BigDecimal debitqty) {
        this.debitqty = debitqty;
    }


    public BigDecimal getDebitfor() {
        return debitfor;
    }


    public void setDebitfor(BigDecimal debitfor) {
        this.debitfor = debitfor;
    }


    public BigDecimal getDebitlocal() {
        return debitlocal;
    }


    public void setDebitlocal(BigDecimal debitlocal) {
        this.debitlocal = debitlocal;
    }


    public BigDecimal getCreditqty() {
        return creditqty;
    }


    public void setCreditqty(BigDecimal creditqty) {
        this.creditqty = creditqty;
    }


    public BigDecimal getCreditfor() {
        return creditfor;
    }


    public void setCreditfor(BigDecimal creditfor) {
        this.creditfor = creditfor;
    }


    public BigDecimal getCreditlocal() {
        return creditlocal;
    }


    public void setCreditlocal(BigDecimal creditlocal) {
        this.creditlocal = creditlocal;
    }


    public long getPeriod() {
        return period;
    }

    public long getEndperiod() {
        return endperiod;
    }

    /**
     * Among the id and period fields, only endperiod has a setter.
     */
    public void setEndperiod(long endperiod) {
        this.endperiod = endperiod;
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

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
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

    public long getId() {
        return id;
    }

}
