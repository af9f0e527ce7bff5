package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Material manufacturing info (bd_materialmftinfo) reads.
 */
public class MaterialMftQueryHelper {

    private MaterialMftQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_materialmftinfo");
    }
}
