// Stand-in for the host platform's Algo engine: the scope of the DataSets made inside it. The
// stand-in's DataSets hold their rows in memory, so closing the scope frees nothing.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
