// Stand-in for the host platform's Algo engine: an input whose rows the caller supplies.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    Iterator<Object[]> createIterator();

    void close();

    RowMeta getRowMeta();
}
