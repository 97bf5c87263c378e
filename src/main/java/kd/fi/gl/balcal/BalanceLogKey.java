package kd.fi.gl.balcal;

import kd.bos.algo.Row;

/**
 * Key of a balance log row: voucher, org, book type, period, account (master id), account table,
 * currency, assist group and measure unit, in the column order FVOUCHERID..FMEASUREUNITID of
 * t_gl_balance_log.
 */
public class BalanceLogKey extends Key {

    private final long[] values;

    /**
     * @param row            a voucher entry row with the columns id, org, booktype, period,
     *                       masterid (the account's master id), currency, assgrp and measureunit
     * @param accountTableId account table of the entry's account
     */
    public BalanceLogKey(Row row, long accountTableId) {
        // The order must follow the column order of t_gl_balance_log; getOrgId and getBookTypeId
        // read positions 1 and 2.
        values = new long[] { value(row.getLong("id")), value(row.getLong("org")), value(row.getLong("booktype")),
                value(row.getLong("period")), value(row.getLong("masterid")), accountTableId,
                value(row.getLong("currency")), value(row.getLong("assgrp")), value(row.getLong("measureunit")) };
    }

    @Override
    public long[] getKeyValues() {
        // Returns the key's own array, so a change to it changes the key.
        return values;
    }

    public long getOrgId() {
        return values[1];
    }

    public long getBookTypeId() {
        return values[2];
    }
}
