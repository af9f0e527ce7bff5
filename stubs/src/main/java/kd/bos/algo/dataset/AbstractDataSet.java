// Stand-in for the host platform's Algo engine: the base of every DataSet, with its id and the
// store that backs it (none: the stand-in's DataSets hold their rows themselves).
package kd.bos.algo.dataset;

import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.store.Store;

public abstract class AbstractDataSet implements DataSet {

    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public Store getStore() {
        return null;
    }
}
