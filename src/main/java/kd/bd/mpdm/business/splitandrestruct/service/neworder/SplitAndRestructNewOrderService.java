/*
 * Forward builds one new order for each split-and-restructure bill whose source order entry is
 * still pending and runs the bill operations on these orders through OpErrorUtils. It then sends
 * source entries whose new orders failed to rollback and builds component lists for the new
 * entries from their source orders. Each new entry is recorded in the shared business data,
 * linking source entry, new entry, bill and new order, and backward reads those links to find what
 * to delete. Backward unaudits and deletes the new orders' component lists before the orders
 * themselves, and always returns null.
 */
package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 分割改制-新工单：每张分割改制单由原工单生成一张新工单（分割保留原产品，改制取改制单的产品），
 * 数量取分割改制单的数量；保存、提交、审核后按原工单的组件清单生成新工单的组件清单
 */
public class SplitAndRestructNewOrderService extends AbstractSplitAndRestructService {

    private static final Log logger = LogFactory.getLog(SplitAndRestructNewOrderService.class);

    /* 新工单从原工单带出的字段：组织（编码规则），事务类型（组件清单） */
    private static final String[] HEAD_FIELDS = {"org", "transactiontype"};

    /* 新工单分录从原工单分录带出的字段：产品类型、业务状态（再次分割改制），产品，跟踪号、项目、WBS（成本结转组件） */
    private static final String[] ENTRY_FIELDS = {"producttype", "bizstatus", "material", "materielmasterid", "tracknumber",
            "bdproject", "wbs"};

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // Starts with no entries; forward returns it unfilled when no new order is built.
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        String newOrderEntityKey = config.getNewOrderEntityKey();
        Set<Long> needDealOrderEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(bizData.getOrderEntryIds());
        List<DynamicObject> newOrders = new ArrayList<>(16);
        // 新工单id -> 原工单分录id
        Map<Long, Long> newOrderIdAndSrcEntryId = new HashMap<>(16);
        for (DynamicObject splitAndRestruct : request.getSplitAndRestructList()) {
            Long splitAndRestructId = splitAndRestruct.getLong("id");
            // A bill with no mapped source entry gives null, which the null-free set never
            // contains, so such a bill is skipped.
            Long srcEntryId = bizData.getSegSplitToSourceEntry().get(splitAndRestructId);
            if (!needDealOrderEntryIds.contains(srcEntryId)) {
                continue;
            }
            // The map is keyed by source entry id but yields the whole order, whose tree entries
            // are then searched for that entry.
            DynamicObject srcOrder = bizData.getOrderEntryMap().get(srcEntryId);
            DynamicObject newOrder = BusinessDataServiceHelper.newDynamicObject(newOrderEntityKey);
            // Organization and transaction type are copied before numbering, so the new order
            // passed to getAutoNumber already carries them.
            copy(srcOrder, newOrder, HEAD_FIELDS);
            // The id is generated before saving so the order can be keyed in
            // newOrderIdAndSrcEntryId and the fallback bill number can use it.
            newOrder.set("id", DB.genLongId(newOrder.getDynamicObjectType().getAlias()));
            String number = MPDMMftGenStocksUtils.getAutoNumber(newOrder, String.valueOf(srcOrder.getLong("org.id")), newOrderEntityKey);
            // 没有编码规则时按新工单id编号，同组件清单
            newOrder.set("billno", number == null ? "mo_" + newOrder.getLong("id") : number);
            DynamicObjectCollection newEntries = newOrder.getDynamicObjectCollection("treeentryentity");
            // Each new order gets exactly one entry, filled from the source entry whose id equals
            // srcEntryId; if no entry matches, only the id and the quantities below are set.
            DynamicObject newEntry = newEntries.addNew();
            for (DynamicObject srcEntry : srcOrder.getDynamicObjectCollection("treeentryentity")) {
                if (srcEntry.getLong("id") == srcEntryId) {
                    copy(srcEntry, newEntry, ENTRY_FIELDS);
                }
            }
            // The entry id is generated up front so the maps below can key on it before the order
            // is saved.
            newEntry.set("id", DB.genLongId(newEntries.getDynamicObjectType().getAlias()));
            // 产品改制：新工单生产改制单上的产品
            if ("B".equals(splitAndRestruct.getString("segmentrestructurtype"))) {
                newEntry.set("material", splitAndRestruct.get("pbmftmaterial"));
                newEntry.set("materielmasterid", splitAndRestruct.get("pbmaterial"));
            }
            // 与原工单分录扣减的数量相同
            newEntry.set("qty", splitAndRestruct.get("pbrestructurqty"));
            newEntry.set("baseqty", splitAndRestruct.get("pbrestructurbaseqty"));
            newEntry.set("auxptyqty", splitAndRestruct.get("paauxptyqty"));

            newOrders.add(newOrder);
            // backward depends on getNewOrderEntryMap, getOrderEntryToSegSplit and
            // getSegSplitToNewOrder to find and unlink these orders, so every new order must be
            // recorded here.
            newOrderIdAndSrcEntryId.put(newOrder.getLong("id"), srcEntryId);
            bizData.getNewOrderEntryMap().computeIfAbsent(srcEntryId, k -> new ArrayList<>()).add(newEntry);
            bizData.getOrderEntryToSegSplit().put(newEntry.getLong("id"), splitAndRestructId);
            bizData.getOrderEntryReflexMap().put(newEntry.getLong("id"), srcEntryId);
            bizData.getSegSplitToNewOrder().put(splitAndRestructId, newOrder);
        }
        logger.info("生成新工单的数量：" + newOrders.size());
        // When nothing was built, the bill operations and the component-list step are skipped.
        if (newOrders.isEmpty()) {
            return response;
        }
        OpErrorUtils.invokeBillOp(newOrders, response, newOrderIdAndSrcEntryId, newOrderEntityKey, bizData);
        // 新工单未能保存、提交、审核的原工单分录转入回退，回退时删除其新工单
        response.getEntryResultMap().forEach((srcEntryId, result) -> {
            // A false result means the source entry's new order did not pass the operations. The
            // values must be non-null because they are unboxed here.
            if (!result) {
                bizData.removeErrOrderEntryIds(srcEntryId);
            }
        });

        // 按原工单分录的组件清单生成新工单的组件清单
        Map<Object, List<DynamicObject>> newOrderEntryMap = new HashMap<>(16);
        Map<Object, DynamicObject> newOrderMap = new HashMap<>(16);
        Map<Object, DynamicObject> srcOrderMap = new HashMap<>(16);
        // Only source entries still in getOrderEntryIds at this point that have new entries are
        // passed on. newOrderEntryMap and srcOrderMap are keyed by source entry id, while
        // newOrderMap is keyed by new entry id.
        for (Long srcEntryId : bizData.getOrderEntryIds()) {
            List<DynamicObject> newEntries = bizData.getNewOrderEntryMap().get(srcEntryId);
            if (newEntries != null) {
                newOrderEntryMap.put(srcEntryId, newEntries);
                srcOrderMap.put(srcEntryId, bizData.getOrderEntryMap().get(srcEntryId));
                // getParent gives the new order that owns the entry.
                newEntries.forEach(newEntry -> newOrderMap.put(newEntry.getPkValue(), (DynamicObject) newEntry.getParent()));
            }
        }
        if (!newOrderEntryMap.isEmpty()) {
            StockCulUtils.generateStockByOrder(newOrderEntryMap.keySet(), newOrderEntryMap, newOrderMap, srcOrderMap,
                    new ArrayList<>(), OrderSplitFactory.getSplitModel(config.getSrcOrderEntityKey()));
        }
        return response;
    }

    /**
     * 删除回退的原工单分录的新工单及其组件清单，不再返回给调用方
     */
    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        Set<Long> newEntryIds = new HashSet<>(16);
        Set<Object> newOrderIds = new HashSet<>(16);
        // Ids go into sets, so an order reached through several entries is collected once.
        for (Long srcEntryId : bizData.getBackwardOrderEntryIds()) {
            for (DynamicObject newEntry : bizData.getNewOrderEntryMap().getOrDefault(srcEntryId, Collections.emptyList())) {
                newEntryIds.add(newEntry.getLong("id"));
                newOrderIds.add(((DynamicObject) newEntry.getParent()).getPkValue());
                // The bill is found through the new entry id recorded in forward, and its
                // new-order link is dropped.
                bizData.getSegSplitToNewOrder().remove(bizData.getOrderEntryToSegSplit().get(newEntry.getLong("id")));
            }
        }
        logger.info("需要删除的新工单：" + newOrderIds);
        if (!newOrderIds.isEmpty()) {
            Set<Object> stockIds = new HashSet<>(16);
            // Component lists are found by the new entry ids and removed ahead of their orders.
            // The delete results are not checked, so the order delete runs regardless.
            MPDMMftGenStocksUtils.findStockDynByOrderId(config.getNewOrderEntityKey(), config.getNewStockEntityKey(), newEntryIds)
                    .values().forEach(stock -> stockIds.add(stock.getPkValue()));
            delete(config.getNewStockEntityKey(), stockIds);
            delete(config.getNewOrderEntityKey(), newOrderIds);
        }
        // Returning null means mergeResponse adds nothing for this step.
        return null;
    }

    /**
     * Sets each listed field on target to the value read from source, in array order.
     */
    private static void copy(DynamicObject source, DynamicObject target, String[] fields) {
        for (String field : fields) {
            target.set(field, source.get(field));
        }
    }

    /**
     * 已审核的单据先反审核再删除
     */
    private static void delete(String entityKey, Set<Object> ids) {
        // With no ids, neither the query nor any operation runs.
        if (ids.isEmpty()) {
            return;
        }
        OperateOption option = SplitAndRestructHelper.getOperateOption();
        List<Object> auditedIds = new ArrayList<>(ids.size());
        // Rows with billstatus C are unaudited first, then the delete runs over every id with the
        // same option; neither operation's result is checked.
        QueryServiceHelper.query(entityKey, "id", new QFilter[]{new QFilter("id", "in", ids), new QFilter("billstatus", "=", "C")})
                .forEach(row -> auditedIds.add(row.get("id")));
        if (!auditedIds.isEmpty()) {
            OperationServiceHelper.executeOperate("unaudit", entityKey, auditedIds.toArray(), option);
        }
        OperationServiceHelper.executeOperate("delete", entityKey, ids.toArray(), option);
    }
}
