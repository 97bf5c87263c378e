/*
 * Thin accessor over one DataSet row: the bill id is read by column name, and other values by
 * position in the select list from getDataSetSelect.
 */
package kd.fi.gl.validate.bigdata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

public class RowWrapper {

    private final Row row;

    public RowWrapper(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    public long getId() {
        // Needs a column named id; the validator groups rows into bills by this value.
        return this.row.getLong("id");
    }

    public Object get(int index) {
        return getRow().get(index);
    }

    public String getString(int index) {
        return getRow().getString(index);
    }

    public int getInt(int index) {
        return getRow().getInteger(index);
    }

    public long getLong(int index) {
        return getRow().getLong(index);
    }

    public boolean getBoolean(int index) {
        return getRow().getBoolean(index);
    }

    public BigDecimal getBigDecimal(int index) {
        return getRow().getBigDecimal(index);
    }

    public Date getDate(int index) {
        return getRow().getDate(index);
    }
}
