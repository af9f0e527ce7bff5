// Stand-in for the host platform's string helpers (the same as kd.bos.dataentity.utils').
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }

    /** Digits only, with an optional leading minus sign. */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("-?\\d+");
    }
}
