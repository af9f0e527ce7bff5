/*
 * Order helpers: loading whole orders from entry ids, resolving a by-product entry to its main
 * entry, choosing a route, and computing how much of an entry can still be split.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单公共服务
 */
public class OrderCommonService {

    /**
     * 查询含有这些分录的完整工单
     */
    public static DynamicObject[] queryManuBills(Set<Long> entryIds, String orderEntity) {
        // A bill holding several of the entries comes back once per entry; the linked set keeps
        // one id for each bill, in first-seen order.
        Set<Object> billIds = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("treeentryentity.id", "in", entryIds);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrderCommonService.queryManuBills", orderEntity, "id",
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                billIds.add(row.get("id"));
            }
        }
        return BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(orderEntity));
    }

    /**
     * 匹配主产品：副产品分录返回其主产品分录（id = pid），其他分录返回自身
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entries) {
        // pid 0 marks an entry with no main product; if no entry has id pid, the entry itself is
        // returned as well.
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

    /**
     * Picks one of a material's process routes: the first by number, then by id. Null when there
     * is none.
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        if (routes == null || routes.isEmpty()) {
            return null;
        }
        List<DynamicObject> sorted = new ArrayList<>(routes.values());
        // Example: routes (R2, id 5), (R1, id 9) and (R1, id 3) sort to (R1, 3), (R1, 9), (R2, 5),
        // so id 3 is picked; the map keys play no part.
        sorted.sort(Comparator.comparing((DynamicObject route) -> route.getString("number"))
                .thenComparing(route -> route.getLong("id")));
        return sorted.get(0);
    }

    /**
     * 工单分录可分割改制的基本数量：基本数量减去已入库基本数量
     */
    public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntityKey, Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> separableBaseQty = new HashMap<>(16);
        // Empty ids skip the query and return an empty, mutable map.
        if (orderEntryIds.isEmpty()) {
            return separableBaseQty;
        }
        for (DynamicObject row : QueryServiceHelper.query(orderEntityKey,
                "treeentryentity.id, treeentryentity.baseqty, treeentryentity.stockinbaseqty",
                new QFilter("treeentryentity.id", "in", orderEntryIds).toArray())) {
            // Example: baseqty 100 with 30 already stocked in gives 70; a repeated entry id keeps
            // the value of the last row.
            separableBaseQty.put(row.getLong("treeentryentity.id"), row.getBigDecimal("treeentryentity.baseqty")
                    .subtract(row.getBigDecimal("treeentryentity.stockinbaseqty")));
        }
        return separableBaseQty;
    }
}
