// Stand-in for the host platform's array helpers.
package kd.bos.dataentity.utils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static int getLength(Object[] array) {
        return array == null ? 0 : array.length;
    }
}
