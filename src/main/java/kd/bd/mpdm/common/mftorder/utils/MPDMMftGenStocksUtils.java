package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import java.util.HashMap;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Quantities and defaults of component-list (stock) entry rows.
 */
public class MPDMMftGenStocksUtils {

    private MPDMMftGenStocksUtils() {
    }

    /**
     * The stock row's issue mode from the material's manufacturing issue mode; "A" when it has none.
     */
    public static String getIssuemode(Object issuemode) {
        return issuemode == null || issuemode.toString().trim().isEmpty() ? "A" : issuemode.toString().trim();
    }

    /** Not yet issued: demand less actual issue. */
    public static Object aculUnSendQty(DynamicObject stockEntry) {
        return qty(stockEntry, "demandqty").subtract(qty(stockEntry, "actissueqty"));
    }

    /** Still allowed to issue: the over-issue limit quantity less actual issue. */
    public static Object aculCanSendQty(DynamicObject stockEntry) {
        return qty(stockEntry, "extraratioqty").subtract(qty(stockEntry, "actissueqty"));
    }

    /** A row allowed to issue negatively is taken as issued in full: its demand quantity. */
    public static Object aculActissueQty(DynamicObject stockEntry) {
        return qty(stockEntry, "demandqty");
    }

    /**
     * Consumed by the order's stocked-in quantity: stocked-in base quantity times the row's
     * quantity per order base quantity (demand when the transaction type considers loss, else
     * standard), at the unit's precision.
     */
    public static Object aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactionType,
        String orderEntity) {
        BigDecimal orderQty = BigDecimal.ZERO;
        BigDecimal stockInQty = BigDecimal.ZERO;
        QFilter filter = new QFilter("treeentryentity.id", "=", orderEntryId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("MPDMMftGenStocksUtils.aculUseQty", orderEntity,
            "treeentryentity.baseqty as baseqty, treeentryentity.stockinbaseqty as stockinbaseqty",
            filter.toArray(), null)) {
            for (Row row : ds) {
                orderQty = row.getBigDecimal("baseqty");
                stockInQty = row.getBigDecimal("stockinbaseqty");
            }
        }
        if (orderQty == null || stockInQty == null || orderQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        boolean considerLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
        BigDecimal rowQty = qty(stockEntry, considerLoss ? "demandqty" : "standqty");
        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
        int precision = unit == null || unit.get("precision") == null ? 2 : unit.getInt("precision");
        return stockInQty.multiply(rowQty).divide(orderQty, precision, RoundingMode.HALF_UP);
    }

    /** In process: issued but not yet consumed. */
    public static Object aculWIPQty(DynamicObject stockEntry) {
        return qty(stockEntry, "actissueqty").subtract(qty(stockEntry, "useqty"));
    }

    /**
     * The owners of an inventory organisation: the accounting organisations ("10") that it
     * serves in the inventory view ("05").
     */
    public static List<Object> getOwners(Long orgId) {
        return new ArrayList<Object>(OrgUnitServiceHelper.getFromOrgs("05", orgId, "10"));
    }

    private static BigDecimal qty(DynamicObject stockEntry, String field) {
        BigDecimal value = stockEntry.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Brings a component list in line with its order entry after the entry's quantity changed: the
     * list takes the entry's quantities and, when changeQty is set, each row's demand (demandqty) is the entry's
     * base quantity times the row's quantity per unit (qtynumerator / qtydenominator). The
     * unissued quantity (outqty) of a new list is the whole demand; that of an existing list
     * moves by the change of demand, not below zero. The rows keep their operations
     * (manftechInfos).
     */
    public static void updateStock4ManuChangeBillChange(DynamicObject order, DynamicObject entry, DynamicObject stock,
                                                        boolean changeQty, boolean newStock, List<DynamicObject> manftechInfos) {
        stock.set("qty", entry.getBigDecimal("qty"));
        stock.set("baseqty", entry.getBigDecimal("baseqty"));
        if (!changeQty) {
            return;
        }
        for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
            BigDecimal oldQty = row.getBigDecimal("demandqty");
            BigDecimal qty = demand(entry.getBigDecimal("baseqty"), row);
            row.set("demandqty", qty);
            BigDecimal outQty = newStock ? qty : row.getBigDecimal("outqty").add(qty.subtract(oldQty));
            row.set("outqty", outQty.max(BigDecimal.ZERO));
        }
    }

    /** The bill's number from the coding rule of the entity, or null when the entity has none. */
    public static String getAutoNumber(DynamicObject bill, String orgId, String entityName) {
        return CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
    }

    /**
     * Links the rows of each replacement group (same replacement plan and group id) to the group's
     * main row: the main row's pid is "0", the others' the main row's id.
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            Map<String, DynamicObject> mainRows = new HashMap<>(16);
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                if (row.getBoolean("ismainreplace")) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", DB.genGlobalLongId());
                    }
                    row.set("pid", "0");
                    mainRows.put(groupKey(row), row);
                }
            }
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject mainRow = mainRows.get(groupKey(row));
                if (mainRow != null && mainRow != row && !groupKey(row).isEmpty()) {
                    row.set("pid", String.valueOf(mainRow.getPkValue()));
                }
            }
        }
    }

    /** What went wrong in a push, as the push reports it. */
    public static String getErrByRes(ConvertOperationResult result) {
        return result.getMessage();
    }

    /** The demand of a row for a base quantity of the product; the row's own when it has no quantity per unit. */
    static BigDecimal demand(BigDecimal baseQty, DynamicObject row) {
        BigDecimal denominator = row.getBigDecimal("qtydenominator");
        if (denominator == null || denominator.signum() == 0) {
            return row.getBigDecimal("demandqty");
        }
        return baseQty.multiply(row.getBigDecimal("qtynumerator")).divide(denominator, 10, RoundingMode.HALF_UP);
    }

    static String groupKey(DynamicObject row) {
        DynamicObject plan = row.getDynamicObject("replaceplan");
        return (plan == null ? "" : String.valueOf(plan.getPkValue())) + row.getString("newreplacegroupid");
    }
}
