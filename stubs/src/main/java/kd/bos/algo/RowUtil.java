// Stand-in for the host platform's Algo engine: row helpers.
package kd.bos.algo;

import standin.MemDataSet;

public final class RowUtil {

    private RowUtil() {
    }

    public static Object[] toArray(Row row) {
        return ((MemDataSet.MemRow) row).values().clone();
    }
}
