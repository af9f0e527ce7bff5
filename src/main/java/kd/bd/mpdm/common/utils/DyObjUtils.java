package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Id helpers for values that hold either a DynamicObject or its id.
 */
public class DyObjUtils {

    private DyObjUtils() {
    }

    /**
     * The primary key of a DynamicObject, or the value itself when it is a number; null otherwise.
     */
    public static Long getDyObjId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }
}
