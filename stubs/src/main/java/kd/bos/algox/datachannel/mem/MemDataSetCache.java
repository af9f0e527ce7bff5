// Stand-in for the host platform's AlgoX engine: stores shared in this process by id.
package kd.bos.algox.datachannel.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemDataSetCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private MemDataSetCache() {
    }

    public static void put(String id, Object store) {
        CACHE.put(id, store);
    }

    /** The store under the id; with required set, a missing id is an error. */
    public static Object get(String id, boolean required) {
        Object store = CACHE.get(id);
        if (store == null && required) {
            throw new IllegalStateException("No cached data set " + id);
        }
        return store;
    }
}
