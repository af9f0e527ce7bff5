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
}
