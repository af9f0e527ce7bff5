/*
 * Derives the quantities of component-list rows and loads, recomputes and saves whole lists.
 * recalcRow is the core: it sets standqty through calculateStandQty, then demandqty through
 * calculateDemadQty, then the not-yet-issued and issuable quantities that read those values;
 * recalcRows applies it to a list with the transaction type's loss flag, updateStockQtyByOrderId
 * and updateStock4ManuChangeBillChange drive it for existing lists, and CreateStockByBomUtils for
 * new rows. Null quantity fields count as zero, and precision and rounding come from the row's
 * unit.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Quantities and defaults of component-list (stock) entry rows.
 */
public class MPDMMftGenStocksUtils {

    /**
     * Only static methods; not to be instantiated.
     */
    private MPDMMftGenStocksUtils() {
    }

    /**
     * The stock row's issue mode from the material's manufacturing issue mode; "A" when it has none.
     */
    public static String getIssuemode(Object issuemode) {
        // E.g. null or blanks give A, and " B " gives B.
        return issuemode == null || issuemode.toString().trim().isEmpty() ? "A" : issuemode.toString().trim();
    }

    /** Not yet issued: demand less actual issue. */
    public static Object aculUnSendQty(DynamicObject stockEntry) {
        // E.g. demand 10 and issued 4 give 6; over-issue makes it negative.
        return qty(stockEntry, "demandqty").subtract(qty(stockEntry, "actissueqty"));
    }

    /** Still allowed to issue: the over-issue limit quantity less actual issue. */
    public static Object aculCanSendQty(DynamicObject stockEntry) {
        // E.g. limit 12 and issued 4 give 8.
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
        // Both start at zero, so an order entry the query misses yields zero below.
        BigDecimal stockInQty = BigDecimal.ZERO;
        QFilter filter = new QFilter("treeentryentity.id", "=", orderEntryId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("MPDMMftGenStocksUtils.aculUseQty", orderEntity,
            "treeentryentity.baseqty as baseqty, treeentryentity.stockinbaseqty as stockinbaseqty",
            filter.toArray(), null)) {
            // If several rows come back, the last one's values are used.
            for (Row row : ds) {
                orderQty = row.getBigDecimal("baseqty");
                stockInQty = row.getBigDecimal("stockinbaseqty");
            }
        }
        // Guards the division: a missing value or a zero order quantity gives zero.
        if (orderQty == null || stockInQty == null || orderQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal rowQty = qty(stockEntry, isConsiderLoss(transactionType) ? "demandqty" : "standqty");
        // E.g. stocked-in 4 of order quantity 10 with demand 25 gives 4 × 25 / 10 = 10, rounded
        // half up.
        return stockInQty.multiply(rowQty).divide(orderQty, precision(stockEntry.getDynamicObject("materialunitid")),
            RoundingMode.HALF_UP);
    }

    /** In process: issued but not yet consumed. */
    public static Object aculWIPQty(DynamicObject stockEntry) {
        // E.g. issued 10 and consumed 6 leave 4 in process.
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
        // Keeps nulls out of the arithmetic; every quantity read in this class goes through here.
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The component lists (stockEntity) of the order entries, by order entry id. */
    public static Map<Long, DynamicObject> findStockDynByOrderId(String orderEntity, String stockEntity, Set<Long> orderEntryIds) {
        Map<Long, DynamicObject> stocks = new HashMap<>(16);
        // An empty id set skips the query and returns an empty map.
        if (!orderEntryIds.isEmpty()) {
            for (DynamicObject stock : BusinessDataServiceHelper.load(stockEntity, "id",
                    new QFilter("orderentryid", "in", orderEntryIds).toArray())) {
                // Keyed by order entry id; two lists for one entry leave only the later one.
                stocks.put(stock.getLong("orderentryid_id"), stock);
            }
        }
        return stocks;
    }

    /**
     * Standard quantity: ratio times numerator over denominator, per order base quantity for
     * quantity types A and C, fixed for B, zero for any other; at the unit's precision.
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useRatio, BigDecimal orderQty,
            BigDecimal numerator, BigDecimal denominator) {
        // Checked before the quantity type, so a zero denominator fails even for types that would
        // give zero.
        if (denominator.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("“分母”不能为零。", "MPDMMftGenStocksUtils_0", "bd-mpdm-business"));
        }
        boolean perOrderQty = "A".equals(qtyType) || "C".equals(qtyType);
        if (!perOrderQty && !"B".equals(qtyType)) {
            return BigDecimal.ZERO;
        }
        // Type A with ratio 1, numerator 2, denominator 1 and order quantity 5 gives 10; type B
        // with the same values gives 2 whatever the order quantity.
        BigDecimal qty = useRatio.multiply(numerator).multiply(perOrderQty ? orderQty : BigDecimal.ONE);
        return qty.divide(denominator, precision(unit), roundingMode(unit));
    }

    /**
     * Demand quantity: with loss, formula A divides the standard quantity by (1 - scrap rate),
     * formula B multiplies it by (1 + scrap rate), each adding the fixed scrap; without loss the
     * standard quantity. Zero when the standard quantity is zero; at the unit's precision.
     */
    public static BigDecimal calculateDemadQty(DynamicObject unit, boolean isConsiderLoss, BigDecimal standQty,
            BigDecimal scrapRate, BigDecimal fixScrap, String wastageRateFormula) {
        if (standQty.signum() == 0) {
            // A zero standard quantity gives zero at the unit's scale, even when fixed scrap is
            // set.
            return BigDecimal.ZERO.setScale(precision(unit));
        }
        BigDecimal demandQty = standQty;
        // A scrap rate of exactly 1 would divide by zero, so formula A then keeps the standard
        // quantity; e.g. standard 9, rate 0.1 and fixed 1 give 9 / 0.9 + 1 = 11.
        if (isConsiderLoss && "A".equals(wastageRateFormula) && scrapRate.compareTo(BigDecimal.ONE) != 0) {
            demandQty = standQty.divide(BigDecimal.ONE.subtract(scrapRate), precision(unit), roundingMode(unit)).add(fixScrap);
        } else if (isConsiderLoss && "B".equals(wastageRateFormula)) {
            // E.g. standard 10, rate 0.1 and fixed 1 give 10 × 1.1 + 1 = 12; formulas other than A
            // and B keep the standard quantity.
            demandQty = standQty.multiply(BigDecimal.ONE.add(scrapRate)).add(fixScrap);
        }
        // Formula A is rounded twice, once after the division and again here after the fixed scrap
        // is added.
        return demandQty.setScale(precision(unit), roundingMode(unit));
    }

    /**
     * Points every row of a replacement group (its replacement plan and former pid) at the id of
     * the group's main row, as the rows carry new ids.
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            Map<String, Object> mainRowIds = new HashMap<>(16);
            DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
            for (DynamicObject row : rows) {
                // Rows of one replacement group share replaceplan_id and pid, e.g. key 88_5; a
                // second main row with the same key replaces the first.
                if (row.getLong("replaceplan_id") != 0L && row.getBoolean("ismainreplace")) {
                    mainRowIds.put(row.getLong("replaceplan_id") + "_" + row.getLong("pid"), row.getPkValue());
                }
            }
            // A second pass, so every row, the main row included, sees the group's main id
            // whatever its position; rows without a plan or without a main row keep their pid.
            for (DynamicObject row : rows) {
                Object mainRowId = mainRowIds.get(row.getLong("replaceplan_id") + "_" + row.getLong("pid"));
                if (row.getLong("replaceplan_id") != 0L && mainRowId != null) {
                    row.set("pid", mainRowId);
                }
            }
        }
    }

    /**
     * Recomputes the component lists of the order entries from their current base quantity:
     * standard, demand, not-yet-issued and issuable quantities of every row; saves them when asked.
     */
    public static void updateStockQtyByOrderId(String orderEntity, String stockEntity, List<Long> orderEntryIds, boolean isSave) {
        // Duplicate ids collapse in the set.
        Map<Long, DynamicObject> stocks = findStockDynByOrderId(orderEntity, stockEntity, new HashSet<>(orderEntryIds));
        // Nothing to recompute means no order query and no save.
        if (stocks.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> orderQtys = new HashMap<>(16);
        // Reads the current base quantity only of entries that have a list.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MPDMMftGenStocksUtils.updateStockQtyByOrderId", orderEntity,
                "treeentryentity.id as id, treeentryentity.baseqty as baseqty",
                new QFilter("treeentryentity.id", "in", stocks.keySet()).toArray(), null)) {
            for (Row row : ds) {
                orderQtys.put(row.getLong("id"), row.getBigDecimal("baseqty"));
            }
        }
        for (Map.Entry<Long, DynamicObject> stock : stocks.entrySet()) {
            // An entry the query does not return counts as quantity 0, which makes its A and C
            // rows 0.
            BigDecimal orderQty = orderQtys.getOrDefault(stock.getKey(), BigDecimal.ZERO);
            // The list header takes the new base quantity too.
            stock.getValue().set("baseqty", orderQty);
            recalcRows(stock.getValue(), orderQty);
        }
        // Saves all recomputed lists in one call.
        if (isSave) {
            SaveServiceHelper.save(stocks.values().toArray(new DynamicObject[0]));
        }
    }

    private static int precision(DynamicObject unit) {
        // Precision 2 when there is no unit or the unit has no precision.
        return unit == null || unit.get("precision") == null ? 2 : unit.getInt("precision");
    }

    /** The unit's rounding ("1" half up, "2" down, otherwise up); half up without a unit. */
    private static RoundingMode roundingMode(DynamicObject unit) {
        String precisionAccount = unit == null ? "1" : unit.getString("precisionaccount");
        // E.g. 2 gives DOWN; null or any code other than 1 and 2 gives UP.
        return "1".equals(precisionAccount) ? RoundingMode.HALF_UP : "2".equals(precisionAccount) ? RoundingMode.DOWN
                : RoundingMode.UP;
    }

    /** Whether the transaction type (may be null) has its component lists consider loss. */
    static boolean isConsiderLoss(DynamicObject transactionType) {
        // A null type gives false.
        return transactionType != null && transactionType.getBoolean("isconsiderloss");
    }

    /** Recomputes every row of the component list (see recalcRow) for the order base quantity. */
    private static void recalcRows(DynamicObject stock, BigDecimal orderQty) {
        // The loss flag is read once and used for every row.
        boolean considerLoss = isConsiderLoss(stock.getDynamicObject("transactiontypeid"));
        for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
            recalcRow(row, orderQty, considerLoss);
        }
    }

    /** A row's standard, demand, not-yet-issued and issuable quantities for the order base quantity. */
    static void recalcRow(DynamicObject row, BigDecimal orderQty, boolean considerLoss) {
        DynamicObject unit = row.getDynamicObject("materialunitid");
        // The use ratio is a percentage, cut to a fraction at scale 4 half up: 100 gives 1.0000,
        // 33.333 gives 0.3333.
        BigDecimal standQty = calculateStandQty(unit, row.getString("qtytype"),
                qty(row, "useratio").divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP), orderQty,
                qty(row, "qtynumerator"), qty(row, "qtydenominator"));
        row.set("standqty", standQty);
        // Set after standqty and before unissueqty, which reads demandqty from the row.
        row.set("demandqty", calculateDemadQty(unit, considerLoss, standQty, qty(row, "scraprate"), qty(row, "fixscrap"),
                row.getString("wastagerateformula")));
        row.set("unissueqty", aculUnSendQty(row));
        // Reads extraratioqty as it stands; this method does not recompute it.
        row.set("cansendqty", aculCanSendQty(row));
    }

    /**
     * Brings a component list in line with its order entry after the entry's quantity changed: the
     * list takes the entry's quantities and, when changeQty is set, every row is recomputed for the
     * entry's base quantity (see recalcRow). newStock tells a list made for a new order from one
     * whose rows were already issued; both are recomputed alike. The rows keep their operations
     * (manftechInfos).
     */
    public static void updateStock4ManuChangeBillChange(DynamicObject order, DynamicObject entry, DynamicObject stock,
                                                        boolean changeQty, boolean newStock, List<DynamicObject> manftechInfos) {
        // The header always takes the entry's quantities, even when changeQty is false and the
        // rows stay as they were.
        stock.set("qty", entry.getBigDecimal("qty"));
        stock.set("baseqty", entry.getBigDecimal("baseqty"));
        if (changeQty) {
            recalcRows(stock, entry.getBigDecimal("baseqty"));
        }
    }

    /** The bill's number from the coding rule of the entity, or null when the entity has none. */
    public static String getAutoNumber(DynamicObject bill, String orgId, String entityName) {
        // Delegates to the coding-rule service, with the org id passed as text.
        return CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
    }

    /** What went wrong in a push, as the push reports it. */
    public static String getErrByRes(ConvertOperationResult result) {
        StringBuilder message = new StringBuilder(result.getMessage());
        for (SourceBillReport report : result.getBillReports()) {
            // Each report's messages are joined with ; but reports follow the result message with
            // no separator: message M with reports [a, b] and [c] gives Ma;bc.
            message.append(String.join(";", report.getFailMessages()));
        }
        return message.toString();
    }
}
