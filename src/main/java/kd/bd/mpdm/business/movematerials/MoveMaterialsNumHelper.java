/*
 * Computes the transferable quantity (canmoveqty) of move lines from stock-entry quantities, and a
 * suggested move quantity from the form model. updateCanMoveQty gathers the stock entry ids of
 * every bill and picks the stock entity through GetEntityNameHelper. It loads quantity maps with
 * QueryStockHelper.getEntryIdAndMap, recomputes each line through the Map overload of
 * getCanmoveqty, and saves or updates only bills whose values changed. The Row and Map overloads
 * of getCanmoveqty apply the same branches, so a rule change must be made in both.
 */
package kd.bd.mpdm.business.movematerials;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.manuftech.ManTechRemainQtyHelper;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MoveMaterialsNumHelper {

    /**
     * When movematerialstype is "A" and lineType equals it, transfer types A/C use wipqty and B
     * uses actissueqty+feedingqty-rejectedqty-demandqty. Otherwise under "A", unissueqty is used.
     * For other movematerialstype values with a matching lineType, A/C use
     * extraratioqty-actissueqty-feedingqty+rejectedqty and B uses wipqty. A non-matching line uses
     * wipqty. Results of zero or below, and unknown transfer types, leave zero. Example: 10+2-1-8
     * gives 3. lineType and every column read must be non-null.
     */
    public static BigDecimal getCanmoveqty(String movematerialstype, String transfertype, Row row , String lineType) {
        BigDecimal canmoveqty = BigDecimal.ZERO;
        if ("A".equalsIgnoreCase(movematerialstype)) {
            if (lineType.equalsIgnoreCase(movematerialstype)) {
                if ("A".equalsIgnoreCase(transfertype) || "C".equalsIgnoreCase(transfertype)) {
                    BigDecimal wipqty = row.getBigDecimal("wipqty");
                    if (wipqty.compareTo(BigDecimal.ZERO) > 0) {
                        canmoveqty = wipqty;
                    }
                } else if ("B".equalsIgnoreCase(transfertype)) {
                    // 实际领料数 + 补料数 - 不合格数 - 需求数量
                    BigDecimal result = row.getBigDecimal("actissueqty")
                            .add(row.getBigDecimal("feedingqty")).subtract(row.getBigDecimal("rejectedqty"))
                            .subtract(row.getBigDecimal("demandqty"));
                    if (result.compareTo(BigDecimal.ZERO) > 0) {
                        canmoveqty = result;
                    }
                }
            } else {
                BigDecimal unissueqty = row.getBigDecimal("unissueqty");
                if (unissueqty.compareTo(BigDecimal.ZERO) > 0) {
                    canmoveqty = unissueqty;
                }
            }
        } else {
            if (lineType.equalsIgnoreCase(movematerialstype)) {
                if ("A".equalsIgnoreCase(transfertype) || "C".equalsIgnoreCase(transfertype)) {
                   // （超耗值-实际领料数-补料数+不合格数）
                    BigDecimal result = row.getBigDecimal("extraratioqty").subtract(row.getBigDecimal("actissueqty"))
                            .subtract(row.getBigDecimal("feedingqty")).add(row.getBigDecimal("rejectedqty"));
                    if (result.compareTo(BigDecimal.ZERO) > 0) {
                        canmoveqty = result;
                    }
                } else if ("B".equalsIgnoreCase(transfertype)) {
                    BigDecimal wipqty = row.getBigDecimal("wipqty");
                    if (wipqty.compareTo(BigDecimal.ZERO) > 0) {
                        canmoveqty = wipqty;
                    }
                }
            } else {
                BigDecimal wipqty = row.getBigDecimal("wipqty");
                if (wipqty.compareTo(BigDecimal.ZERO) > 0) {
                    canmoveqty = wipqty;
                }
            }
        }
        return canmoveqty;
    }

    /**
     * Mirrors the Row overload over a map built by QueryStockHelper.getEntryIdAndMap, where absent
     * columns are already zero. A null map, as when the stock entry was not found, returns zero.
     */
    public static BigDecimal getCanmoveqty(String movematerialstype, String transfertype, Map<String, BigDecimal> map , String lineType) {
        if(map != null){
            BigDecimal canmoveqty = BigDecimal.ZERO;
            if ("A".equalsIgnoreCase(movematerialstype)) {
                if (lineType.equalsIgnoreCase(movematerialstype)) {
                    if ("A".equalsIgnoreCase(transfertype) || "C".equalsIgnoreCase(transfertype)) {
                        BigDecimal wipqty = map.get("wipqty");
                        if (wipqty.compareTo(BigDecimal.ZERO) > 0) {
                            canmoveqty = wipqty;
                        }
                    } else if ("B".equalsIgnoreCase(transfertype)) {
                        // 实际领料数 + 补料数 - 不合格数 - 需求数量
                        BigDecimal result = map.get("actissueqty")
                                .add(map.get("feedingqty")).subtract(map.get("rejectedqty"))
                                .subtract(map.get("demandqty"));
                        if (result.compareTo(BigDecimal.ZERO) > 0) {
                            canmoveqty = result;
                        }
                    }
                } else {
                    BigDecimal unissueqty = map.get("unissueqty");
                    if (unissueqty.compareTo(BigDecimal.ZERO) > 0) {
                        canmoveqty = unissueqty;
                    }
                }
            } else {
                if (lineType.equalsIgnoreCase(movematerialstype)) {
                    if ("A".equalsIgnoreCase(transfertype) || "C".equalsIgnoreCase(transfertype)) {
                        // （超耗值-实际领料数-补料数+不合格数）
                        BigDecimal result = map.get("extraratioqty").subtract(map.get("actissueqty"))
                                .subtract(map.get("feedingqty")).add(map.get("rejectedqty"));
                        if (result.compareTo(BigDecimal.ZERO) > 0) {
                            canmoveqty = result;
                        }
                    } else if ("B".equalsIgnoreCase(transfertype)) {
                        BigDecimal wipqty = map.get("wipqty");
                        if (wipqty.compareTo(BigDecimal.ZERO) > 0) {
                            canmoveqty = wipqty;
                        }
                    }
                } else {
                    BigDecimal wipqty = map.get("wipqty");
                    if (wipqty.compareTo(BigDecimal.ZERO) > 0) {
                        canmoveqty = wipqty;
                    }
                }
            }
            return canmoveqty;
        }else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The result stays canmoveqty unless the line type differs from movematerialstype. In that
     * case it is replaced by the ratio-based suggestion only if the governing transfer type is
     * "C": transferouttype for "A", transferintype otherwise.
     */
    public static BigDecimal getMoveqty(IDataModel model, Row row, String lineType,BigDecimal canmoveqty){
        BigDecimal moveqty = canmoveqty;
        String movematerialstype = (String) model.getValue("movematerialstype");
        if(!lineType.equalsIgnoreCase(movematerialstype)){
            //物料配比生产首行不回显可转数量，非首行且配比取数，回显可转数量
            if ("A".equalsIgnoreCase(movematerialstype)) {
                String transferouttype = (String) model.getValue("transferouttype");
                if ("C".equalsIgnoreCase(transferouttype)){
                    moveqty = getMoveqty(model,row);
                }
            } else {
                String transferintype =  (String) model.getValue("transferintype");
                if ("C".equalsIgnoreCase(transferintype)){
                    moveqty = getMoveqty(model,row);
                }
            }
        }
        return moveqty;
    }
    /**
     * 计算建议货量
     * @param model
     * @param row
     * @return
     */
    private static BigDecimal getMoveqty(IDataModel model, Row row) {
        BigDecimal moveqty = BigDecimal.ZERO;
        // 单据配比量
        BigDecimal movematerialspairs = (BigDecimal)model.getValue("movematerialspairs");

        // 成品基本数量、需求数量
        BigDecimal productbaseqty = row.getBigDecimal("productbaseqty");
        BigDecimal demandqty = row.getBigDecimal("demandqty");
        // 单据配比量/成品剩余基本数量*需求数量，得到建议货量
        if (BigDecimal.ZERO.compareTo(productbaseqty) != 0) {
            // 处理成品剩余基本数量
            BigDecimal remainBaseQty = productbaseqty;
            // 处理工序工序剩余数量消耗
            String processseq = row.getString("processseq");
            String oprno = row.getString("oprno");
            // With both process sequence and operation number present, the remaining base quantity
            // for that operation is looked up under the key "orderEntryId,processseq,oprno". A
            // null or zero result keeps productbaseqty.
            if (StringUtils.isNotEmpty(processseq) && StringUtils.isNotEmpty(oprno)) {
                Long orderEntryId = row.getLong("orderentryid");
                if (orderEntryId != null) {
                    Map<String, BigDecimal> manTechBaseQtyMap = new ManTechRemainQtyHelper().queryRemainBaseQtyByOrderMap(Collections.singleton(orderEntryId));
                    BigDecimal manFetchBaseQty = manTechBaseQtyMap.get(orderEntryId + "," + processseq + "," + oprno);
                    if (manFetchBaseQty != null
                            && manFetchBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                        remainBaseQty = manFetchBaseQty;
                    }
                }
            }
            // The ratio is rounded to 2 decimals HALF_UP before multiplying. For example, pairs 10
            // over a remaining 3 gives 3.33, times demand 6 gives 19.98, not 20. A zero
            // productbaseqty skips this and returns zero, avoiding division by zero.
            moveqty = movematerialspairs.divide(remainBaseQty, 2, RoundingMode.HALF_UP).multiply(demandqty);
        }

        return moveqty;
    }

    /**
     * 保存/更新前尝试更新可转数
     * @param dynamicObjects
     */
    public static void updateCanMoveQty(List<DynamicObject> dynamicObjects) {
        // Ids from all bills are collected first so the stock quantities come from one query.
        List<Long> stockEntryIds = new ArrayList<>();
        // Kept when the list is empty; "A" is not E or C, so it resolves to the pom stock entity.
        String productiondomain = "A";
        List<DynamicObject> needSaveDynamicObjects = new ArrayList<>(dynamicObjects.size());
        List<DynamicObject> needUpdateDynamicObjects = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dataEntity : dynamicObjects) {
            DynamicObjectCollection moveentryentities = dataEntity.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                stockEntryIds.add(moveentryentity.getLong("stockentryid"));
            }
        }

        if (dynamicObjects.size() > 0) {
            // Only the first bill's domain picks the stock entity for the whole list.
            productiondomain = dynamicObjects.get(0).getString("productiondomain");
        }

        String stockName = GetEntityNameHelper.getStockEntityNameByDomain(productiondomain);
        Map<Long, Map<String, BigDecimal>> entryIdAndMap = QueryStockHelper.getEntryIdAndMap(stockName, stockEntryIds);

        for (DynamicObject dataEntity : dynamicObjects) {
            // 需要比较原单据是否有变化
            boolean isNeedUpdate = false;
            String movematerialstype = dataEntity.getString("movematerialstype");
            // transferouttype wins when non-empty; otherwise transferintype is used.
            String transfertype = "";
            if (StringUtils.isNotEmpty(dataEntity.getString("transferouttype"))) {
                transfertype = dataEntity.getString("transferouttype");
            } else {
                transfertype = dataEntity.getString("transferintype");
            }
            DynamicObjectCollection moveentryentities = dataEntity.getDynamicObjectCollection("moveentryentity");
            for (DynamicObject moveentryentity : moveentryentities) {
                Long stockentryid = moveentryentity.getLong("stockentryid");
                String lineType = moveentryentity.getString("linetype");
                BigDecimal oldCanMoveQty = moveentryentity.getBigDecimal("canmoveqty");
                // A stock entry missing from the query result gives a null map, so canmoveqty
                // becomes zero.
                BigDecimal canmoveqty = getCanmoveqty(movematerialstype, transfertype, entryIdAndMap.get(stockentryid), lineType);
                if (oldCanMoveQty.compareTo(canmoveqty) != 0) {
                    isNeedUpdate = true;
                }
                // Every line is overwritten, but only a changed value marks the bill for
                // persisting.
                moveentryentity.set("canmoveqty", canmoveqty);
            }
            if (isNeedUpdate) {
                // An id of zero marks a bill not yet stored, which needs save rather than update.
                if (dataEntity.getLong("id") == 0) {
                    // 新增保存
                    needSaveDynamicObjects.add(dataEntity);
                } else {
                    // 更新
                    needUpdateDynamicObjects.add(dataEntity);
                }
            }
        }
        if(!needSaveDynamicObjects.isEmpty()){
            SaveServiceHelper.save(needSaveDynamicObjects.toArray(new DynamicObject[0]));
        }
        if(!needUpdateDynamicObjects.isEmpty()){
            SaveServiceHelper.update(needUpdateDynamicObjects.toArray(new DynamicObject[0]));
        }
    }
}
