// Stand-in for the host platform's Algo engine: builds a DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.MemDataSet;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }
}
