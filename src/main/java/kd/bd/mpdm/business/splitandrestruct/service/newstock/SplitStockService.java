/*
 * Builds the component stock lists of the new work orders made by a split-and-restructure, after
 * the base forward step has run. It keeps only new order entries whose source entry is still
 * valid. It trims each source stock of rows that come before the split operation in the same
 * process sequence, then pushes the remaining open rows into new stock bills. Those pushed rows
 * are copied into each new order's own stock, which is renumbered and submitted. Source entries
 * whose new stocks fail submission or hold materials without production info move from bizData's
 * valid set to its backward set and are marked failed in the response.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BillPushUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 分割改制-新工单组件清单的处理服务
 */
public class SplitStockService extends SplitAndRestructStockService {

    private static final Log logger = LogFactory.getLog(SplitStockService.class);

    /**
     * Runs the base forward step first and returns its response, adding failure flags and messages
     * for source order entries whose new stocks were not submitted. It reads and changes maps
     * shared through bizData: the valid source entry ids, new entries per source entry, stock per
     * order entry and the new-to-source entry reflex map.
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        logger.info("组件清单处理服务begin。");
        SplitAndRestructServiceResponse response = super.forward(request, bizData, args);

        // Without any order-entry-to-split-bill mapping there is nothing to trim or push, so the
        // base response is returned unchanged.
        Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();
        if (null == orderEntryToSegSplit || orderEntryToSegSplit.isEmpty()) {
            logger.info("没有找到工单对应的分割改制单，直接结束。");
            return response;
        }

        // 1.1 收集有效源工单分录对应的新工单分录
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        logger.info("有效的源工单分录id：" + orderEntryIds);

        // Only new entries whose source entry is still in the valid set are gathered; new entries
        // of sources already dropped by earlier steps are ignored from here on.
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        Map<Long, List<DynamicObject>> newOrderEntryMap = bizData.getNewOrderEntryMap();
        newOrderEntryMap.forEach((key, values) -> {
            if (orderEntryIds.contains(key)) {
                for (DynamicObject item : values) {
                    newOrderEntryIds.add(item.getLong("id"));
                }
            }
        });
        // 只保留新工单分录对应的分割改制单映射
        Map<Long, Long> validEntryToSegSplit = new HashMap<>(16);
        // The mapping is filtered to new entry ids so that only the split bills of those entries
        // are loaded below.
        orderEntryToSegSplit.forEach((key, segSplitId) -> {
            if (newOrderEntryIds.contains(key)) {
                validEntryToSegSplit.put(key, segSplitId);
            }
        });

        // 1.2 按分割工序删除组件清单中不再需要的分录
        Map<Object, DynamicObject> segResMap = BusinessDataServiceHelper.loadFromCache(validEntryToSegSplit.values().toArray(), getSplitAndRestructContext().getSplitAndRestructConfig().getSplitAndRestructEntityKey());
        // 工单分录id -> 组件清单
        Map<Long, DynamicObject> orderToStockMap = bizData.getEntryToStock();
        // 需要查询状态的工序分录id
        Set<Long> manftechEntryIds = new HashSet<>(16);
        // Default entity name for the operation query, replaced below by the actual entity type of
        // any operation entry found on a stock row.
        String manftechEntryKey = "pom_manftech_f7";
        for (Map.Entry<Long, DynamicObject> entry : orderToStockMap.entrySet()) {
            Long orderEntryid = entry.getKey();
            DynamicObject stock = entry.getValue();
            if (orderEntryIds.contains(orderEntryid)) {
                DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
                for (DynamicObject stockEntry : stockEntries) {
                    DynamicObject manftechentry = stockEntry.getDynamicObject("manftechentryid");
                    if (manftechentry == null) {
                        continue;
                    }
                    // With several rows the last one's type name wins, so all referenced operation
                    // entries are assumed to share one entity type.
                    manftechEntryKey = manftechentry.getDataEntityType().getName();
                    manftechEntryIds.add(manftechentry.getLong("id"));
                }
            }
        }
        // Loads status and invalid flag for every referenced operation entry in a single query,
        // keyed by id, for the push filter further down.
        Map<Long, DynamicObject> manftechEntryMap = QueryServiceHelper.query(manftechEntryKey, "id,oprstatus,oprinvalid",
                        new QFilter[]{new QFilter("id", "in", manftechEntryIds.toArray())}).stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // Maps each stock entry id to be pushed to the id of the source stock that owns it; this
        // is the input to the entry-level push.
        Map<Long, Long> oldStockIdMap = new HashMap<>(16);
        Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
        for (Long newOrderEntryId : newOrderEntryIds) {
            // 获取分割改制单对应的分割工序
            Long segResId = validEntryToSegSplit.get(newOrderEntryId);
            DynamicObject segRes = segResMap.get(segResId);
            // When the split bill has no split operation, splitOprno is null and no rows of this
            // stock are deleted.
            DynamicObject splitOprno = segRes.getDynamicObject("pasplitoprno");

            // 获取新工单分录对应的源工单分录及其组件清单
            Long oldOrderEntryId = orderEntryReflexMap.get(newOrderEntryId);
            DynamicObject stock = orderToStockMap.get(oldOrderEntryId);

            DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
            // 先收集需要删除的行，遍历结束后再删除
            HashSet<DynamicObject> delRowSet = new HashSet<>(16);
            // Rows are only collected here and removed after the loop, because removing during an
            // index loop would shift later rows and skip some.
            for (int i = 0; i < stockEntries.size(); i++) {
                DynamicObject stockEntry = stockEntries.get(i);
                String processseq = stockEntry.getString("processseq");
                String oprno = stockEntry.getString("oprno");
                if (splitOprno != null) {
                    String segoprparent = splitOprno.getString("oprparent");
                    String segoprno = splitOprno.getString("oprno");
                    // A row is removed when it is in the split operation's process sequence and
                    // its operation number is lower. Example: split step parent "10", number "30";
                    // a row with sequence "10" and number "20" is removed, one with number "30" or
                    // sequence "20" is kept. Operation numbers that are not integers make parseInt
                    // throw NumberFormatException.
                    if (segoprparent.equals(processseq) && Integer.parseInt(segoprno) > Integer.parseInt(oprno)) {
                        delRowSet.add(stockEntry);
                    }
                }
            }
            stockEntries.removeAll(delRowSet);

            // 筛选出需要下推的组件清单分录
            if (orderEntryIds.contains(oldOrderEntryId)) {
                // Rows without an operation entry are never pushed.
                for (DynamicObject stockEntry : stockEntries) {
                    DynamicObject manftechentry = stockEntry.getDynamicObject("manftechentryid");
                    if (manftechentry == null) {
                        continue;
                    }
                    long manftechEntryId = manftechentry.getLong("id");
                    DynamicObject newManftechEntry = manftechEntryMap.get(manftechEntryId);
                    // Status and invalid flag come from the fresh query, not from the row's own
                    // reference object.
                    String oprstatus = newManftechEntry.getString("oprstatus");
                    boolean oprinvalid = newManftechEntry.getBoolean("oprinvalid");
                    // 跳过工序状态为F、G或已失效的工序
                    if ("F".equals(oprstatus) || "G".equals(oprstatus) || oprinvalid) {
                        continue;
                    }
                    // Example: demand 8 and issued 5 leaves 3 open, so the row is pushed; demand 5
                    // and issued 5 is skipped.
                    BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                    BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
                    // 需求量不大于实发量的分录不下推
                    if (demandqty.compareTo(actissueqty) <= 0) {
                        continue;
                    }
                    oldStockIdMap.put(stockEntry.getLong("id"), stock.getLong("id"));
                }
            }
        }
        logger.info("需要下推的组件清单分录id：" + oldStockIdMap.keySet());

        // Pushes all collected rows with the configured stock push rule from the source stock
        // entity to the new stock entity, at entry level on "stockentry".
        List<DynamicObject> oldPushStockDynList = BillPushUtils.pushBillByEntryId(oldStockIdMap,
                getSplitAndRestructContext().getSplitAndRestructConfig().getStockPushRuleId(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcStockEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(), "stockentry", false);
        // Pushed bills are keyed by their source stock id; two pushed bills with the same source
        // would make Collectors.toMap throw IllegalStateException.
        Map<Long, DynamicObject> oldStockPushMap = oldPushStockDynList.stream().collect(Collectors.toMap((obj) -> obj.getLong("sourcebillid"), (obj) -> obj));

        // 清空新工单组件清单的分录
        for (Long orderEntryId : orderEntryIds) {
            // Every valid source entry is expected to have a list of new entries and each new
            // entry a stock in orderToStockMap.
            List<DynamicObject> newOrderList = newOrderEntryMap.get(orderEntryId);
            logger.info("新工单分录id：" + newOrderList.stream().map((obj) -> obj.getLong("id")).collect(Collectors.toList()));
            logger.info("工单对应的组件清单id：" + orderToStockMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, mapEntry -> mapEntry.getValue().getLong("id"))));
            for (DynamicObject newOrderEntry : newOrderList) {
                DynamicObject newStockDyn = orderToStockMap.get(newOrderEntry.getLong("id"));
                DynamicObjectCollection stockEntry = newStockDyn.getDynamicObjectCollection("stockentry");
                // Clears the rows of each new stock before refilling; the material check and the
                // copy below then work on the rows present after genRroOrderEntry runs.
                stockEntry.clear();
            }
        }

        genRroOrderEntry(request, bizData, args);
        // 2.1 找出缺少物料生产信息的成本结转物料，按组件清单id汇总
        Map<Long, String> errorMaterialMap = errorMaterial(newOrderEntryIds, orderToStockMap);

        // 2.2 将下推生成的组件清单分录复制到对应的新组件清单中
        List<DynamicObject> stockDynList = new ArrayList<>(16);
        Map<String, IDataEntityProperty> propertyNameAndProperty = new HashMap<>(16);
        // For each new stock of a valid source, copies the rows pushed from that source's stock
        // when there are any, then queues the stock for submission.
        for (Long orderEntryId : orderEntryIds) {
            List<DynamicObject> newOrderList = newOrderEntryMap.get(orderEntryId);
            DynamicObject oldStockDyn = orderToStockMap.get(orderEntryId);
            long oldStockId = oldStockDyn.getLong("id");
            for (DynamicObject newOrderEntry : newOrderList) {
                DynamicObject newStockDyn = orderToStockMap.get(newOrderEntry.getLong("id"));
                long stockId = newStockDyn.getLong("id");
                if (oldStockPushMap.containsKey(oldStockId)) {
                    DynamicObject pushStockDyn = oldStockPushMap.get(oldStockId);
                    DynamicObjectCollection pushStockEntry = pushStockDyn.getDynamicObjectCollection("stockentry");
                    // 缺少物料生产信息的组件清单不提交
                    if (errorMaterialMap.containsKey(stockId)) {
                        continue;
                    }
                    DynamicObjectCollection stockEntry = newStockDyn.getDynamicObjectCollection("stockentry");
                    // The property list is read once from the first pushed entry type and reused
                    // for every later stock; collection properties are left out so nested
                    // collections are not copied.
                    if(propertyNameAndProperty.isEmpty()){
                        DataEntityPropertyCollection dataEntityProperties = pushStockEntry.getDynamicObjectType().getProperties();
                        for(IDataEntityProperty dataEntityProperty : dataEntityProperties){
                            if(dataEntityProperty instanceof ICollectionProperty){
                                continue;
                            }
                            String propertyName = dataEntityProperty.getName();
                            propertyNameAndProperty.put(propertyName, dataEntityProperty);
                        }
                    }
                    for (DynamicObject entry : pushStockEntry) {
                        // Each pushed row is copied field by field into a new row object, so the
                        // pushed bill's rows are not moved into the new stock.
                        DynamicObject newEntry = new DynamicObject(entry.getDynamicObjectType());
                        for(Map.Entry<String,IDataEntityProperty> propertyEntry : propertyNameAndProperty.entrySet()){
                            IDataEntityProperty dataEntityProperty = propertyEntry.getValue();
                            Object value = dataEntityProperty.getValueFast(entry);
                            dataEntityProperty.setValueFast(newEntry,value);
                        }
                        // A fresh id from the stock entry table alias replaces the pushed row's
                        // id, so every copied row gets its own key.
                        newEntry.set("id", DB.genLongId(stockEntry.getDynamicObjectType().getAlias()));
                        stockEntry.add(newEntry);
                    }
                    // Both branches add the stock, so new stocks with nothing pushed are still
                    // submitted, unless they lack material production info.
                    stockDynList.add(newStockDyn);
                } else if (!errorMaterialMap.containsKey(stockId)) {
                    stockDynList.add(newStockDyn);
                }
            }
        }

        // Runs over the whole submit list before sequence numbers are rewritten.
        MPDMMftGenStocksUtils.updateRepPid(stockDynList);
        // 重排分录序号
        for (DynamicObject stockDyn : stockDynList) {
            DynamicObjectCollection stockentries = stockDyn.getDynamicObjectCollection("stockentry");
            // Sequence numbers become 1-based and gapless, e.g. three rows left after the
            // deletions and copies get 1, 2 and 3.
            for (int i = 0; i < stockentries.size(); i++) {
                stockentries.get(i).set("seq", i + 1);
            }
        }

        // Submits all queued new stocks in one operation; stocks with material errors were never
        // queued.
        OperationResult stockResult = OperationServiceHelper.executeOperate("submit",
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(), stockDynList.toArray(new DynamicObject[0]),
                SplitAndRestructHelper.getOperateOption());
        // 有可能单据有问题，提交失败
        Set<Long> successPkIds = stockResult.getSuccessPkIds().stream().map(obj -> obj.toString()).map(Long::parseLong).collect(Collectors.toSet());
        // Stocks with material errors are not submitted; they are dropped from the successes here
        // too, so such a stock's new order entry counts as failed.
        successPkIds.removeAll(errorMaterialMap.keySet());
        // 组件清单未提交成功的新工单分录id
        Set<Long> failedOrderEntryIds = new HashSet<>(16);
        // Keys that are valid source entries are left out, so only the other order entries (the
        // new ones) can count as failed.
        orderToStockMap.forEach((key, stockDyn) -> {
            if (!successPkIds.contains(stockDyn.getLong("id")) && !orderEntryIds.contains(key)) {
                failedOrderEntryIds.add(key);
            }
        });
        logger.info("提交失败的新工单分录idSet：" + failedOrderEntryIds);

        // 组件清单提交成功的新工单分录id
        List<Long> successOrderEntryIds = new ArrayList<>(16);
        // Same test inverted: new order entries whose stock was submitted; these drive the
        // quantity update below.
        orderToStockMap.forEach((key, stockDyn) -> {
            if (successPkIds.contains(stockDyn.getLong("id")) && !orderEntryIds.contains(key)) {
                successOrderEntryIds.add(key);
            }
        });
        logger.info("提交成功的新工单分录idSet：" + successOrderEntryIds);
        // 记录提交失败的新工单分录所对应的源工单分录id
        Set<Long> failedOldOrderEntryIds = new HashSet<>(16);
        // A source entry fails when any one of its new entries failed, even if its other new
        // entries were submitted.
        newOrderEntryMap.forEach((key, values) -> {
            for (DynamicObject item : values) {
                if (failedOrderEntryIds.contains(item.getLong("id"))) {
                    failedOldOrderEntryIds.add(key);
                }
            }
        });
        logger.info("提交失败的旧工单分录idSet：" + failedOldOrderEntryIds);
        // 失败的源工单分录从有效集合移到回滚集合
        bizData.getOrderEntryIds().removeAll(failedOldOrderEntryIds);
        bizData.getBackwardOrderEntryIds().addAll(failedOldOrderEntryIds);

        // Recomputes stock quantities only for new order entries whose stock was submitted.
        MPDMMftGenStocksUtils.updateStockQtyByOrderId(
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewOrderEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(), successOrderEntryIds, true);

        // Messages are built when the submit failed or any stock had material errors; the submit's
        // error text and the list of material codes go onto each failed source entry.
        if (!stockResult.isSuccess() || !errorMaterialMap.isEmpty()) {
            String entityName = EntityMetadataCache.getDataEntityType(getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey()).getDisplayName().getLocaleValue();
            String errMsg = OperateUtil.getErrMsg(stockResult);
            if (!errorMaterialMap.isEmpty()) {
                errMsg = errMsg + String.format(ResManager.loadKDString("成本结转物料没有找到对应的物料生产信息，请检查：%s。", "SplitStockService_0", "bd-mpdm-business"), errorMaterialMap.values());
            }
            for (Long failedOrderEntryId : failedOldOrderEntryIds) {
                response.getEntryResultMap().put(failedOrderEntryId, false);
                response.getEntryMessageMap().computeIfAbsent(failedOrderEntryId, x -> new ArrayList<>()).add(entityName + ":" + errMsg);
            }
        }

        logger.info("组件清单服务结束时有效的工单分录id：" + bizData.getOrderEntryIds());
        logger.info("组件清单处理服务end。");
        return response;
    }

    /**
     * Does no work in the backward direction and returns null instead of a response.
     */
    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        return null;
    }


    /**
     * 新工单组件清单中，只有物料主档而没有物料生产信息的物料，按组件清单id汇总其编码
     */
    private Map<Long, String> errorMaterial(Set<Long> newOrderEntryIds, Map<Long, DynamicObject> orderToStockMap) {
        // 组件清单id -> 物料编码
        Map<Long, String> stockIdToNoMaterielMap = new HashMap<>(16);
        // Checks the stock of every new order entry passed in; each id must have a stock in the
        // map.
        newOrderEntryIds.forEach(newOrderEntryId -> {
            DynamicObject stockDyn = orderToStockMap.get(newOrderEntryId);
            DynamicObjectCollection stockEntry = stockDyn.getDynamicObjectCollection("stockentry");
            Set<String> materielCode = new HashSet<>(16);
            for (DynamicObject entry : stockEntry) {
                // 没有物料生产信息但有物料主档的分录
                if (entry.getDynamicObject("materialid") == null && entry.getDynamicObject("materielmasterid") != null) {
                    materielCode.add(entry.getDynamicObject("materielmasterid").getString("number"));
                }
            }
            if (!materielCode.isEmpty()) {
                // Codes are joined with Set.toString, e.g. "[A01, B02]" in hash order, and stocks
                // without such rows get no map entry.
                stockIdToNoMaterielMap.put(stockDyn.getLong("id"), materielCode.toString());
            }
        });
        return stockIdToNoMaterielMap;
    }
}
