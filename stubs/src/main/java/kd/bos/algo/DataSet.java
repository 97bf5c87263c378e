// Stand-in for the host platform's kd.bos.algo.DataSet: a one-pass stream of rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    Iterator<Row> iterator();

    /** An independent copy over the rows not yet read. */
    DataSet copy();

    /** The remaining rows matching the expression; names not among the columns are taken from vars. */
    DataSet filter(String expr, Map<String, Object> vars);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet other, JoinType type);

    boolean isEmpty();

    @Override
    void close();
}
