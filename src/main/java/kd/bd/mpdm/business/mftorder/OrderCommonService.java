package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工单公共服务
 */
public class OrderCommonService {

    /**
     * Picks one of a material's process routes: the first by number, then by id. Null when there
     * is none.
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        if (routes == null || routes.isEmpty()) {
            return null;
        }
        List<DynamicObject> sorted = new ArrayList<>(routes.values());
        sorted.sort(Comparator.comparing((DynamicObject route) -> route.getString("number"))
                .thenComparing(route -> route.getLong("id")));
        return sorted.get(0);
    }
}
