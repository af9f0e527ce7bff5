/*
 * Reads material manufacturing info from the cache. A single read by key loads every field. A read
 * of many by id loads only the unit, department, inbound and limit fields a production order
 * needs.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;

/**
 * Material manufacturing info (bd_materialmftinfo) reads.
 */
public class MaterialMftQueryHelper {

    private MaterialMftQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_materialmftinfo");
    }

    /** Production infos (bd_materialmftinfo) by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        // The map is keyed by record id, and ids with no record are simply absent from it.
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                "masterid,mftunit,departmentorgid,inwarorg,inwarehouse,inwarelocation,rcvinhighlimit,rcvinlowlimit,isstoragelimit",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
