/*
 * Turns a basedata value, given as a DynamicObject or as a raw key, into a Long id, and tells
 * whether an id is set.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具
 */
public class MpdmDyObjUtils {

    /**
     * 基础资料对象的主键，或主键值本身；空返回空
     */
    public static Long getDyObjId(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        // An empty string counts as no id; other text goes through Long.valueOf, so "12" gives 12.
        if (id == null || "".equals(id)) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    public static boolean isNotEmptyId(Long id) {
        // Zero counts as unset, the same as null.
        return id != null && id != 0L;
    }
}
