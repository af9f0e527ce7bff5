// Stand-in for the host platform's Algo engine: receives the rows a function emits.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
