/*
 * Checks stock entries against their material inventory info, but only for entries whose order has
 * bill status C. It reports each failing stock id with a localized message. getBizQueryBizIdMap
 * streams stock rows from the caller's filter and groups them by order into batches of at most
 * 1000 orders. Each batch goes to checkOnce, which queries the order entity and then
 * bd_materialinventoryinfo, and writes failures into the shared error map. The four working
 * collections are shared by both methods and are emptied at the end of every batch. Stock scanning
 * stops early once the error count reaches a limit.
 */
package kd.bd.mpdm.business.resourcecheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description 订单物料出库前的物料库存检查帮助类
 */
public class CheckMaterialInvBeforeOrderIssueHelper {
    /**
     * Entity the stock rows are read from; it must expose id, orderid and
     * stockentry.materielinv.id.
     */
    private String stockEntity;
    /**
     * Entity whose id and billstatus decide which orders are checked.
     */
    private String orderEntity;

    public CheckMaterialInvBeforeOrderIssueHelper(String stockEntity, String orderEntity) {
        this.stockEntity = stockEntity;
        this.orderEntity = orderEntity;
    }


    /**
     * 检查出库前的物料库存数据：对单据状态为C的订单，若物料库存信息不存在，或物料库存数据状态不为已审核或使用状态不为可用，则校验未通过
     * 查询条件为空或库存实体为空时，直接返回空的map
     *
     * @param paramMap 参数集
     * @return 校验未通过列表
     * @throws KDException 校验异常
     */
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        Map<Object, Object> errMap = new HashMap<>(16);
        QFilter qFilter = (QFilter) paramMap.get("qfilter");
        if (null != qFilter && !StringUtils.isEmpty(this.stockEntity)) {
            // The limit defaults to 5000, and a supplied value must be an Integer because of the
            // cast. The limit is tested only after a full batch, so errMap can pass it by one
            // batch's errors.
            int errorLimitCount = paramMap.get("errorlimitcount") == null ? 5000 : (Integer)paramMap.get("errorlimitcount");
            int batchNum = 1000;
            //订单，物料库存对应关系
            Map<Long, Set<Long>> orderToMatInvIds = new HashMap<>(batchNum);
            //物料库存，分录对应关系
            Map<Long, Set<Long>> matInvToStockIds = new HashMap<>(batchNum);
            Set<Long> validMatInvIds = new HashSet<>(batchNum);
            Map<Long, Long> stockToOrderIds = new HashMap<>(batchNum);
            // One row per stock entry, so a stock id repeats once for each inventory id it
            // references.
            try (DataSet stockDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.stockEntity, "id, orderid, stockentry.materielinv.id", new QFilter[]{qFilter}, "id desc")) {
                while (stockDataSet.hasNext()) {
                    Row stockRow = stockDataSet.next();
                    Long materialInvId = stockRow.getLong("stockentry.materielinv.id");
                    // An orderid that is not a numeric string is grouped under order 0.
                    Long orderId = StringUtils.isNumberString(stockRow.getString("orderid")) ? Long.parseLong(stockRow.getString("orderid")) : 0L;
                    Set<Long> materialInvIds = orderToMatInvIds.computeIfAbsent(orderId, k -> new HashSet<>());
                    materialInvIds.add(materialInvId);
                    Set<Long> stockIds = matInvToStockIds.computeIfAbsent(materialInvId, k -> new HashSet<>());
                    stockIds.add(stockRow.getLong("id"));
                    stockToOrderIds.put(stockRow.getLong("id"), orderId);
                    // A batch is flushed once 1000 distinct orders are collected. checkOnce clears
                    // all four collections, so the next batch starts empty.
                    if (orderToMatInvIds.size() >= batchNum) {
                        this.checkOnce(orderToMatInvIds, batchNum, validMatInvIds, matInvToStockIds, stockToOrderIds, errMap);
                        if (errMap.size() >= errorLimitCount) {
                            return errMap;
                        }
                    }
                }
            }
            // Fewer than 1000 leftover orders form the last batch, and no limit check follows it.
            if (!orderToMatInvIds.isEmpty()) {
                this.checkOnce(orderToMatInvIds, batchNum, validMatInvIds, matInvToStockIds, stockToOrderIds, errMap);
            }
        }

        return errMap;
    }

    /**
     * Finds which orders of the batch qualify and keeps only their stock rows. It reports
     * inventory id 0 as missing, then drops every inventory id that passes the status and enable
     * query. Whatever remains is reported.
     */
    private void checkOnce(Map<Long, Set<Long>> orderToMatInvIds, int batchNum, Set<Long> validMatInvIds, Map<Long, Set<Long>> matInvToStockIds, Map<Long, Long> stockToOrderIds, Map<Object, Object> errMap) {
        Set<Long> orderIds = orderToMatInvIds.keySet();
        Set<Long> validOrderIds = new HashSet<>();
        // The row cap equals the largest batch size, so every qualifying order of a batch can be
        // returned.
        try (DataSet orderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.orderEntity, "id", (new QFilter("id", "in", orderIds)).and("billstatus", "=", "C").toArray(), "id desc", batchNum)) {
            while (orderDataSet.hasNext()) {
                Row orderRow = orderDataSet.next();
                Long validOrderId = orderRow.getLong("id");
                if (orderToMatInvIds.containsKey(validOrderId)) {
                    validOrderIds.add(validOrderId);
                    validMatInvIds.addAll(orderToMatInvIds.get(validOrderId));
                }
            }
        }
        // validMatInvIds is cleared after each batch, so it is empty only when no order here has
        // status C. In that case nothing is reported and the batch is just cleared.
        if (!validMatInvIds.isEmpty()) {
            // Keeps only the stock rows of qualifying orders, and drops inventory ids that belong
            // to none of them, so other orders' stock rows are never reported.
            matInvToStockIds.values().forEach((stockIds) -> stockIds.removeIf((stockId) -> !validOrderIds.contains(stockToOrderIds.get(stockId))));
            Set<Long> invalidMatInvSet = matInvToStockIds.keySet().stream().filter(matInvId -> !validMatInvIds.contains(matInvId)).collect(Collectors.toSet());
            invalidMatInvSet.forEach(matInvToStockIds::remove);
            // Stock ids under inventory id 0 get the missing-inventory message (key _1). Removing
            // the key keeps them out of the final loop.
            Set<Long> invEmptyStockIdSet = matInvToStockIds.remove(0L);
            if (null != invEmptyStockIdSet) {
                invEmptyStockIdSet.forEach((stockId) -> {
                    errMap.put(stockId, ResManager.loadKDString("\u7269\u6599\u5e93\u5b58\u4fe1\u606f\u4e0d\u5b58\u5728\u3002", "CheckMaterialInvBeforeOrderIssueHelper_1", "bd-mpdm-business", new Object[0]));
                });
            }

            // Every inventory id that exists with status C and enable 1 passes, so its stock ids
            // leave the map. The row cap equals the number of ids asked for.
            try (DataSet matInvDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo", "id", (new QFilter("id", "in", validMatInvIds)).and("status", "=", "C").and("enable", "=", "1").toArray(), "id", validMatInvIds.size())) {
                while (matInvDataset.hasNext()) {
                    Row matInvRow = matInvDataset.next();
                    matInvToStockIds.remove(matInvRow.getLong("id"));
                }
            }

            // Remaining ids were either not found or failed status or enable, and each of their
            // stock ids gets message key _0. Example: order 1 has status C and order 2 does not;
            // stock 10 (order 1) has inventories 100 and 0, and stock 11 (order 2) has inventory
            // 100. This leaves 100→{10} and 0→{10}. Stock 10 is first marked missing, and if 100
            // fails the query, key _0 replaces that message, since errMap holds one message per
            // stock id.
            if (!matInvToStockIds.isEmpty()) {
                matInvToStockIds.forEach((matInvId, stockIds) -> {
                    stockIds.forEach((stockId) -> {
                        errMap.put(stockId, ResManager.loadKDString("\u7269\u6599\u5e93\u5b58\u4fe1\u606f\u6570\u636e\u72b6\u6001\u4e0d\u4e3a\u5df2\u5ba1\u6838\u6216\u4f7f\u7528\u72b6\u6001\u4e0d\u4e3a\u53ef\u7528\u3002", "CheckMaterialInvBeforeOrderIssueHelper_0", "bd-mpdm-business", new Object[0]));
                    });
                });
            }
        }

        // The clearing runs whether or not any order qualified, so the caller's collections start
        // the next batch empty.
        orderToMatInvIds.clear();
        matInvToStockIds.clear();
        validMatInvIds.clear();
        stockToOrderIds.clear();
    }
}
