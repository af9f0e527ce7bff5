/*
 * Sets defaults on component-list rows and prepares what building them needs: supply and issue
 * warehouses, trace fields from the order entry per the row's require type, the order-entry map
 * read by CreateStockByBomUtils, and blank bills or entry rows.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Map;

import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;
import kd.bos.orm.ORM;

/**
 * Defaults of component-list (stock) entry rows.
 */
public class CreateStockUtils {

    /**
     * Only static methods; not to be instantiated.
     */
    private CreateStockUtils() {
    }

    /**
     * Fills the row's supply org (the bill's org when the row has none), its warehouse and
     * location (the material's issue warehouse and location) and its outgoing org, warehouse and
     * location: kept, the org defaulting to the supply org, when the material is allotted from
     * stock; cleared otherwise. Returns the row.
     */
    public static DynamicObject getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry,
        DynamicObject org, String stockEntity) {
        DynamicObject supplyOrg = stockEntry.getDynamicObject("supplyorgid");
        // An existing supply org is kept; only an empty one takes the bill's org, which then also
        // seeds the outgoing org.
        if (supplyOrg == null) {
            supplyOrg = org;
            stockEntry.set("supplyorgid", supplyOrg);
        }
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        // Warehouse and location are always overwritten from the material, and cleared when the
        // row has no material.
        stockEntry.set("warehouseid", material == null ? null : material.get("issuewarehouse"));
        stockEntry.set("location", material == null ? null : material.get("issuelocation"));
        if (stockEntry.getBoolean("isstockallot")) {
            // An outgoing org already on the row is kept.
            if (stockEntry.getDynamicObject("outorgunitid") == null) {
                stockEntry.set("outorgunitid", supplyOrg);
            }
        } else {
            // Rows not allotted from stock lose all outgoing fields, including any set earlier.
            stockEntry.set("outorgunitid", null);
            stockEntry.set("outwarehouseid", null);
            stockEntry.set("outlocation", null);
        }
        return stockEntry;
    }

    /** Puts each entry of the orders into the base data, by entry id. */
    public static void putOrderMap(List<DynamicObject> orders, OrderBaseData baseData, String stockName) {
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                // Keyed by entry primary key; an id seen twice keeps the later entry.
                baseData.getOrderEntries().put(entry.getPkValue(), entry);
            }
        }
    }

    /** A new bill of the entity, or a new row of one of its entries when named "entity.entry". */
    public static DynamicObject getNewDynamicObject(String entityName, ORM orm) {
        String[] names = entityName.split("\\.");
        DynamicObject bill = orm.newDynamicObject(names[0]);
        if (names.length == 1) {
            return bill;
        }
        // For a two-part name the bill only supplies the entry's type; the returned row is not
        // added to it, and parts after the second are ignored.
        return new DynamicObject(bill.getDynamicObjectCollection(names[1]).getDynamicObjectType());
    }

    /**
     * Copies the order entry's track number, project and WBS to the row's trace fields that the
     * row's require type isolates stock by.
     */
    public static void setStockEntryFieldByOrderEntry(DynamicObject stockEntry, DynamicObject orderEntry, String stockEntity) {
        Map<String, Boolean> traceWay = RequireTypeUtil.getTraceWay(stockEntry.getLong("entryrequiretype_id"));
        String[][] fields = {{"entrytracknumber", "tracknumber"}, {"entrybdproject", "bdproject"}, {"entrywbs", "wbs"}};
        for (String[] field : fields) {
            // Only isolated fields are written; the others keep whatever the row already had.
            if (Boolean.TRUE.equals(traceWay.get(field[0]))) {
                stockEntry.set(field[0], orderEntry.get(field[1]));
            }
        }
    }
}
