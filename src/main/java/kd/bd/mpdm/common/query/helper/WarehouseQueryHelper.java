/*
 * Reads a warehouse by id from the cache, with all its fields.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Warehouse (bd_warehouse) reads.
 */
public class WarehouseQueryHelper {

    private WarehouseQueryHelper() {
    }

    /**
     * The key is a primitive long, so a null id fails when the caller unboxes it, not here.
     */
    public static DynamicObject getDataCacheByID(long pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_warehouse");
    }
}
