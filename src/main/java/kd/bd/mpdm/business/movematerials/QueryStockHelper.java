/*
 * Loads stock-entry rows by entry id from a named stock entity. The ids are split into batches,
 * each becoming one ORM input, and the inputs are combined into one DataSet through Algo.
 * getEntryIdAndMap builds on that query to give each stock entry a map of quantity columns, with
 * nulls replaced by zero, for MoveMaterialsNumHelper. Callers of queryStockDataSet own the
 * returned DataSet and must close it.
 */
package kd.bd.mpdm.business.movematerials;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;

public class QueryStockHelper {

    /**
     * Default projection; the alias after each field is the name rows are read by, such as
     * stockentryid, wipqty, demandqty and productbaseqty.
     */
    public static final String SELECTFIELDS = "orderno orderbillno,orderentryid.entryseq orderseq,mftdeptorgid,productid,baseunitid productbaseunitid,baseqty productbaseqty,bomid,billno stockbillno,stockentry.seq stockseq,stockentry.materialid materialid,stockentry.materielinv materielinv,stockentry.materialunitid materialunitid,stockentry.standqty standqty,stockentry.demandqty demandqty,stockentry.batchno batchno,stockentry.lot lot,stockentry.childauxpropertyid childauxpropertyid," +
            "stockentry.entryrequiretype requiretype,stockentry.entryconfiguredcode entryconfiguredcode,stockentry.entrytracknumber entrytracknumber,stockentry.entrybdproject entrybdproject,stockentry.entrywbs entrywbs,stockentry.supplymode supplymode,stockentry.supplierid supplierid,stockentry.id stockentryid,stockentry.wipqty wipqty,stockentry.actissueqty actissueqty,stockentry.feedingqty feedingqty,stockentry.rejectedqty rejectedqty,stockentry.unissueqty unissueqty,stockentry.materialid.masterid materialmasterid,stockentry.extraratioqty extraratioqty,productid.masterid productmasterid,orderentryid,id stockid,stockentry.overissuecontrl overissuecontrl,stockentry.processseq processseq,stockentry.oprno oprno";

    public static DataSet queryStockDataSet(String stockName, List<Long> entryIds) {
        return queryStockDataSet(stockName,  entryIds, null);
    }

    public static DataSet queryStockDataSet(String stockName, List<Long> entryIds, String selectFields) {
        // A null selectFields selects the default projection.
        String realSelectFields = (selectFields == null ? SELECTFIELDS : selectFields);
        // Duplicate ids are removed before batching.
        Set<Long> entryIdSet = new HashSet<>(entryIds);
        // Up to 100 ids go in one batch; above that a batch holds a tenth of them. For example,
        // 250 ids give batches of 25 (10 inputs), and 105 ids give batches of 10 (11 inputs). An
        // empty set gives size 0, raised to 1 below.
        int batchSize = entryIdSet.size() / 10;
        if (entryIdSet.size() <= 100) {
            batchSize = entryIdSet.size();
        }
        if (batchSize < 1) {
            batchSize = 1;
        }

        List<OrmInput> ormInputs = new ArrayList<>(16);
        // Lists.partition yields no partitions for an empty list, so no input is added then.
        Lists.partition(new ArrayList<Long>(entryIdSet), batchSize).forEach(batchEntryIds -> {
            QFilter batchFilter = new QFilter("stockentry.id", "in", batchEntryIds);
            ormInputs.add(new OrmInput("createMoveEntryentity", stockName, realSelectFields, batchFilter.toArray()));
        });

        // This keeps at least one input, so a DataSet with the selected columns is still created
        // when no ids were given.
        if (ormInputs.size() < 1) {
            QFilter noDataFilter = new QFilter("stockentry.id", "=", -1L);
            ormInputs.add(new OrmInput("createMoveEntryentity", stockName, realSelectFields, noDataFilter.toArray()));
        } 
        // The returned DataSet is not closed here; getEntryIdAndMap closes it with
        // try-with-resources.
        Algo algo = Algo.create("createMoveEntryentity");
        @SuppressWarnings("deprecation")

        DataSet stockEntDs = algo.createDataSet(ormInputs.toArray(new Input[0]));

        return stockEntDs;
    }

    /**
     * Returns one map per stock entry id holding seven quantity keys. A missing id has no entry,
     * which the Map overload of getCanmoveqty turns into zero. A repeated stockentryid row
     * replaces the earlier map.
     */
    public static Map<Long, Map<String, BigDecimal>> getEntryIdAndMap(String stockName, List<Long> stockEntryIds){
        Map<Long, Map<String, BigDecimal>> entryIdAndMap = new HashMap<>();
        String selectFields = "stockentry.wipqty wipqty,stockentry.actissueqty actissueqty,stockentry.feedingqty feedingqty," +
                "stockentry.rejectedqty rejectedqty,stockentry.demandqty demandqty,stockentry.unissueqty unissueqty,stockentry.extraratioqty extraratioqty,stockentry.id stockentryid,stockentry.processseq processseq,stockentry.oprno oprno";
        try (DataSet dataSet = QueryStockHelper.queryStockDataSet(stockName, stockEntryIds, selectFields)) {
            for (Row row : dataSet) {
                Map<String,BigDecimal> map = new HashMap<>();
                // Each null column is stored as zero so the arithmetic in getCanmoveqty never
                // meets a null.
                if(row.get("wipqty") != null){
                    map.put("wipqty", row.getBigDecimal("wipqty"));
                }else {
                    map.put("wipqty", BigDecimal.ZERO);
                }
                if(row.get("actissueqty") != null){
                    map.put("actissueqty",row.getBigDecimal("actissueqty"));
                }else {
                    map.put("actissueqty",BigDecimal.ZERO);
                }
                if(row.get("feedingqty") != null){
                    map.put("feedingqty", row.getBigDecimal("feedingqty"));
                }else {
                    map.put("feedingqty", BigDecimal.ZERO);
                }
                if(row.get("rejectedqty") != null){
                    map.put("rejectedqty", row.getBigDecimal("rejectedqty"));
                }else {
                    map.put("rejectedqty", BigDecimal.ZERO);
                }
                if(row.get("demandqty") != null){
                    map.put("demandqty", row.getBigDecimal("demandqty"));
                }else {
                    map.put("demandqty", BigDecimal.ZERO);
                }
                if(row.get("unissueqty") != null){
                    map.put("unissueqty", row.getBigDecimal("unissueqty"));
                }else {
                    map.put("unissueqty", BigDecimal.ZERO);
                }
                if(row.get("extraratioqty") != null){
                    map.put("extraratioqty", row.getBigDecimal("extraratioqty"));
                }else {
                    map.put("extraratioqty", BigDecimal.ZERO);
                }
                entryIdAndMap.put(row.getLong("stockentryid") ,map);
            }
        }
        return entryIdAndMap;
    }

}
