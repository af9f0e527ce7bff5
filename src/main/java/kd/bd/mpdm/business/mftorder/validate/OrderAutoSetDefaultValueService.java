/*
 * Fills defaults on order entries in memory. It expands main products into co- and by-product rows
 * taken from their BOM, and copies the picking-apply flag from the transaction type. Nothing is
 * saved here.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单默认值服务
 */
public class OrderAutoSetDefaultValueService {

    /**
     * Adds, after each main-product row (producttype "C") with a BOM, one row per co- or
     * by-product of that BOM (its copentry rows): the product's production info, its type as
     * producttype, and the main row's quantities times the product's quantity per unit.
     */
    public static void autoGenEntryByBom(DynamicObject[] orders, String entityName) {
        for (DynamicObject order : orders) {
            DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
            // The loop runs over a snapshot because rows are inserted into entries during the
            // loop; the new rows are never visited, so they are not expanded in turn.
            for (DynamicObject mainRow : new ArrayList<>(entries)) {
                DynamicObject bom = mainRow.getDynamicObject("bomid");
                if (!"C".equals(mainRow.getString("producttype")) || bom == null) {
                    continue;
                }
                // The BOM is loaded by its key as pdm_mftbom, and the copentry rows are read from
                // that loaded object.
                bom = BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom");
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject product : bom.getDynamicObjectCollection("copentry")) {
                    DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
                    BigDecimal perUnit = product.getBigDecimal("copentryqty");
                    row.set("material", product.getDynamicObject("copentrymaterial"));
                    row.set("producttype", product.getString("copentrytype"));
                    row.set("unit", mainRow.getDynamicObject("unit"));
                    row.set("baseunit", mainRow.getDynamicObject("baseunit"));
                    // Example: main qty 10 and copentryqty 0.5 give 5, and baseqty is scaled by
                    // the same factor.
                    row.set("qty", mainRow.getBigDecimal("qty").multiply(perUnit));
                    row.set("baseqty", mainRow.getBigDecimal("baseqty").multiply(perUnit));
                    row.set("inwardept", mainRow.getDynamicObject("inwardept"));
                    // pid links the row back to its main entry, and matchEntryInfo follows this
                    // link.
                    row.set("pid", mainRow.getPkValue());
                    rows.add(row);
                }
                // indexOf is taken after any earlier inserts, so each group lands right after its
                // own main row: [A, B] where A yields p1 and p2 becomes [A, p1, p2, B], and the
                // rows of B then follow B; a BOM without copentry rows adds nothing.
                entries.addAll(entries.indexOf(mainRow) + 1, rows);
            }
        }
    }

    /** Each entry requires a picking apply when its order's transaction type says so (isreqapply). */
    public static void setEntIsReqApply(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            DynamicObject type = order.getDynamicObject("transactiontype");
            // With no transaction type, no entry requires an apply.
            boolean reqApply = type != null && type.getBoolean("isreqapply");
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                entry.set("isreqapply", reqApply);
            }
        }
    }
}
