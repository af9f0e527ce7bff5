// Stand-in for the host platform's Algo engine: a query result or computed row set. The stand-in
// keeps the rows in memory and computes each operation at once, so a DataSet can be read more
// than once and an operation's functions run when it is called.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(FilterFunction filterFunction);

    DataSet map(MapFunction mapFunction);

    /** Each field may be followed by " asc" or " desc". */
    DataSet orderBy(String[] fields);

    DataSet union(DataSet dataSet);

    DataSet union(DataSet[] dataSets);

    JoinDataSet join(DataSet right, JoinType joinType);

    JoinDataSet fullJoin(DataSet right);

    /** One group with every row. */
    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    CachedDataSet cache(CacheHint cacheHint);

    @Override
    void close();
}
