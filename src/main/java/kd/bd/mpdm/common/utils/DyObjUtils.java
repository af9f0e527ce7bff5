/*
 * Id helpers that pass straight through to MpdmDyObjUtils, so both follow its rules for what
 * counts as an empty id.
 */
package kd.bd.mpdm.common.utils;

/**
 * Id helpers for values that hold either a DynamicObject or its id.
 */
public class DyObjUtils {

    private DyObjUtils() {
    }

    /**
     * The primary key of a DynamicObject, or the value itself as an id; null when empty
     * (MpdmDyObjUtils.getDyObjId).
     */
    public static Long getDyObjId(Object value) {
        return MpdmDyObjUtils.getDyObjId(value);
    }

    public static boolean isEmptyId(Long id) {
        // Defined as the negation of isNotEmptyId, so the two always give opposite answers for the
        // same id.
        return !MpdmDyObjUtils.isNotEmptyId(id);
    }
}
