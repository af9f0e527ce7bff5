package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 组件清单生成与更新工具
 */
public class MPDMMftGenStocksUtils {

    /**
     * Brings a component list in line with its order entry after the entry's quantity changed: the
     * list takes the entry's quantities and, when changeQty is set, each row's demand is the entry's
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
            BigDecimal oldQty = row.getBigDecimal("qty");
            BigDecimal qty = demand(entry.getBigDecimal("baseqty"), row);
            row.set("qty", qty);
            BigDecimal outQty = newStock ? qty : row.getBigDecimal("outqty").add(qty.subtract(oldQty));
            row.set("outqty", outQty.max(BigDecimal.ZERO));
        }
    }

    /** The demand of a row for a base quantity of the product; the row's own when it has no quantity per unit. */
    static BigDecimal demand(BigDecimal baseQty, DynamicObject row) {
        BigDecimal denominator = row.getBigDecimal("qtydenominator");
        if (denominator == null || denominator.signum() == 0) {
            return row.getBigDecimal("qty");
        }
        return baseQty.multiply(row.getBigDecimal("qtynumerator")).divide(denominator, 10, RoundingMode.HALF_UP);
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

    static String groupKey(DynamicObject row) {
        DynamicObject plan = row.getDynamicObject("replaceplan");
        return (plan == null ? "" : String.valueOf(plan.getPkValue())) + row.getString("newreplacegroupid");
    }

    /** What went wrong in a push, as the push reports it. */
    public static String getErrByRes(ConvertOperationResult result) {
        return result.getMessage();
    }
}
