/*
 * Fills component lists from their BOMs and links rows to their parent rows. expandBomStocks finds
 * order entries in OrderBaseData, filled by CreateStockUtils.putOrderMap, and sets quantities
 * through MPDMMftGenStocksUtils.recalcRow; setPStockEntryId gives ids and links only to rows
 * present when it runs.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按BOM生成组件清单
 */
public class CreateStockByBomUtils {

    /**
     * Adds to each component list one row per component of its BOM (pdm_mftbom entry rows): the
     * component and its quantity per unit, with the quantities for the order entry's base quantity.
     */
    public static void expandBomStocks(List<DynamicObject> stocks, OrderBaseData baseData) {
        // Caches loaded BOMs by id across all lists, so a BOM shared by several lists is loaded
        // once.
        Map<Object, DynamicObject> boms = new HashMap<>(16);
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = baseData.getOrderEntries().get(stock.getDynamicObject("orderentryid").getPkValue());
            DynamicObject bom = stock.getDynamicObject("bomid");
            // Lists without a known order entry or without a BOM are left unchanged.
            if (orderEntry == null || bom == null) {
                continue;
            }
            DynamicObjectCollection rows = stock.getDynamicObjectCollection("stockentry");
            DynamicObject type = stock.getDynamicObject("transactiontypeid");
            DynamicObject bomData = boms.computeIfAbsent(bom.getPkValue(), id -> BusinessDataServiceHelper.loadSingle(id, "pdm_mftbom"));
            for (DynamicObject component : bomData.getDynamicObjectCollection("entry")) {
                // New rows are appended; rows already in the list stay.
                DynamicObject row = rows.addNew();
                row.set("materialid", component.getDynamicObject("entrymaterial"));
                // Type A scales with the order quantity, and a use ratio of 100 becomes 1 in
                // recalcRow; e.g. numerator 2, denominator 1 and order base quantity 5 give a
                // standard quantity of 10.
                row.set("qtytype", "A");
                row.set("useratio", BigDecimal.valueOf(100L));
                row.set("qtynumerator", component.getBigDecimal("entryqtynumerator"));
                row.set("qtydenominator", component.getBigDecimal("entryqtydenominator"));
                MPDMMftGenStocksUtils.recalcRow(row, orderEntry.getBigDecimal("baseqty"), MPDMMftGenStocksUtils.isConsiderLoss(type));
            }
        }
    }

    /** Each row whose parent material is on another row of the list takes that row's id (pstockentryid). */
    public static void setPStockEntryId(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            Map<Object, Object> rowByMaterial = new HashMap<>(16);
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                // Rows without an id get a new global id before the map is built, so every row can
                // serve as a parent.
                if (row.getLong("id") == 0L) {
                    row.set("id", DB.genGlobalLongId());
                }
                if (row.getDynamicObject("materialid") != null) {
                    // With two rows of one material, the later row's id wins.
                    rowByMaterial.put(row.getDynamicObject("materialid").getPkValue(), row.getPkValue());
                }
            }
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject parent = row.getDynamicObject("parentmaterial");
                Object parentRow = parent == null ? null : rowByMaterial.get(parent.getPkValue());
                // Rows whose parent material is absent or not in the list get 0.
                row.set("pstockentryid", parentRow == null ? 0L : parentRow);
            }
        }
    }
}
