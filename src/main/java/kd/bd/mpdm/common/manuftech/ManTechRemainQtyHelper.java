/*
 * Queries process-plan operation rows for given order entries and maps each operation to its
 * remaining base quantity; callers need an instance, since the method is not static.
 */
package kd.bd.mpdm.common.manuftech;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序计划剩余数量查询：按生产工单分录查询各工序的剩余成品基本数量
 */
public class ManTechRemainQtyHelper {

    /**
     * Per operation of the process plans of the given order entries: the planned base quantity
     * less the finished base quantity, keyed "orderEntryId,processseq,oprno" (the process
     * sequence is the operation's oprparent). Entries without a process plan give no key.
     */
    public Map<String, BigDecimal> queryRemainBaseQtyByOrderMap(Set<Long> orderEntryIds) {
        Map<String, BigDecimal> remainQtyMap = new HashMap<>(16);
        String fields = "mftentryseq,oprentryentity.oprparent oprparent,oprentryentity.oprno oprno,"
                + "oprentryentity.oprbaseqty oprbaseqty,oprentryentity.oprfinishbaseqty oprfinishbaseqty";
        // The data set is closed by try-with-resources even when reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryRemainBaseQtyByOrderMap", "sfc_manftech",
                fields, new QFilter("mftentryseq", "in", orderEntryIds).toArray(), null)) {
            for (Row row : dataSet) {
                BigDecimal baseQty = row.getBigDecimal("oprbaseqty");
                BigDecimal finishQty = row.getBigDecimal("oprfinishbaseqty");
                // Null planned or finished quantities count as zero; e.g. planned 50 and finished
                // 20 leave 30, and finishing more than planned gives a negative value.
                BigDecimal remainQty = (baseQty == null ? BigDecimal.ZERO : baseQty)
                        .subtract(finishQty == null ? BigDecimal.ZERO : finishQty);
                // E.g. entry 1001, oprparent 1 and oprno 10 give 1001,1,10; a later row with the
                // same key overwrites the earlier one.
                remainQtyMap.put(row.getLong("mftentryseq") + "," + row.getString("oprparent") + ","
                        + row.getString("oprno"), remainQty);
            }
        }
        return remainQtyMap;
    }
}
