/*
 * Holds order entries keyed by entry id for a component-list build. The map starts empty, and
 * callers fill it through the getter, which returns the live map.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The order entries a component-list build works from, by id.
 */
public class OrderBaseData {

    private final Map<Object, DynamicObject> orderEntries = new HashMap<>(16);

    public Map<Object, DynamicObject> getOrderEntries() {
        return orderEntries;
    }
}
