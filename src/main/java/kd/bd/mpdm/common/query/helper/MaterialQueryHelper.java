/*
 * Reads materials from the cache: one by key with every field, or many by id in a map keyed by id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;

/**
 * Material (bd_material) reads.
 */
public class MaterialQueryHelper {

    private MaterialQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_material");
    }

    /** Materials (bd_material) by id. */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        // Only number and name are loaded, so other fields are not available on these objects.
        return BusinessDataServiceHelper.loadFromCache("bd_material", "number,name", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
