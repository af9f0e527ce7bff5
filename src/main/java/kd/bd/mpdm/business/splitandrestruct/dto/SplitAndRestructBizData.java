/*
 * Holds the working state of one split-and-restructure run. Every getter returns the live
 * collection, so steps exchange data by changing these maps and sets in place, and each step sees
 * the changes of earlier ones. orderEntryIds holds the entries still treated as successful, and
 * both the source write-back and the status write-back read it.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分割改制业务数据，各服务间共享、直接修改的集合
 */
public class SplitAndRestructBizData {

    /* 待处理的工单分录id */
    private Set<Long> orderEntryIds = new HashSet<>(16);
    /* 需要回退的工单分录id */
    private Set<Long> backwardOrderEntryIds = new HashSet<>(16);
    /* 分割改制单id -> 原工单分录id */
    private Map<Long, Long> segSplitToSourceEntry = new HashMap<>(16);
    /* 新工单分录id -> 分割改制单id */
    private Map<Long, Long> orderEntryToSegSplit = new HashMap<>(16);
    /* 新工单分录id -> 原工单分录id */
    private Map<Long, Long> orderEntryReflexMap = new HashMap<>(16);
    /* 工单分录id -> 工单id */
    private Map<Long, Long> entryToOrder = new HashMap<>(16);
    /* 工单分录id -> 组件清单id */
    private Map<Long, Long> proorderEntryIdToStockId = new HashMap<>(16);
    /* 分割改制单id -> 新工单 */
    private Map<Long, DynamicObject> segSplitToNewOrder = new HashMap<>(16);
    /* 工单分录id -> 工单 */
    private Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    /* 工单分录id -> 组件清单 */
    private Map<Long, DynamicObject> entryToStock = new HashMap<>(16);
    /* 原工单分录id -> 新工单分录 */
    private Map<Long, List<DynamicObject>> newOrderEntryMap = new HashMap<>(16);
    /* 组件清单分录id -> 批号 */
    private Map<Long, String> stockEntryIdAndLotNum = new HashMap<>(16);
    /* 工单分录id -> 源单是否执行过 */
    private Map<Long, Boolean> entrySourceExcute = new HashMap<>(16);
    /* 工单分录id -> 分割改制数量 */
    private Map<Long, BigDecimal> entrySegResQtyMap = new HashMap<>(16);
    /* 工单分录id -> 分割改制基本数量 */
    private Map<Long, BigDecimal> entrySegResBaseqtyMap = new HashMap<>(16);
    /* 工单分录id -> 分割改制辅计量数量 */
    private Map<Long, BigDecimal> entrySegresAuxQty = new HashMap<>(16);
    /* 工单分录id -> 可分割改制基本数量 */
    private Map<Long, BigDecimal> entrySeparableBaseqtyMap = new HashMap<>(16);

    /**
     * Entries removed from this set are no longer written back to their source orders.
     */
    public Set<Long> getOrderEntryIds() {
        return orderEntryIds;
    }

    public Set<Long> getBackwardOrderEntryIds() {
        return backwardOrderEntryIds;
    }

    /**
     * 出错的工单分录不再处理，转入回退
     */
    public void removeErrOrderEntryIds(Long orderEntryId) {
        // Example: with pending {1, 2}, removing 2 leaves {1} and adds 2 to the backward set;
        // removing an id that is not pending still adds it there.
        orderEntryIds.remove(orderEntryId);
        backwardOrderEntryIds.add(orderEntryId);
    }

    /**
     * The keys of this map are the bills that the status write-back loads and marks.
     */
    public Map<Long, Long> getSegSplitToSourceEntry() {
        return segSplitToSourceEntry;
    }

    public Map<Long, Long> getOrderEntryToSegSplit() {
        return orderEntryToSegSplit;
    }

    public Map<Long, Long> getOrderEntryReflexMap() {
        return orderEntryReflexMap;
    }

    public Map<Long, Long> getEntryToOrder() {
        return entryToOrder;
    }

    public Map<Long, Long> getProorderEntryIdToStockId() {
        return proorderEntryIdToStockId;
    }

    public Map<Long, DynamicObject> getSegSplitToNewOrder() {
        return segSplitToNewOrder;
    }

    /**
     * Callers fill this map; the source write-back looks up the order of each pending entry here
     * and dereferences the result.
     */
    public Map<Long, DynamicObject> getOrderEntryMap() {
        return orderEntryMap;
    }

    public Map<Long, DynamicObject> getEntryToStock() {
        return entryToStock;
    }

    /**
     * Replaces the map; a reference taken earlier from getEntryToStock still points to the old
     * map.
     */
    public void setEntryToStock(Map<Long, DynamicObject> entryToStock) {
        this.entryToStock = entryToStock;
    }

    public Map<Long, List<DynamicObject>> getNewOrderEntryMap() {
        return newOrderEntryMap;
    }

    public Map<Long, String> getStockEntryIdAndLotNum() {
        return stockEntryIdAndLotNum;
    }

    public Map<Long, Boolean> getEntrySourceExcute() {
        return entrySourceExcute;
    }

    /**
     * The source write-back reads this map and the next two to reduce qty, baseqty and auxptyqty;
     * an entry with no value keeps its quantity.
     */
    public Map<Long, BigDecimal> getEntrySegResQtyMap() {
        return entrySegResQtyMap;
    }

    public Map<Long, BigDecimal> getEntrySegResBaseqtyMap() {
        return entrySegResBaseqtyMap;
    }

    public Map<Long, BigDecimal> getEntrySegresAuxQty() {
        return entrySegresAuxQty;
    }

    public Map<Long, BigDecimal> getEntrySeparableBaseqtyMap() {
        return entrySeparableBaseqtyMap;
    }

    /**
     * Follows the same replacement rule as setEntryToStock; OrderCommonService.calSeparableBaseQty
     * returns a map of this shape.
     */
    public void setEntrySeparableBaseqtyMap(Map<Long, BigDecimal> entrySeparableBaseqtyMap) {
        this.entrySeparableBaseqtyMap = entrySeparableBaseqtyMap;
    }
}
