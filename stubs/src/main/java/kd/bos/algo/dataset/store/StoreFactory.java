// Stand-in for the host platform's Algo engine: makes stores.
package kd.bos.algo.dataset.store;

import kd.bos.algo.RowMeta;

public final class StoreFactory {

    private StoreFactory() {
    }

    public static Store createStandaloneDataSetBackStore(RowMeta rowMeta) {
        return new Store(rowMeta);
    }
}
