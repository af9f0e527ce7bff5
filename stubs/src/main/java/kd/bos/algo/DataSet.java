// Stand-in for the host platform's Algo engine: a query result or computed row set. The stand-in
// keeps the rows in memory, so a DataSet can be read more than once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    @Override
    void close();
}
