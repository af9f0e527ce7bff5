// Stand-in for the host platform's string helpers (the same as kd.bos.dataentity.utils').
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }

    /** Whether the text is a whole number: digits, with an optional leading minus sign. */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("-?\\d+");
    }
}
