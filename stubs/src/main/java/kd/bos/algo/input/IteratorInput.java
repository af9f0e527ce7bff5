// Stand-in for the host platform's Algo engine: rows from an iterator as an input.
package kd.bos.algo.input;

import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class IteratorInput implements Input {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final transient Iterator<Object[]> iterator;

    public IteratorInput(RowMeta rowMeta, Iterator<Object[]> iterator) {
        this.rowMeta = rowMeta;
        this.iterator = iterator;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Iterator<Object[]> getIterator() {
        return iterator;
    }
}
