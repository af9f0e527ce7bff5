// Stand-in for the host platform's string helpers (the same as kd.bos.dataentity.utils').
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
