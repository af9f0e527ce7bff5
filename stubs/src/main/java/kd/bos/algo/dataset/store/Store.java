// Stand-in for the host platform's Algo engine: rows stored apart from any DataSet.
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import standin.MemDataSet;

public class Store {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    Store(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void write(DataSet dataSet) {
        dataSet.forEach(row -> rows.add(RowUtil.toArray(row)));
    }

    public int size() {
        return rows.size();
    }

    public Iterator<Row> getRowIterator() {
        return new MemDataSet(rowMeta, rows).iterator();
    }
}
