// Host stand-in internals: the services of other apps that DispatchServiceHelper calls, by
// (app, service, method). The defaults compute from the host database; a test may register its own.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Services {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    private Services() {
    }

    public static void register(String app, String service, String method, Function<Object[], Object> handler) {
        HANDLERS.put(app + "/" + service + "/" + method, handler);
    }

    public static Object call(String app, String service, String method, Object[] params) {
        Function<Object[], Object> handler = HANDLERS.get(app + "/" + service + "/" + method);
        if (handler == null) {
            throw new IllegalStateException("No service " + app + "/" + service + "/" + method);
        }
        return handler.apply(params);
    }

    /** Back to the default handlers. */
    public static void reset() {
        HANDLERS.clear();
        register("msplan", "IPlanScopeService", "isEnablePlanScope", params -> isEnablePlanScope());
        register("mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", params -> batchManuVersion((List<?>) params[0]));
    }

    /** The plan-scope switch: parameter enableplanscope of app msplan (standin_appparam). */
    private static Boolean isEnablePlanScope() {
        QFilter filter = new QFilter("appid", "=", "msplan").and("name", "=", "enableplanscope");
        try (DataSet dataSet = Orm.queryDataSet("standin_appparam", "value", filter.toArray(), null, -1)) {
            for (Row row : dataSet) {
                return "true".equals(row.getString("value"));
            }
        }
        return Boolean.FALSE;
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
