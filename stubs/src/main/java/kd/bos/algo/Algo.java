// Stand-in for the host platform's Algo engine: creates DataSets from inputs, rows or a builder.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.IteratorInput;
import standin.MemDataSet;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of every input, one after the other, under the first input's meta. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta rowMeta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            if (input instanceof DataSetInput) {
                DataSet dataSet = ((DataSetInput) input).getDataSet();
                rowMeta = rowMeta == null ? dataSet.getRowMeta() : rowMeta;
                dataSet.forEach(row -> rows.add(RowUtil.toArray(row)));
            } else if (input instanceof IteratorInput) {
                rowMeta = rowMeta == null ? ((IteratorInput) input).getRowMeta() : rowMeta;
                ((IteratorInput) input).getIterator().forEachRemaining(rows::add);
            } else {
                CustomizedInput customizedInput = (CustomizedInput) input;
                rowMeta = rowMeta == null ? customizedInput.getRowMeta() : rowMeta;
                customizedInput.createIterator().forEachRemaining(rows::add);
                customizedInput.close();
            }
        }
        return new MemDataSet(rowMeta, rows);
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A cached DataSet by its cache id (see DataSet.cache), or null. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    /** Stand-in: keeps a cached DataSet under its id. */
    public static void putCacheDataSet(CachedDataSet cachedDataSet) {
        CACHE.put(cachedDataSet.getCacheId(), cachedDataSet);
    }

    /** A scope for the DataSets made inside it. */
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
