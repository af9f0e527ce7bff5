// Stand-in for the host platform's Algo engine: an AlgoX output kept as a DataSet under an id,
// for JobSession.readDataSet once the job has run.
package kd.bos.algo.output;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
