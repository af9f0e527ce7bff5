/*
 * Turns a DataSet into a reusable CustomizedInput by parking its rows under a cache id at
 * construction and reading them back by that id in createIterator. When the cluster client is
 * local, the rows sit in a Store kept in MemDataSetCache. Otherwise the DataSet is cached through
 * Algo's cache and opened again on read. The row count is taken once, at construction.
 */
package kd.bd.mpdm.business.datastream;

import java.util.Iterator;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.datachannel.mem.MemDataSetCache;
import kd.bos.dataentity.utils.Uuid8;

public class DataStreamInput implements CustomizedInput {

    private static final long serialVersionUID = -8585280393603509452L;

    /**
     * Only cacheId and rowMeta survive serialization; size and cachedDataSet are transient. On a
     * deserialized copy, getSize returns 0 and close only closes a dataset that createIterator
     * opened there.
     */
    private String cacheId = null;
    private final RowMeta rowMeta;
    private transient int size;
    private transient CachedDataSet cachedDataSet = null;

    public DataStreamInput(DataSet dataSet) {
        this.rowMeta = dataSet.getRowMeta();
        init(dataSet);
    }

    @Override
    public Iterator<Object[]> createIterator() {
        Iterator<Row> iterator;
        if (isLocal()) {
            // 采用本地获取数据集的方式
            Store store = (Store) MemDataSetCache.get(cacheId, true);
            iterator = store.getRowIterator();
        } else {
            // 采用缓存数据集方式
            cachedDataSet = Algo.getCacheDataSet(cacheId);
            iterator = cachedDataSet.iterator(0, cachedDataSet.getRowCount());
        }
        return DataSetUtils.wrapIterator(iterator);
    }

    @Override
    public void close() {
        if (cachedDataSet != null) {
            cachedDataSet.close();
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getSize() {
        return size;
    }

    private void init(DataSet dataSet) {
        if (isLocal()) {
            AbstractDataSet abstractDataSet = (AbstractDataSet) dataSet;
            Store store = abstractDataSet.getStore();
            // In local mode, a DataSet without a backing Store is first written into a new
            // standalone store, so the cache always holds a Store.
            if (store == null) {
                store = StoreFactory.createStandaloneDataSetBackStore(rowMeta);
                store.write(dataSet);
            }
            cacheId = Uuid8.generateShortUuid();
            this.size = store.size();
            MemDataSetCache.put(cacheId, store);
        } else {
            cachedDataSet = dataSet.cache(CacheHint.getDefault());
            size = cachedDataSet.getRowCount();
            cacheId = cachedDataSet.getCacheId();
        }
    }

    /**
     * Checked again on every call, so construction and createIterator pick the same branch only
     * while the cluster mode stays the same.
     */
    private boolean isLocal() {
        return ClusterFactory.getFactory().getClusterClient().isLocal();
    }
}
