// Stand-in for the host platform's kd.bos.algo.JoinDataSet: join builder of two DataSets.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String... leftFields);

    DataSet finish();
}
