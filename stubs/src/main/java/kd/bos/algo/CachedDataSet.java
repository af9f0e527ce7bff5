// Stand-in for the host platform's Algo engine: the rows of a DataSet kept under a cache id.
package kd.bos.algo;

import java.util.Iterator;

public interface CachedDataSet {

    String getCacheId();

    int getRowCount();

    Iterator<Row> iterator(int start, int count);

    void close();
}
