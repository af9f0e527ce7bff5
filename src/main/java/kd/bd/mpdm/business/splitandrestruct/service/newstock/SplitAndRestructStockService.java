/*
 * Adds material requisition (stock) bill entries for production order entries produced by a split
 * or restructure operation. forward looks up the stock bills of the request's old order entries
 * and of the new entries derived from them, and stores one merged map on bizData. genRroOrderEntry
 * later reads that map, so forward has to run first. It picks which new order entries to handle
 * and links each to its split or restructure record. genNeedRroorderEntry then does batch lookups
 * (accounting org, requirement type, wastage formula) and calls genNewEntry to fill one new row
 * per bill, with type "A" records read from the pb fields and other types from the pa fields.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.MaterialUtils;
import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 拆分/重整 领料单
 */
public abstract class SplitAndRestructStockService extends AbstractSplitAndRestructService {

    /**
     * Records the entry ID sets chosen in genRroOrderEntry and the supply org used in genNewEntry.
     */
    private static final Log logger = LogFactory.getLog(SplitAndRestructStockService.class);

    /**
     * Builds the response from the old order entry IDs and fills bizData's entry-to-stock map,
     * which genNeedRroorderEntry reads. Only new entries whose key in getNewOrderEntryMap is one
     * of this request's old entry IDs are looked up.
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        Set<Long> oldOrderEntryIds = bizData.getOrderEntryIds();
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse(oldOrderEntryIds);
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        Map<Long, List<DynamicObject>> newOrderEntryMap = bizData.getNewOrderEntryMap();
        newOrderEntryMap.forEach((key, values) -> {
            // 只取本次操作的旧订单分录派生出的新分录
            if (oldOrderEntryIds.contains(key)) {
                for (DynamicObject value : values) {
                    newOrderEntryIds.add(value.getLong("id"));
                }
            }
        });

        // Old entries are queried with the source order and stock entity keys and new entries with
        // the new ones, because the config keeps separate entity keys for each side.
        Map<Long, DynamicObject> oldOrderEntryToStockMap = MPDMMftGenStocksUtils.findStockDynByOrderId(
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcOrderEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcStockEntityKey(), oldOrderEntryIds);
        Map<Long, DynamicObject> newOrderEntryToStockMap = MPDMMftGenStocksUtils.findStockDynByOrderId(
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewOrderEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(), newOrderEntryIds);

        // The new-side map is added last, so if an order entry ID appears in both lookups, its
        // new-side stock bill is the one kept.
        Map<Long, DynamicObject> combinedMap = new HashMap<>(oldOrderEntryToStockMap);
        combinedMap.putAll(newOrderEntryToStockMap);
        bizData.setEntryToStock(combinedMap);
        return response;
    }

    /**
     * No reverse step exists for requisition bills: this returns null, not a response object.
     */
    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // 不做逆向处理
        return null;
    }


    /**
     * Works out which new order entries get a requisition row and pairs each with its split or
     * restructure record ID. Type "A" takes every key of orderEntryToSegSplit. Other types keep a
     * new entry only if the reflex map links it to an old entry that getNeedDealOrderEntryIds
     * keeps. Example: reflex {101→1, 102→2}, new IDs {101, 102}, filter keeps {1}, so only 101
     * goes on.
     */
    public void genRroOrderEntry(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // 操作类型
        String splitAndRestructType = request.getSplitAndRestructType();
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        String newStockEntityKey = config.getNewStockEntityKey();
        Set<Long> newOrderEntryIds;
        // A 类型直接取拆分重整映射中的订单分录
        if("A".equalsIgnoreCase(splitAndRestructType)) {
            newOrderEntryIds =  bizData.getOrderEntryToSegSplit().keySet();
        }else{
            newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
        }
        logger.info("newOrderEntryIds："+newOrderEntryIds);
        // 新分录ID -> 旧分录ID
        Map<Long,Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap() ;
        // Collects the old entry IDs that sit behind this run's new entries; only the non-"A"
        // branch uses it.
        Set<Long> needDealOldEntryIds = new HashSet<>(orderEntryReflexMap.size());
        Set<Long> finalNewOrderEntryIds = new HashSet<>(newOrderEntryIds.size());
        if("A".equalsIgnoreCase(splitAndRestructType)) {
            // For type "A" the set is copied as is, with no reflex or need-to-deal filtering.
            finalNewOrderEntryIds =  new HashSet<>(newOrderEntryIds);
        }else {
            // 只是筛选出 在 reflexMap 中存在的  旧单ID
            for (Map.Entry<Long,Long> entry : orderEntryReflexMap.entrySet()) {
                if (newOrderEntryIds.contains(entry.getKey())) {
                    needDealOldEntryIds.add(entry.getValue());
                }
            }
            // 过滤出需要处理的旧分录
            needDealOldEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(needDealOldEntryIds);
            logger.info("needDealOldEntryIds："+needDealOldEntryIds);
            // A second pass over the reflex map is needed because the filter returns old IDs, and
            // the new entry IDs have to be recovered from them.
            for (Map.Entry<Long,Long> entry : orderEntryReflexMap.entrySet()) {
                // 新分录及其旧分录都需要处理时才保留
                if (newOrderEntryIds.contains(entry.getKey()) && needDealOldEntryIds.contains(entry.getValue())) {
                    finalNewOrderEntryIds.add(entry.getKey());
                }
            }
        }
        logger.info("finalNewOrderEntryIds："+finalNewOrderEntryIds);
        // Maps a new order entry ID to the ID of its split or restructure record, which
        // genNeedRroorderEntry resolves against the request list. A final entry missing from this
        // map gets no requisition row.
        Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();
        // 所有的新生成的单据ID之中，确定 可以获取到 来源 拆分重整表单的ID
        Map<Long, Long> newOrderEntryIdAndRestructId = new HashMap<>();
        for (Map.Entry<Long,Long> entry : orderEntryToSegSplit.entrySet()) {
            if(finalNewOrderEntryIds.contains(entry.getKey())){
                newOrderEntryIdAndRestructId.put(entry.getKey(),entry.getValue());
            }
        }
        // These records are the ones indexed by ID in genNeedRroorderEntry, so every record ID in
        // orderEntryToSegSplit is expected to be in this list.
        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();

        // 领料单分录ID 与 领料单ID 的对应关系
        Map<Long, Long> entryId2Id = new HashMap<>();


        // Passed down, but genNewEntry writes batch numbers to the map held on bizData instead.
        Map<Long,String> stockEntryIdAndLotNum = new HashMap<>();
        List<DynamicObject> needUpdateStocks = new ArrayList<>();
        genNeedRroorderEntry(newOrderEntryIdAndRestructId, splitAndRestructList, entryId2Id, stockEntryIdAndLotNum,
                needUpdateStocks, newStockEntityKey, splitAndRestructType, bizData);
    }

    /**
     * Runs two passes over the chosen new order entries that have a stock bill. The first pass
     * collects supply org IDs and per-org material sets. Those feed three batch lookups:
     * accounting orgs, requirement types from the "RequireTypeService" business service, and
     * wastage formulas. The second pass appends one row to each bill's stockentry collection and
     * fills it through genNewEntry. Both passes skip non-"A" records without a cost material.
     */
    private void genNeedRroorderEntry(Map<Long, Long> newOrderEntryIdAndRestructId, List<DynamicObject> splitAndRestructList, Map<Long, Long> entryId2Id, Map<Long, String> stockEntryIdAndLotNum, List<DynamicObject> needUpdateStocks, String newStockEntityKey, String splitAndRestructType, SplitAndRestructBizData bizData) {
        Set<Long> newOrderEntryIds = newOrderEntryIdAndRestructId.keySet();
        // 按ID缓存拆分重整记录
        Map<Long, DynamicObject> restructIdAndDyn = new HashMap<>(splitAndRestructList.size());
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            restructIdAndDyn.put(splitAndRestruct.getLong("id"), splitAndRestruct);
        }
        // Assigned-material records keyed as "orgId-materialId"; genNewEntry uses them for the
        // non-"A" material and unit.
        Map<String, DynamicObject> orgMaterialAndDyn = MaterialUtils.getOrgMaterialAndDyn(splitAndRestructList);
        // 订单分录ID 到 领料单
        Map<Long, DynamicObject> orderToStockMap = bizData.getEntryToStock();
        // 组织ID -> 物料ID集合
        Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);
        // 供应组织
        Set<Long> supplyOrgunitIds = new HashSet<>(newOrderEntryIds.size());
        for (Long orderEntryId : newOrderEntryIds) {
            // 本次需要 创建领料单
            if (orderToStockMap.containsKey(orderEntryId)) {
                // 需要新增 对应的单据体
                DynamicObject stockBill = orderToStockMap.get(orderEntryId);
                // The record is found through the bill's own "orderentryid.id", not the loop key.
                // It is read without a null check, so each bill must resolve to a record in the
                // request list.
                DynamicObject splitAndRestruct = restructIdAndDyn.get(newOrderEntryIdAndRestructId.get(stockBill.getLong("orderentryid.id")));
                if ("A".equalsIgnoreCase(splitAndRestructType)) {
                    // Type "A" draws from pbsupplyorg and other types from pacostorg. genNewEntry
                    // uses the same fields for supplyorgid, so its accounting-org lookups hit
                    // these keys.
                    supplyOrgunitIds.add(splitAndRestruct.getLong("pbsupplyorg.id"));
                } else {
                    supplyOrgunitIds.add(splitAndRestruct.getLong("pacostorg.id"));
                }
                // The supply org was already added above, so a record skipped here for lacking a
                // cost material still takes part in the accounting-org lookup.
                DynamicObject pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                // 非 A 类型且没有成本物料时跳过
                if (!"A".equalsIgnoreCase(splitAndRestructType) && pacostmaterial == null) {
                    continue;
                }
                // The material grouped per org is pacostmaterial for non-"A" records and
                // pbmaterial for type "A"; pbmaterial is used with no null check.
                if (!"A".equalsIgnoreCase(splitAndRestructType)) {
                    pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                } else {
                    // A 类型取 pbmaterial
                    pacostmaterial = splitAndRestruct.getDynamicObject("pbmaterial");
                }
                DynamicObject org = splitAndRestruct.getDynamicObject("org");
                // 按组织汇总物料
                long orgId = org.getLong("id");
                // Materials are grouped under the record's "org", which is the org genNewEntry
                // later uses to build its lookup keys.
                if (orgmaterials.containsKey(orgId)) {
                    Set<Long> materials = orgmaterials.get(orgId);
                    materials.add(pacostmaterial.getLong("id"));
                } else {
                    Set<Long> materialIds = new HashSet<>(16);
                    materialIds.add(pacostmaterial.getLong("id"));
                    orgmaterials.put(orgId, materialIds);
                }
            }
        }

        // 库存组织 -> 会计组织
        Map<Long, Long> invOrgToAcctOrg = getInvOrgToAcctOrg(supplyOrgunitIds);

        // 根据物料和领料单类型获取物料需求类型
        String billType = getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey();
        // genNewEntry reads this result with the org ID and material ID joined with no separator,
        // for example org 10 and material 20 give "1020".
        Map<String, Long> orgMaterialRequretype = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd", "sbd", "RequireTypeService",
                "getRequireType", new Object[]{orgmaterials, billType});

        // Wastage formulas keyed as "orgId-materialId", for example "10-20".
        Map<String, String> orgMaterialAndFormula = getOrgMaterialAndFormula(orgmaterials);

        // 为每个领料单新增分录
        for (Long orderEntryId : newOrderEntryIds) {
            // 本次需要 创建领料单
            if (orderToStockMap.containsKey(orderEntryId)) {
                // Second pass. It mirrors the first pass's skip rule, so only bills whose
                // materials went into the batch lookups get a new row.
                DynamicObject stockBill = orderToStockMap.get(orderEntryId);
                DynamicObjectCollection stockentrys = stockBill.getDynamicObjectCollection("stockentry");
                DynamicObject splitAndRestruct = restructIdAndDyn.get(newOrderEntryIdAndRestructId.get(stockBill.getLong("orderentryid.id")));
                if (!"A".equalsIgnoreCase(splitAndRestructType)) {
                    DynamicObject pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                    if (pacostmaterial == null) {
                        continue;
                    }
                }
                // addNew appends the row to the bill's collection in memory. Persisting the bill
                // is left to the caller.
                DynamicObject newEntry = stockentrys.addNew();
                genNewEntry(newEntry, entryId2Id, splitAndRestruct, stockBill, orgMaterialAndDyn, stockEntryIdAndLotNum,
                        splitAndRestructType, bizData, orgMaterialRequretype, orgMaterialAndFormula, invOrgToAcctOrg);
            }
        }

    }

    /**
     * Maps each supply (inventory) org to an accounting org in three steps, removing resolved IDs
     * from the passed set as it goes. Orgs flagged as accounting orgs map to themselves. The rest
     * go through org relations, from view type "10" to "05" with the org itself included. Anything
     * still unresolved goes to AcctOrgUtil. Note that the caller's set is changed by this method.
     */
    private Map<Long, Long> getInvOrgToAcctOrg(Set<Long> supplyOrgunitIds) {
        //根据库存组织id查询会计组织
        Map<Long, Long> invOrgToAcctOrg = new HashMap<>(supplyOrgunitIds.size());
        // 库存组织本身是会计组织的，直接取自身
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_bos_org", "bos_org",
                "id", new QFilter("id", "in", supplyOrgunitIds).and("fisaccounting", "=", "1").toArray(),null,-1)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                // Removing each accounting org here leaves only non-accounting orgs for the
                // relation query below.
                supplyOrgunitIds.remove(id);
                invOrgToAcctOrg.put(id, id);
            }
        }
        // 剩余非会计组织的库存组织
        if (!supplyOrgunitIds.isEmpty()) {
            // 通过组织间业务关系获取
            OrgRelationParam param = new OrgRelationParam();
            param.setFromViewType("10");
            param.setToViewType("05");
            param.setDirectViewType("fromorg");
            param.setIncludeSelf(true);
            List<Long> list = new ArrayList<>();
            list.addAll(supplyOrgunitIds);
            param.setOrgIds(list);

            //获取组织间关系，根据库存组织查财务组织
            Map<Long, Map<Long, Map<String, Object>>> map = OrgUnitServiceHelper.getMultiOrgRelation(param);
            //默认取第一个关联组织，若有 isDefault 为 true 的则取该组织

            for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : map.entrySet()) {
                // The accounting org starts at 0 and stays 0 only when an org has no related orgs.
                // That 0 is still stored for the org.
                Long invOrgId = entry.getKey();
                // 财务组织ID默认是0
                Long acctOrgId = 0L;
                // The first related org is the fallback, and any later one whose isDefault equals
                // the string "true" replaces it. Example: relations [A, B(isDefault "true"), C]
                // give B. If no later org is marked, A is used. The order comes from the returned
                // map's iteration.
                int i = 1;
                for (Map.Entry<Long, Map<String, Object>> subentry : entry.getValue().entrySet()) {
                    Long orgId = subentry.getKey();
                    if (i == 1) {
                        acctOrgId = orgId;
                    } else {
                        Map<String, Object> subMap = subentry.getValue();
                        // 找到是默认的会计组织
                        if (subMap != null && "true".equals(subMap.get("isDefault"))) {
                            acctOrgId = orgId;
                        }
                    }
                    i++;
                }
                // Every org returned by the relation query gets an entry, even one left at 0.
                invOrgToAcctOrg.put(invOrgId, acctOrgId);
            }
            // 移除已找到会计组织的库存组织
            supplyOrgunitIds.removeAll(invOrgToAcctOrg.keySet());
            if (supplyOrgunitIds != null && !supplyOrgunitIds.isEmpty()) {
                //给没有定义组织间业务关系的库存组织赋值
                Map<Long, Long> batchCompanyByOrgAndCorporation = AcctOrgUtil.getBatchCompanyByOrgAndCorporation(supplyOrgunitIds);
                // Results are added only when the fallback finds something, so orgs still
                // unresolved have no key and genNewEntry leaves their supplierid unset.
                if (!batchCompanyByOrgAndCorporation.isEmpty()){
                    invOrgToAcctOrg.putAll(batchCompanyByOrgAndCorporation);
                }
            }
        }
        return invOrgToAcctOrg;
    }

    /**
     * Runs one query per org on the master-plan material data that is enabled, has status "C", and
     * is visible to that org through the base data filter. Results are keyed "orgId-masterid". The
     * keys use the split record's org, but genNewEntry looks them up with the stock bill's org.id,
     * so a formula is found only when the two orgs match. If rows repeat, the later one
     * overwrites.
     */
    private Map<String, String> getOrgMaterialAndFormula(Map<Long, Set<Long>> orgmaterials){
        Map<String, String> orgMaterialAndFormula = new HashMap<>(orgmaterials.size());
        //按组织查询物料的损耗率公式
        for(Map.Entry<Long,Set<Long>> entry :orgmaterials.entrySet()){
            Long orgId = entry.getKey();
            //查询已分配的主计划提供类
            QFilter qFilter = new QFilter("masterid","in", entry.getValue());
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId));
            qFilter.and(new QFilter("enable","=","1"));
            qFilter.and(new QFilter("status","=","C"));
            try (DataSet ds = QueryServiceHelper.queryDataSet("getOrgMaterialAndFormula", "mpdm_materialplan",
                    "masterid,wastagerateformula", qFilter.toArray(), null, -1)){
                for (Row row : ds) {
                    orgMaterialAndFormula.put(orgId+"-"+row.getLong("masterid"), row.getString("wastagerateformula"));
                }
            }
        }
        return orgMaterialAndFormula;
    }


    /**
     * 为领料单新增的分录赋值
     */
    private void genNewEntry(DynamicObject newEntry, Map<Long, Long> entryId2Id, DynamicObject splitAndRestruct, DynamicObject stockBill, Map<String, DynamicObject> orgMaterialAndDyn,
                             Map<Long, String> stockEntryIdAndLotNum, String splitAndRestructType, SplitAndRestructBizData bizData,
                             Map<String, Long> orgMaterialRequretype, Map<String, String> orgMaterialAndFormula, Map<Long, Long> invOrgToAcctOrg) {
        // 生成新分录ID
        Long stockEntryId = DB.genLongId(stockBill.getDynamicObjectCollection("stockentry").getDynamicObjectType().getAlias());
        newEntry.set("id", stockEntryId);
        newEntry.set("seq", 1);
        newEntry.set("costtransfer", true);
        // Links the new row to its bill both in bizData and in entryId2Id.
        bizData.getProorderEntryIdToStockId().put(stockEntryId, stockBill.getLong("id"));
        entryId2Id.put(stockEntryId, stockBill.getLong("id"));
        // 获取批次
        String batchNo = splitAndRestruct.getString("pacostbatchno");
        // The batch number comes from pacostbatchno for every type and is later also written to
        // the row's batchno field.
        bizData.getStockEntryIdAndLotNum().put(stockEntryId, batchNo);

        // 组织
        DynamicObject org = splitAndRestruct.getDynamicObject("org");
        Map<Long, DynamicObject> segSplitToNewOrder = bizData.getSegSplitToNewOrder();
        // The new production order is found by split record ID. Only the non-"A" branch reads it,
        // and only when a requirement type is found.
        DynamicObject newOrder = segSplitToNewOrder.get(splitAndRestruct.getLong("id"));
        // 单位
        DynamicObject unit = null;
        // 物料 提供物品
        DynamicObject mftMaterialDyn = null;
        DynamicObject pacostmaterial = null;
        if (!"A".equalsIgnoreCase(splitAndRestructType)) {
            pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
            if (pacostmaterial == null) {
                return;
            }
            // Two key forms are needed: "10-20" for the assigned-material map and "1020" for the
            // requirement-type map, with org 10 and material 20.
            String orgGlideMaterial = org.getLong("id") + "-" + pacostmaterial.getLong("id");
            String orgMaterial = org.getLong("id") + "" + pacostmaterial.getLong("id");
            // mftMaterialDyn can be null when the material is not assigned to the org. materialid is then set
            // to null and unit stays null for the quantity calculations.
            mftMaterialDyn = orgMaterialAndDyn.get(orgGlideMaterial);
            //1分配后的物料ID（供应物品）
            if (mftMaterialDyn != null) {
                // With no assigned material, materialid is set to null, no unit is set, and the
                // quantity helpers below receive a null unit.
                unit = mftMaterialDyn.getDynamicObject("mftunit");
                newEntry.set("materialunitid", unit);
            }
            newEntry.set("materialid", mftMaterialDyn);
            // 2.原物料本身
            newEntry.set("materielmasterid", pacostmaterial);
            // 返修
            if (stockBill.getLong("productid.id") == pacostmaterial.getLong("id")) {
                newEntry.set("rework", "1");
            } else {
                newEntry.set("rework", "0");
            }
            if (orgMaterialRequretype.containsKey(orgMaterial)) {
                newEntry.set("entryrequiretype", orgMaterialRequretype.get(orgMaterial));
                // Takes the first tree entry of the new order, so the order must exist and have at
                // least one entry before its fields are copied onto the row.
                DynamicObject orderEntry = newOrder.getDynamicObjectCollection("treeentryentity").get(0);
                CreateStockUtils.setStockEntryFieldByOrderEntry(newEntry, orderEntry,
                        getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey());
            }
        } else {
            // A 类型固定为返修
            newEntry.set("rework", "1");

            // A 辅助生产物料
            mftMaterialDyn = splitAndRestruct.getDynamicObject("pbmftmaterial");
            // The material itself; the wastage formula below is looked up by it, with or without
            // pbmftmaterial.
            pacostmaterial = splitAndRestruct.getDynamicObject("pbmaterial");
            if (Objects.nonNull(mftMaterialDyn)) {
                unit = mftMaterialDyn.getDynamicObject("mftunit");
                newEntry.set("materialunitid", unit);
                newEntry.set("materialid", mftMaterialDyn);
                // 2.原物料本身
                newEntry.set("materielmasterid", pacostmaterial);
                String orgMaterial = org.getLong("id") + "" + pacostmaterial.getLong("id");
                if (orgMaterialRequretype.containsKey(orgMaterial)) {
                    Long requretype = orgMaterialRequretype.get(orgMaterial);
                    newEntry.set("entryrequiretype", orgMaterialRequretype.get(orgMaterial));
                    //如果需求类型开启了跟踪号，项目，WBS，则赋值
                    Map<String, Boolean> traceWay = RequireTypeUtil.getTraceWay(requretype);
                    if (Boolean.TRUE.equals(traceWay.get("entrytracknumber"))){
                        newEntry.set("entrytracknumber", splitAndRestruct.get("patracknumber"));
                    }
                    if (Boolean.TRUE.equals(traceWay.get("entrybdproject"))){
                        newEntry.set("entrybdproject", splitAndRestruct.get("pabdproject"));
                    }
                    if (Boolean.TRUE.equals(traceWay.get("entrywbs"))){
                        newEntry.set("entrywbs", splitAndRestruct.get("pawbs"));
                    }
                }
            }
        }
        // 辅助属性
        newEntry.set("childauxpropertyid", splitAndRestruct.get("paauxproperty"));
        // 用量类型、使用比例
        newEntry.set("qtytype", "A");
        // These fixed values go with the "A" qty type and the ratio, numerator and denominator
        // given to calculateStandQty below. The stored wastage formula is always "B", while the
        // demand calculation may use the master-plan formula.
        newEntry.set("useratio", BigDecimal.valueOf(100L));
        //计量分母和计量分子都默认为1
        newEntry.set("qtydenominator", BigDecimal.ONE);
        newEntry.set("qtynumerator", BigDecimal.ONE);
        newEntry.set("wastagerateformula", "B");
        //是否允许负数，默认为0，否
        newEntry.set("iscannegative", "0");
        // 批号
        newEntry.set("batchno", batchNo);
        // 是否跳层领料，0否，1是
        newEntry.set("isjumplevel", "0");
        // 来源类型
        newEntry.set("sourcetype", "B");
        //生产费用中心、生产工作中心
        newEntry.set("ecostcenter", splitAndRestruct.get("paecostcenter"));
        newEntry.set("oprworkcenter", splitAndRestruct.get("paworkcenter"));

        // Picks the same supply org field the first pass collected, so the accounting-org map has
        // a matching key.
        Long supplyorgunitid = 0L;
        if ("A".equalsIgnoreCase(splitAndRestructType)) {
            newEntry.set("warehouseid", splitAndRestruct.get("pbwarehouse"));
            newEntry.set("location", splitAndRestruct.get("pblocation"));
            // 库存组织
            newEntry.set("supplyorgid", splitAndRestruct.get("pbsupplyorg"));
            supplyorgunitid = splitAndRestruct.getLong("pbsupplyorg.id");
        }else {
            newEntry.set("warehouseid", splitAndRestruct.get("pacostwarehouse"));
            newEntry.set("location", splitAndRestruct.get("pacostlocation"));
            // 库存组织
            newEntry.set("supplyorgid", splitAndRestruct.get("pacostorg"));
            supplyorgunitid = splitAndRestruct.getLong("pacostorg.id");
        }
        logger.info("库存组织：" + supplyorgunitid);
        // The supplier is the accounting org loaded as a bos_org record. It is left unset when the
        // supply org had no mapping.
        newEntry.set("supplymode", "bos_org");
        if (invOrgToAcctOrg.containsKey(supplyorgunitid)) {
            setSupplierid(newEntry, invOrgToAcctOrg.get(supplyorgunitid));
        }
        newEntry.set("srcsegresentry", "1");
        // 标准数量
        BigDecimal orderQty = stockBill.getBigDecimal("baseqty");
        // The use ratio passed is 100 / 100 at scale 4 with half-up rounding, that is
        // 1.0000. Together with qtytype "A" and numerator and denominator of 1, this matches the
        // fields set above.
        BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(unit, "A", BigDecimal.valueOf(100L).divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP), orderQty, BigDecimal.ONE, BigDecimal.ONE);
        newEntry.set("standqty", standQty);
        // 事务类型是否考虑损耗
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        // The bill must carry a transaction type; its isconsiderloss flag decides whether a
        // wastage formula applies.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
        String wastagerateformula = "B";
        if (isconsiderloss) {
            // For non-"A" records pacostmaterial is non-null here, because the method already
            // returned otherwise. For "A" it is pbmaterial and is used directly.
            String orgGlideMaterial = stockBill.getLong("org.id") + "-" + pacostmaterial.getLong("id");
            if (orgMaterialAndFormula.containsKey(orgGlideMaterial)) {
                wastagerateformula = orgMaterialAndFormula.get(orgGlideMaterial);
            }
        }
        // When loss is not considered, or no formula is found, the formula stays "B".
        BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty, BigDecimal.ZERO, BigDecimal.ZERO, wastagerateformula);
        newEntry.set("demandqty", demandqty);
        // 已出库数量，默认为0
        newEntry.set("actissueqty", BigDecimal.ZERO);
        // 未发料数量
        newEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(newEntry));
        // 可发数量
        newEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(newEntry));
        // 发料方式
        newEntry.set("issuemode", "A");
        //给发料控制相关字段赋值
        if (mftMaterialDyn != null) {
            // Issue control fields are copied only when an assigned or "A" auxiliary material
            // exists.
            logger.info("给发料控制相关字段赋值。");
            newEntry.set("isbulkmaterial", mftMaterialDyn.get("isbulkmaterial"));
            newEntry.set("isbackflush", "A");
            newEntry.set("considerminbatch", mftMaterialDyn.get("considerminbatch"));
            //超领限制类型，默认为是。
            String overissuecontrl = "B";
            // Over-issue control is "B" unless the material has quota control off, in which case
            // it is "A".
            if (!mftMaterialDyn.getBoolean("isquotacontrol")) {
                overissuecontrl = "A";
            }
            newEntry.set("overissuecontrl", overissuecontrl);
        }
        // 超领数量、缺料数量取领料单基本数量
        newEntry.set("extraratioqty", orderQty);
        newEntry.set("lackraitioqty", orderQty);
        // Writes the same cost center already set above.
        newEntry.set("ecostcenter", splitAndRestruct.get("paecostcenter"));
        // Operation fields come from papresplitoprno when present, except for type "D" records,
        // which never carry an operation.
        if (splitAndRestruct.get("papresplitoprno") != null && !"D".equalsIgnoreCase(splitAndRestructType)) {
            // D 类型不带工序
            newEntry.set("manftechentryid", splitAndRestruct.getDynamicObject("papresplitoprno"));
            //通用参考字段赋值
            newEntry.set("processseq", splitAndRestruct.getDynamicObject("papresplitoprno").getString("oprparent"));
            newEntry.set("oprno", splitAndRestruct.getDynamicObject("papresplitoprno").getString("oprno"));

        }
        // 需求日期
        newEntry.set("demanddate", new Date());

    }

    /**
     * Loads the org as a bos_org record through the cache and sets it as the row's supplier.
     */
    private void setSupplierid(DynamicObject newEntry, Long orgId) {
        newEntry.set("supplierid", BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org"));
    }


}
