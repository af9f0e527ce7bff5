/*
 * Reads an organisation by id from the cache, loading only its id, number and name.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织查询
 */
public class OrgQueryHelper {

    public static DynamicObject getDataCacheByID(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org", "id,number,name");
    }
}
