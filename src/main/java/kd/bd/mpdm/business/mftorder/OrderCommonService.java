package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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

    /** The orders (of the entity) that hold any of the entries. */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String orderEntity) {
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        return BusinessDataServiceHelper.load(orderEntity, "id", filter.toArray());
    }

    /** The main-product entry of an entry: the entry its pid names, else the entry itself. */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entries) {
        long pid = entry.getLong("pid");
        if (pid != 0L) {
            for (DynamicObject mainEntry : entries) {
                if (mainEntry.getLong("id") == pid) {
                    return mainEntry;
                }
            }
        }
        return entry;
    }
}
