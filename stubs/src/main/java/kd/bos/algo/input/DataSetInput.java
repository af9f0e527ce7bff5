// Stand-in for the host platform's Algo engine: a DataSet as an input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {

    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }
}
