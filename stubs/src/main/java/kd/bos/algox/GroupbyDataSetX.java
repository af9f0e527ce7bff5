// Stand-in for the host platform's AlgoX engine: the plan of a grouped data set.
package kd.bos.algox;

import kd.bos.algo.ReduceGroupFunctionWithCollector;

public class GroupbyDataSetX {

    private final DataSetX dataSetX;
    private final String[] fields;

    GroupbyDataSetX(DataSetX dataSetX, String[] fields) {
        this.dataSetX = dataSetX;
        this.fields = fields;
    }

    public DataSetX reduceGroup(ReduceGroupFunctionWithCollector function) {
        return new DataSetX(dataSetX.session(), function.getResultRowMeta(),
                () -> dataSetX.run().groupBy(fields).reduceGroup(function));
    }
}
