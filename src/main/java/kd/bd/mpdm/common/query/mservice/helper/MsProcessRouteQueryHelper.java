/*
 * Looks up process routes. The batch method loads the production infos for the ids, queries
 * enabled routes of each one's master material within the organisation's scope, and groups them by
 * production info id and then route id. The single read takes a route from the cache with only its
 * enable field.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工艺路线查询
 */
public class MsProcessRouteQueryHelper {

    /**
     * The enabled process routes that the organisation may use, of each production info's
     * master material: production info id, route id, route.
     */
    public static Map<Long, Map<Long, DynamicObject>> queryRouteMapBatchFromCache(Set<Long> mftMaterialIds, DynamicObject org, String fields) {
        Map<Long, Map<Long, DynamicObject>> routeMap = new HashMap<>(16);
        // Null or empty ids, or no org, give an empty map without any query.
        if (mftMaterialIds == null || mftMaterialIds.isEmpty() || org == null) {
            return routeMap;
        }
        for (DynamicObject mftInfo : BusinessDataServiceHelper.load("bd_materialmftinfo", "masterid",
                new QFilter[]{new QFilter("id", "in", mftMaterialIds)})) {
            // There is one route query per production info. Two infos with the same master
            // material each get their own copy: infos 1 and 2 on master M with routes R1 and R2
            // give {1:{R1,R2}, 2:{R1,R2}}.
            QFilter[] filters = {new QFilter("material", "=", mftInfo.get("masterid_id")), new QFilter("enable", "=", "1"),
                    BaseDataServiceHelper.getBaseDataFilter("mpdm_processroute", (Long) org.getPkValue())};
            for (DynamicObject route : BusinessDataServiceHelper.load("mpdm_processroute", fields, filters)) {
                // An info with no routes gets no key at all, so callers must expect missing keys
                // rather than empty maps.
                routeMap.computeIfAbsent((Long) mftInfo.getPkValue(), k -> new HashMap<>(16)).put((Long) route.getPkValue(), route);
            }
        }
        return routeMap;
    }

    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_processroute", "enable");
    }
}
