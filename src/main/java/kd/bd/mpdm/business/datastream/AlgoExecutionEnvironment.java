/*
 * Runs data streams in-process on a single Algo instance created from the job title. fromInputs
 * rewraps any DataSetInput as an IteratorInput before building the DataSet. output with a
 * CustomizedOutput writes every row right away. output without one only records the DataSet in a
 * map under its id, so readDataSet on the same environment can return it later.
 */
package kd.bd.mpdm.business.datastream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.IteratorInput;

public class AlgoExecutionEnvironment implements ExecutionEnvironment {

    private final Algo algo;
    /**
     * Filled only by output(DataStream) and keyed by AbstractDataSet ids. A repeated id replaces
     * the earlier entry, and readDataSet returns null for an id never recorded here.
     */
    private final Map<String, DataSet> dataSetMap;

    public AlgoExecutionEnvironment(String jobTitle) {
        this.algo = Algo.create(jobTitle);
        this.dataSetMap = new HashMap<>(16);
    }

    @Override
    public DataStream fromInputs(Input... inputs) {
        inputs = wrapInputs(inputs);
        return new DataSetAdapter(algo.createDataSet(inputs));
    }

    @Override
    public void output(DataStream dataStream, CustomizedOutput customizedOutput) {
        customizedOutput.open();
        DataSet dataSet = (DataSet) dataStream.getSource();
        for (Row row : dataSet) {
            customizedOutput.write(RowUtil.toArray(row));
        }
        customizedOutput.close();
    }

    @Override
    public String output(DataStream dataStream) {
        DataSet dataSet = (DataSet) dataStream.getSource();
        String id = ((AbstractDataSet) dataSet).getId();
        dataSetMap.put(id, dataSet);
        return id;
    }

    @Override
    public void commit(int timeout, TimeUnit timeUnit) {

    }

    @Override
    public DataSet readDataSet(String id) {
        return dataSetMap.get(id);
    }

    private Input[] wrapInputs(Input[] inputs) {
        Input[] wrappedInputs = new Input[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            Input input = inputs[i];
            // Only DataSetInput entries are rewritten: the replacement keeps the same row meta and
            // reads the rows through DataSetUtils.wrapIterator. All other inputs keep their slot
            // unchanged, so order and length match the original array.
            if (input instanceof DataSetInput) {
                DataSetInput dataSetInput = (DataSetInput) input;
                Iterator<Object[]> iterator = DataSetUtils.wrapIterator(dataSetInput.getDataSet().iterator());
                input = new IteratorInput(dataSetInput.getRowMeta(), iterator);
            }
            wrappedInputs[i] = input;
        }
        return wrappedInputs;
    }
}
