// Host stand-in internals: the BOM and process-route queries of the manufacturing applications,
// answered from the host database: mmc.pdm.MsBomQueryService.getBomsFromCacheBatch from pdm_mftbom,
// mmc.fmm.MsProcessRouteQueryService.queryProcessRouteMapBatch from mpdm_processroute (each through
// the manufacturing version pdm_manuversion when the request names one). Host.reset() registers
// them in Dispatch.
package standin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class MmcServices {

    private static final String[] ROUTE_KEYS = {"mftmaterialid", "orgid", "manuversion", "auxproperty", "requiretype", "wbs", "project", "track"};

    private MmcServices() {
    }

    public static void register() {
        Dispatch.register("mmc", "pdm", "MsBomQueryService", "getBomsFromCacheBatch",
                args -> boms((List<?>) args[0], (String) args[1], (String) args[2]));
        Dispatch.register("mmc", "fmm", "MsProcessRouteQueryService", "queryProcessRouteMapBatch",
                args -> routes((List<?>) args[0], (String) args[1]));
    }

    /**
     * Per request map, under its index in the list ("0", "1", ...), the BOM of its master material
     * (material): the manufacturing version's (manuversion) BOM when it has one, else the first, in
     * the given order, audited and enabled pdm_mftbom of the material that the organisation (orgID)
     * may use, of one of the BOM types (bomTypeIDSet) when any are given. Requests without a BOM
     * are left out.
     */
    private static Map<String, Object> boms(List<?> requests, String selectProperties, String orderBy) {
        Map<String, Object> boms = new LinkedHashMap<>();
        for (int i = 0; i < requests.size(); i++) {
            Map<?, ?> request = (Map<?, ?>) requests.get(i);
            DynamicObject bom = ofVersion(request.get("manuversion"), "bom");
            if (bom == null) {
                QFilter filter = new QFilter("material", "=", request.get("material")).and("status", "=", "C").and("enable", "=", "1")
                        .and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", (Long) request.get("orgID")));
                Collection<?> types = (Collection<?>) request.get("bomTypeIDSet");
                if (types != null && !types.isEmpty()) {
                    filter.and("type", "in", types);
                }
                DynamicObject[] found = BusinessDataServiceHelper.load("pdm_mftbom", selectProperties, filter.toArray(), orderBy);
                bom = found.length == 0 ? null : found[0];
            }
            if (bom != null) {
                boms.put(String.valueOf(i), bom);
            }
        }
        return boms;
    }

    /**
     * Per request, under its eight conditions joined by '-' (mftmaterialid, orgid, manuversion,
     * auxproperty, requiretype, wbs, project, track), its process routes by id: the manufacturing
     * version's route when it has one, else the enabled mpdm_processroute rows of the production
     * info's (bd_materialmftinfo) master material that the organisation may use.
     */
    private static Map<String, Map<Object, DynamicObject>> routes(List<?> requests, String selectProperties) {
        Map<String, Map<Object, DynamicObject>> routes = new LinkedHashMap<>();
        for (Object item : requests) {
            Map<?, ?> request = (Map<?, ?>) item;
            StringJoiner key = new StringJoiner("-");
            for (String name : ROUTE_KEYS) {
                key.add(String.valueOf(request.get(name)));
            }
            Map<Object, DynamicObject> found = routes.computeIfAbsent(key.toString(), k -> new LinkedHashMap<>());
            DynamicObject route = ofVersion(request.get("manuversion"), "processroute");
            if (route != null) {
                found.put(route.getPkValue(), route);
                continue;
            }
            DynamicObject mftInfo = BusinessDataServiceHelper.loadSingle(request.get("mftmaterialid"), "bd_materialmftinfo");
            if (mftInfo == null) {
                continue;
            }
            QFilter filter = new QFilter("material", "=", mftInfo.get("masterid_id")).and("enable", "=", "1")
                    .and(BaseDataServiceHelper.getBaseDataFilter("mpdm_processroute", (Long) request.get("orgid")));
            for (DynamicObject each : BusinessDataServiceHelper.load("mpdm_processroute", selectProperties, filter.toArray(), "id")) {
                found.put(each.getPkValue(), each);
            }
        }
        return routes;
    }

    /** The BOM or route set on a manufacturing version (an object or its id), or null. */
    private static DynamicObject ofVersion(Object version, String field) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk(version), "pdm_manuversion");
        return stored == null ? null : stored.getDynamicObject(field);
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
