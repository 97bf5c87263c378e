/*
 * Wraps one row of a voucher-entry query result and copies fixed column positions into typed
 * fields once, at construction. The account and the cash-flow item objects are not in the row.
 * They stay null until a caller supplies them through the setters, while their ids and amounts are
 * available at once.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.validate.bigdata.RowWrapper;

public class VoucherRowWrapper extends RowWrapper {
    private long entryId;
    /**
     * Not read from the row; null until `setAccount` is called.
     */
    private AccountWrapper account;
    private int seq;
    private long accId;
    private long currencyId;
    private long flexGroupId;
    private String direction;
    private BigDecimal debitLocAmt;
    private BigDecimal creditLocAmt;
    private BigDecimal debitOriAmt;
    private BigDecimal creditOriAmt;

    private Date expireDate;
    private long mainCfItemId;
    /**
     * Only the id comes from the row (column 14); the object itself is attached later with
     * `setMainCfItem`.
     */
    private DynamicObject mainCfItem;
    private long suppCfItemId;
    private DynamicObject suppCfItem;
    private BigDecimal mainCfAmt;
    private BigDecimal suppCfAmt;

    public VoucherRowWrapper(Row row) {
        // The parent constructor must run first, because `initValue` reads through `getRow()`.
        super(row);
        initValue();
    }

    // 按列序号读取凭证分录数据
    private void initValue() {
        // Column positions must match the select order of the query that built the row. A
        // reordered query would silently put values into the wrong fields. Note that the credit
        // amounts (10, 11) come before the debit amounts (12, 13), and local amounts come before
        // original ones.
        entryId = getRow().getLong(8);
        seq = getRow().getInteger(9);
        accId = getRow().getLong(7);
        // The currency id sits at column 26, past the flex group (24) and direction (23), so the
        // query has at least 27 columns.
        currencyId = getRow().getLong(26);
        flexGroupId = getRow().getLong(24);
        direction = getRow().getString(23);
        debitLocAmt = getRow().getBigDecimal(12);
        creditLocAmt = getRow().getBigDecimal(10);
        debitOriAmt = getRow().getBigDecimal(13);
        creditOriAmt = getRow().getBigDecimal(11);
        // The expiry date is read from column 21; columns 15, 19, 20, 22 and 25 are not read by
        // this class.
        expireDate = getRow().getDate(21);
        mainCfItemId = getRow().getLong(14);
        mainCfAmt = getRow().getBigDecimal(16);
        suppCfItemId = getRow().getLong(17);
        suppCfAmt = getRow().getBigDecimal(18);
    }

    public long getEntryId() {
        return entryId;
    }

    public AccountWrapper getAccount() {
        return account;
    }

    public void setAccount(AccountWrapper account) {
        this.account = account;
    }

    public int getSeq() {
        return seq;
    }

    public long getAccId() {
        return accId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getFlexGroupId() {
        return flexGroupId;
    }

    public String getDirection() {
        return direction;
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

    public long getMainCfItemId() {
        return mainCfItemId;
    }

    public long getSuppCfItemId() {
        return suppCfItemId;
    }

    /**
     * Null unless a caller has set it; `getMainCfItemId` is always filled from the row.
     */
    public DynamicObject getMainCfItem() {
        return mainCfItem;
    }

    public void setMainCfItem(DynamicObject mainCfItem) {
        this.mainCfItem = mainCfItem;
    }

    /**
     * Null unless a caller has set it; its id comes from column 17 and its amount from column 18.
     */
    public DynamicObject getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynamicObject suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
    }

    public BigDecimal getSuppCfAmt() {
        return suppCfAmt;
    }

}
