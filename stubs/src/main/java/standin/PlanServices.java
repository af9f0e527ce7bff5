// Host stand-in internals: the plan-scope switch (mpscmm.msplan.IPlanScopeService) and the batch
// manufacturing-version query (bd.mpdm.IAutoSetManuVersionService), answered from the host
// database. Host.reset() registers them in Dispatch.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class PlanServices {

    private PlanServices() {
    }

    public static void register() {
        Dispatch.register("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", args -> isEnablePlanScope());
        Dispatch.register("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", args -> batchManuVersion((List<?>) args[0]));
    }

    /** The plan-scope switch: parameter enableplanscope of app msplan (standin_appparam). */
    private static Boolean isEnablePlanScope() {
        return "true".equals(SystemParamServiceHelper.loadAppCustomParameterFromCache(
                new AppCustomParam("msplan", Collections.singleton("enableplanscope"))).get("enableplanscope"));
    }

    /**
     * The enabled manufacturing versions (pdm_manuversion) of each query's organisation (bizorg)
     * and master material (material): organisation id, material id, versions.
     */
    private static Map<Object, Map<Object, Set<DynamicObject>>> batchManuVersion(List<?> queries) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Object item : queries) {
            Map<?, ?> query = (Map<?, ?>) item;
            Object org = query.get("bizorg");
            Object material = query.get("material");
            QFilter filter = new QFilter("createorg", "=", org).and("material", "=", material).and("enable", "=", "1");
            List<DynamicObject> versions = new ArrayList<>();
            for (DynamicObject version : BusinessDataServiceHelper.load("pdm_manuversion", "id", filter.toArray(), "id")) {
                versions.add(version);
            }
            if (!versions.isEmpty()) {
                result.computeIfAbsent(org, k -> new HashMap<>()).computeIfAbsent(material, k -> new LinkedHashSet<>()).addAll(versions);
            }
        }
        return result;
    }
}
