package kd.fi.gl.balcal;

import java.util.Arrays;

/**
 * Grouping key of a log row: log entries with equal keys are merged into one row. The key values
 * fill the key columns of the log table in their column order.
 */
public abstract class Key {

    /**
     * The key values in the column order of the log table's insert statement.
     */
    public abstract long[] getKeyValues();

    @Override
    public int hashCode() {
        // getKeyValues is read on every hash and compare, so its values must not change while the
        // key is in a map.
        return Arrays.hashCode(getKeyValues());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so keys of different log kinds never merge even when their
        // values are equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(getKeyValues(), ((Key) obj).getKeyValues());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(getKeyValues());
    }

    /**
     * A row value as a long; a missing value is 0.
     */
    static long value(Long value) {
        // A null column and a 0 column give the same key.
        return value == null ? 0L : value.longValue();
    }
}
