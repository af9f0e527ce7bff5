// Stand-in for the host platform's distributed cache: in-process values, atomic counters.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /** Adds to the counter under the key (absent counts as 0) and returns the new value. */
    public long incrBy(String key, int increment) {
        return (Long) values.merge(key, (long) increment, (a, b) -> (Long) a + (Long) b);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
