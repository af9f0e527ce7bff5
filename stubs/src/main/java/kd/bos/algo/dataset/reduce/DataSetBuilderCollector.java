// Stand-in for the host platform's Algo engine: a collector that appends to a DataSetBuilder.
package kd.bos.algo.dataset.reduce;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;

public class DataSetBuilderCollector implements Collector {

    private final DataSetBuilder builder;

    public DataSetBuilderCollector(DataSetBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void collect(Object[] values) {
        builder.append(values);
    }

    public DataSet getResultDataSet() {
        return builder.build();
    }
}
