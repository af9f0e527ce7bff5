// Stand-in for the host platform's Algo engine: reduces the rows of one group into any number of
// rows of the result meta.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
