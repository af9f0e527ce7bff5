/*
 * Helpers for split-and-restructure processing: gather restructure bills and load the material
 * manufacturing info (bd_materialmftinfo) that applies to each bill's org, keyed as
 * "orgId-materialId"; map order entries to the pacostmaterial of their restructure bill through a
 * query on pom_segresbill; and convert a base-unit quantity into an entry unit through the
 * material's unit conversion.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialUtils {

    private static final Log log = LogFactory.getLog(MaterialUtils.class);

    /**
     * Suffix appended to reference field names to read their id, as in "org.id" and
     * "pacostmaterial.id".
     */
    public static final String _ID = ".id";
    public static final String BD_MATERIALMFTINFO = "bd_materialmftinfo";

    /**
     * Flattens every per-order-entry list into one list and delegates, so the order entry keys
     * play no part in the result.
     */
    public static Map<String, DynamicObject> getOrgMaterialAndDyn(Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs){
        List<DynamicObject> splitAndRestructList = new ArrayList<>();
        for(List<DynamicObject> dyns : orderEntryIdAndSplitAndRestructs.values()){
            splitAndRestructList.addAll(dyns);
        }
        return getOrgMaterialAndDyn(splitAndRestructList);
    }

    /**
     * 得到订单分录id和重构单pacostmaterial物料的映射关系
     * @param newOrderEntryIdAndRestructId
     * @return
     */
    public static Map<Long, Long> getOrderEntryIdAndPacostmaterialId(Map<Long, Long> newOrderEntryIdAndRestructId){
        // Queries the restructure bills named by the map's values, then rekeys the result by order
        // entry id; e.g. {7→300} with bill 300 holding material 900 gives {7→900}, and entries
        // whose bill is not found are left out.
        Map<Long, Long> orderEntryIdAndPacostmaterialId = new HashMap<>();
        Map<Long, Long> idAndPacostmaterialId = new HashMap<>();
        String algoKey = "getOrderEntryIdAndPacostmaterialId";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_segresbill",
                "id,pacostmaterial.id pacostmaterial", new QFilter("id", "in", newOrderEntryIdAndRestructId.values()).toArray(), null);
        // try-with-resources closes the DataSet once the rows have been read.
        try(DataSet ignored = dataSet){
            for( Row row : dataSet){
                idAndPacostmaterialId.put(row.getLong("id"), row.getLong("pacostmaterial"));
            }
        }
        for(Map.Entry<Long, Long> entry : newOrderEntryIdAndRestructId.entrySet()){
            Long orderEntryId = entry.getKey();
            Long restructId = entry.getValue();
            if(idAndPacostmaterialId.containsKey(restructId)){
                orderEntryIdAndPacostmaterialId.put(orderEntryId, idAndPacostmaterialId.get(restructId));
            }
        }
        return orderEntryIdAndPacostmaterialId;
    }

    /**
     * 按组织获取物料生产信息dyns
     * @param splitAndRestructList 重构单
     * @return key为组织id-物料id，值为物料生产信息dyn
     */
    public static Map<String, DynamicObject> getOrgMaterialAndDyn(List<DynamicObject> splitAndRestructList){
        Map<String, DynamicObject> orgMaterialAndDyn = new HashMap<>();
        Map<Long, Set<Long>> orgIdAndIds = new HashMap<>();
        // Groups material ids by org so that one cached load is made per org instead of one per
        // bill.
        for(DynamicObject dyn : splitAndRestructList){
            orgIdAndIds.computeIfAbsent(dyn.getLong("org" + _ID), f -> new HashSet<>()).add(dyn.getLong(
                    "pacostmaterial" + _ID));
        }
        for(Map.Entry<Long, Set<Long>> entry : orgIdAndIds.entrySet()){
            Long orgId = entry.getKey();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("masterid.id", "in", entry.getValue()));
            // Restricts the load to the manufacturing info that the org may use under the base
            // data's control rules.
            filters.add(BaseDataServiceHelper.getBaseDataFilter(BD_MATERIALMFTINFO, orgId));
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BD_MATERIALMFTINFO, filters.toArray(new QFilter[0]));
            for(DynamicObject dyn : map.values()){
                // Key format is org id, dash, master material id, e.g. org 1001 and material 55
                // give "1001-55"; a later record with the same key replaces an earlier one.
                orgMaterialAndDyn.put(orgId + "-" + dyn.getLong("masterid.id"), dyn);
            }
        }
        return orgMaterialAndDyn;
    }

    /**
     * 根据基本单位匹配数量、单位和基本单位计算匹配数量
     *
     * @param matchBaseQty 基本单位匹配数量
     * @param materialId      物料id
     * @param unitId       单据分录上物料单位id
     * @param baseUnitId   物料基本单位id
     * @param unitPrecision 单位精度
     * @return BigDecimal 匹配数量
     */
    public static BigDecimal calculateQtyByBaseQty(BigDecimal matchBaseQty, long materialId, long unitId, long baseUnitId,
        int unitPrecision) {
        // A zero rate (missing ids, no conversion found, zero numerator or a failed lookup) yields
        // a zero quantity instead of a division by zero.
        BigDecimal unitRate = getUnitRateConv(materialId, unitId, baseUnitId);
        if (BigDecimal.ZERO.compareTo(unitRate) == 0) {
            return BigDecimal.ZERO;
        }
        // Example: base quantity 24 with rate 12 and precision 2 gives 24 / 12 = 2.00, rounded
        // half up.
        return matchBaseQty.divide(unitRate, unitPrecision, RoundingMode.HALF_UP);
    }

    /**
     * Rate comes from the material's unit conversion as numerator / denominator at scale 10, e.g.
     * 10/3 gives 3.3333333333; identical units give exactly 1.
     */
    private static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        if (materialId != null && srcUnitId != null && desUnitId != null) {
            if (srcUnitId.longValue() == desUnitId.longValue()) {
                unitRate = BigDecimal.ONE;
            } else {
                try {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                    // A zero numerator leaves the rate null, which becomes zero below; a zero
                    // denominator makes divide throw, which is caught and logged, also ending in
                    // zero.
                    if (muConv != null && muConv.getInt("numerator") != 0) {
                        unitRate =
                            (new BigDecimal(muConv.getInt("numerator"))).divide(
                                    new BigDecimal(muConv.getInt("denominator")), 10, RoundingMode.HALF_UP);
                    }
                } catch (Exception e) {
                    log.error("获取两个单位的换算率出现异常", e);
                }
            }
        } else {
            unitRate = BigDecimal.ZERO;
        }
        // Collapses every unresolved case into zero so that callers only have to test for zero.
        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }
        return unitRate;
    }


}
