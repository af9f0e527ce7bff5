// Stand-in for the host platform's AlgoX engine: a job. Its DataSetX are plans; commit runs every
// output attached since the last commit, and readDataSet then serves the DataSetOutputs by id.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.IteratorInput;

public class JobSession {

    private final List<Runnable> outputs = new ArrayList<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession() {
    }

    public DataSetX fromInput(Input... inputs) {
        Input first = inputs[0];
        RowMeta rowMeta = first instanceof DataSetInput ? ((DataSetInput) first).getRowMeta()
                : first instanceof IteratorInput ? ((IteratorInput) first).getRowMeta() : ((CustomizedInput) first).getRowMeta();
        return new DataSetX(this, rowMeta, () -> Algo.create("AlgoX").createDataSet(inputs));
    }

    public void commit(int timeout, TimeUnit timeUnit) {
        List<Runnable> pending = new ArrayList<>(outputs);
        outputs.clear();
        pending.forEach(Runnable::run);
    }

    public DataSet readDataSet(String id) {
        return results.get(id);
    }

    void addOutput(Runnable output) {
        outputs.add(output);
    }

    void putResult(String id, DataSet dataSet) {
        results.put(id, dataSet);
    }
}
