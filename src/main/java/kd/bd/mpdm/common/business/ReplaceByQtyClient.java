/*
 * Rescales the demand of replacement rows in each component list from their main row's demand;
 * main rows are only read, so the rows can be visited in any order.
 */
package kd.bd.mpdm.common.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 替代料按数量差异调整
 */
public class ReplaceByQtyClient {

    /**
     * After the main rows' quantities changed, each replacement row (pid = its main row's id,
     * another row) takes its share of the main row's demand: main quantity times its use ratio over the main
     * row's use ratio.
     */
    public static void replaceQtyByDiff(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            // Keyed by the primary key as text, to match the getString lookup of pid below.
            Map<String, DynamicObject> rowsById = new HashMap<>(16);
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                rowsById.put(String.valueOf(row.getPkValue()), row);
            }
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject mainRow = row.getLong("pid") == row.getLong("id") ? null : rowsById.get(row.getString("pid"));
                BigDecimal mainRatio = mainRow == null ? BigDecimal.ZERO : mainRow.getBigDecimal("useratio");
                // Main rows (pid equal to id), rows whose pid is not in the list and zero main
                // ratios are skipped; e.g. main demand 10 with ratios 60 and 40 gives 10 × 40 / 60
                // = 6.6666666667 at scale 10.
                if (mainRatio.signum() > 0) {
                    row.set("demandqty", mainRow.getBigDecimal("demandqty").multiply(row.getBigDecimal("useratio")).divide(mainRatio, 10, RoundingMode.HALF_UP));
                }
            }
        }
    }
}
