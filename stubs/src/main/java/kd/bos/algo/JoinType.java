// Stand-in for the host platform's Algo engine: how a join keeps unmatched rows.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
