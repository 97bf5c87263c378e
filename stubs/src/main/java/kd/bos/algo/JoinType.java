// Stand-in for the host platform's kd.bos.algo.JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER
}
