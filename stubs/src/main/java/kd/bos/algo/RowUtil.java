// Stand-in for the host platform's kd.bos.algo.RowUtil.
package kd.bos.algo;

import stubs.host.RowsDataSet;

public class RowUtil {

    /** A detached copy of the row that stays valid after its DataSet moves on. */
    public static Row persist(Row row) {
        return row instanceof RowsDataSet.ArrayRow ? ((RowsDataSet.ArrayRow) row).copy() : row;
    }
}
