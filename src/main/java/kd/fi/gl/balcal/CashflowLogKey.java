package kd.fi.gl.balcal;

import kd.bos.algo.Row;

/**
 * Key of a cash flow log row: voucher, org, book type, period, cash flow item (master id), currency
 * and assist group, in the column order FVOUCHERID..FASSGRPID of t_gl_cashflow_log. Cash flows are
 * kept in the voucher's local currency (column localcur of the row).
 */
public class CashflowLogKey extends Key {

    private final long[] values;

    /**
     * A key without assist group (assist group 0).
     */
    public CashflowLogKey(Row row, long cfItemMasterId) {
        this(row, cfItemMasterId, 0L);
    }

    /**
     * @param row            a voucher entry row with the columns id, org, booktype, period and
     *                       localcur
     * @param cfItemMasterId master id of the cash flow item
     * @param assgrpId       assist group of the cash flow item
     */
    public CashflowLogKey(Row row, long cfItemMasterId, long assgrpId) {
        // The order must match the table's key columns, and getOrgId and getBookTypeId read
        // indexes 1 and 2. A missing row value becomes 0. The currency always comes from localcur.
        values = new long[] { value(row.getLong("id")), value(row.getLong("org")), value(row.getLong("booktype")),
                value(row.getLong("period")), cfItemMasterId, value(row.getLong("localcur")), assgrpId };
    }

    @Override
    public long[] getKeyValues() {
        return values;
    }

    public long getOrgId() {
        return values[1];
    }

    public long getBookTypeId() {
        return values[2];
    }
}
