/*
 * Turns split and restructure records into by-product rows on production orders, then creates
 * completion inbound bills from those rows. forward groups the request's records by order entry.
 * It appends a by-product entry (producttype "B") under each matching main-product entry
 * (producttype "C") that passes the joint-product and lot checks, saves the orders and pushes
 * inbound bills from the new entries. It then writes the lot number and process-route link onto
 * the bill entries and runs the bill operation. backward later removes the appended entries using
 * newOrderEntryIds, which forward fills, so both must run on the same instance with forward first.
 */
package kd.bd.mpdm.business.splitandrestruct.service.manuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.util.BillPushUtils;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.MaterialUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One step of the split and restructure chain; entity keys and the push rule id come from the
 * shared context returned by getSplitAndRestructContext.
 */
public class SplitAndRestructManuinbillService extends AbstractSplitAndRestructService {

    private final static Log logger = LogFactory.getLog(SplitAndRestructManuinbillService.class);

    /**
     * Ids of order entries created by this instance in genMftOrderEntry. backward deletes only
     * rows whose id is in this set, so rows that existed before the run stay untouched. The set is
     * never cleared, so it keeps growing over repeated calls on one instance.
     */
    private Set<Long> newOrderEntryIds = new HashSet<>();

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        logger.info("开始执行完工入库单逻辑单元");
        // Results are keyed by the source main-product order entry id, not by the new by-product
        // entry id.
        SplitAndRestructServiceResponse splitAndRestructServiceResponse = new SplitAndRestructServiceResponse();
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        String srcOrderEntityKey = config.getSrcOrderEntityKey();
        String manuInBillEntityKey = config.getManuInBillEntityKey();
        String manuInBillPushRuleId = config.getManuInBillPushRuleId();

        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        // When no entry needs handling, the method returns an empty response without loading or
        // saving any order.
        Set<Long> needDealOrderEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(orderEntryIds);
        logger.info("需要处理的工单分录的数量：" + needDealOrderEntryIds.size());
        if (!needDealOrderEntryIds.isEmpty()) {
            // These three maps are keyed by the id of each newly created order entry and are read
            // back by setLotNum after the push.
            Map<Long,String> entryIdAndLotnum = new HashMap<>();
            Map<Long,Long> entryIdAndSplitoprno = new HashMap<>();
            Map<Long,Long> entryIdAndEcostcenterid = new HashMap<>();
            List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
            // Only records whose order entry is in needDealOrderEntryIds are kept, grouped per
            // entry.
            Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs = getOrderEntryIdAndSplitAndRestructs(splitAndRestructList, needDealOrderEntryIds);

            List<DynamicObject> mftOrderDyns = new ArrayList<>();
            // Production info per org and material, keyed as "orgId-materialId" (for example
            // "10-25"), as looked up in genMftOrderEntry.
            Map<String, DynamicObject> orgMaterialAndDyn = MaterialUtils.getOrgMaterialAndDyn(orderEntryIdAndSplitAndRestructs);

            // Collects, per production org, the material ids whose demand type must be looked up
            // through RequireTypeService.
            Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);
            //生产组织与物料的Map
            orderEntryIdAndSplitAndRestructs.values().forEach(splitAndRestructs ->
               splitAndRestructs.forEach(splitAndRestruct -> {
                   DynamicObject pacostmaterial;
                   // For type "A" the material comes from pbmaterial; for any other type,
                   // including null, it comes from pacostmaterial.
                   if (!"A".equalsIgnoreCase(request.getSplitAndRestructType())) {
                       pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                   } else {
                       pacostmaterial = splitAndRestruct.getDynamicObject("pbmaterial");
                   }
                    DynamicObject org = splitAndRestruct.getDynamicObject("org");
                    long orgId = org.getLong("id");
                    // Adds the material to the org's existing set, or starts a new set when the
                    // org is seen for the first time.
                    if (orgmaterials.containsKey(orgId)) {
                        Set<Long> materials = orgmaterials.get(orgId);
                        materials.add(pacostmaterial.getLong("id"));
                    } else {
                        Set<Long> materialIds = new HashSet<>(16);
                        materialIds.add(pacostmaterial.getLong("id"));
                        orgmaterials.put(orgId, materialIds);
                    }
                })
            );
            String billType = getSplitAndRestructContext().getSplitAndRestructConfig().getNewOrderEntityKey();
            // The returned map is keyed by a string built from org and material, and
            // genMftOrderEntry reads it with its orgMaterial key.
            Map<String, Long> orgMaterialRequretype = (Map<String, Long>) DispatchServiceHelper.invokeBizService(
                    "bd", "sbd", "RequireTypeService", "getRequireType", new Object[]{orgmaterials, billType});
            // Order id mapped to the set of source main-product entry ids that received a
            // by-product row; the push step uses it.
            Map<Long, Set<Long>> newBillIdAndOrderEntryId = new HashMap<>();
            // New by-product entry id mapped to the main-product entry it was created under; this
            // links bills back to the response keys.
            Map<Long, Long> needPushOrderEntryIdAndSrcEntryId = new HashMap<>();

            //物料ID与物料是否启用批号Map
            Map<Long, Boolean> materialidAndEnableLot = getMaterialidAndEnableLot(splitAndRestructList);
            //生成工单分录
            Map<Long,Long> entryId2Id = new HashMap<>();
            // Fills every map passed to it and appends changed orders to mftOrderDyns; per-record
            // failures go straight into the response.
            genMftOrderEntry(orderEntryIdAndSplitAndRestructs, mftOrderDyns, entryIdAndLotnum,
                    entryIdAndSplitoprno, orgMaterialAndDyn, newBillIdAndOrderEntryId, needPushOrderEntryIdAndSrcEntryId, splitAndRestructServiceResponse, materialidAndEnableLot,entryIdAndEcostcenterid,entryId2Id,
                    srcOrderEntityKey, orgMaterialRequretype);

            logger.info("工单追加分录成功的数量：" + mftOrderDyns.size());
            Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>();
            // Saving, pushing and rollback preparation all happen only when at least one order
            // received a new entry. Failures recorded by genMftOrderEntry alone are therefore not
            // queued for backward.
            if (!mftOrderDyns.isEmpty()) {
                try {
                    // Orders are saved first so that the new entries exist before inbound bills
                    // are pushed from them.
                    SaveServiceHelper.save(mftOrderDyns.toArray(new DynamicObject[0]));

                    List<DynamicObject> mftManuinBillDyns = new ArrayList<>();

                    //完工入库单下推
                    BillPushUtils.pushBill(config.getSrcOrderEntityKey(), manuInBillEntityKey, manuInBillPushRuleId, "treeentryentity", entryId2Id, mftManuinBillDyns, newBillIdAndOrderEntryId, splitAndRestructServiceResponse, bizData);
                    //反写完工入库单的批号和工艺路线
                    setLotNum(mftManuinBillDyns,entryIdAndLotnum,entryIdAndSplitoprno,entryIdAndEcostcenterid);
                    // Built after the push because bill ids are known only then; it links each
                    // bill to the source entry used as the result key.
                    targetBillIdAndSrcOrderEntryId = getTargetBillIdAndSrcOrderEntryId(mftManuinBillDyns, needPushOrderEntryIdAndSrcEntryId);
                    //执行完工入库单的单据操作
                    OpErrorUtils.invokeBillOp(mftManuinBillDyns, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId, manuInBillEntityKey, bizData);
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    for (Long needDealOrderEntryId : needDealOrderEntryIds) {
                        splitAndRestructServiceResponse.getEntryResultMap().put(needDealOrderEntryId, false);
                        List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(needDealOrderEntryId, k -> new ArrayList<>());
                        msgs.add(errMsg);
                    }
                }
                // Every order entry that has a result in the response, whatever its value, is
                // queued for backward.
                Set<Long> needRollBackOrderEntryIds = new HashSet<>(splitAndRestructServiceResponse.getEntryResultMap().keySet());
                bizData.getBackwardOrderEntryIds().addAll(needRollBackOrderEntryIds);
                Set<Long> needDealManuInBillIds = new HashSet<>(needRollBackOrderEntryIds.size());
                // If the exception came before targetBillIdAndSrcOrderEntryId was built, the map
                // is empty and no bill is selected here.
                for(Map.Entry<Long, Long> entry : targetBillIdAndSrcOrderEntryId.entrySet()){
                    if (needRollBackOrderEntryIds.contains(entry.getValue())) {
                        needDealManuInBillIds.add(entry.getKey());
                    }
                }
                logger.info("需要回退的完工入库单的id：" + needDealManuInBillIds);
                //下游校验、删除后续单据
                BotpLinkBillDealHelper.deleteAllDownLink(true, true, manuInBillEntityKey, needDealManuInBillIds.toArray(new Long[needDealManuInBillIds.size()]), null, null);
                logger.info("完工入库单生成失败需要回退的生产工单分录：" + needRollBackOrderEntryIds);
            }
        }
        return splitAndRestructServiceResponse;
    }

    /**
     * 获取物料ID与物料是否启用批号Map
     * @param splitAndRestructList 成本结转单
     */
    private Map<Long, Boolean> getMaterialidAndEnableLot(List<DynamicObject> splitAndRestructList){
        // Reads enablelot from inventory info by material master id. Materials missing from the
        // result are treated as lot-disabled in genMftOrderEntry. The ids always come from
        // pacostmaterial, whatever the request type.
        Map<Long, Boolean> materialidAndEnableLot = new HashMap<>(splitAndRestructList.size());
        Set<Long> materialids = new HashSet<>(splitAndRestructList.size());
        for(DynamicObject splitAndRestruct : splitAndRestructList){
            materialids.add(splitAndRestruct.getLong("pacostmaterial.id"));
        }
        String algoKey = "query_bd_materialinventoryinfo";
        // The DataSet is closed by try-with-resources once all rows are read into the map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "bd_materialinventoryinfo",
                "masterid,enablelot",
                new QFilter("masterid","in",materialids).toArray(),
                null)){

            for(Row row : dataSet){
                materialidAndEnableLot.put(row.getLong("masterid"),row.getBoolean("enablelot"));
            }
        }

        return materialidAndEnableLot;
    }

    /**
     * 反写完工入库单的批号和工艺路线
     * @param mftManuinBillDyns 完工入库单
     * @param entryIdAndLotnum 批号Map
     * @param entryIdAndSplitoprno 工艺路线Map
     * @param entryIdAndEcostcenterid 成本中心Map
     */
    private void setLotNum(List<DynamicObject> mftManuinBillDyns,Map<Long,String> entryIdAndLotnum,Map<Long,Long> entryIdAndSplitoprno,Map<Long,Long> entryIdAndEcostcenterid){
        // Marks each pushed bill with splitorrestruct "1". manuentryid on a bill entry is the new
        // order entry id that keys the maps. The lot number is written only when the entry's
        // material enables lots. The route link is always written and becomes null when the map
        // has no value for that id.
        for (DynamicObject mftManuinBillDyn : mftManuinBillDyns) {
            mftManuinBillDyn.set("splitorrestruct", "1");
            DynamicObjectCollection billentrys = mftManuinBillDyn.getDynamicObjectCollection("billentry");
            for(DynamicObject billentry : billentrys){
                Long manuentryid = billentry.getLong("manuentryid");
                //如果启用批号则反写批号
                if(billentry.getBoolean("materialmasterid.enablelot")){
                    billentry.set("lotnumber",entryIdAndLotnum.get(manuentryid));
                }
                billentry.set("manftechentryid_id",entryIdAndSplitoprno.get(manuentryid));
                billentry.set("manftechtype","im_mdc_manftech_f7");
            }
        }
    }

    /**
     * Maps each bill id to its source main-product entry through manuentryid. If a bill has
     * several entries, the mapping from its last entry is kept, and the value is null when
     * manuentryid is not among the new entries.
     */
    private Map<Long, Long> getTargetBillIdAndSrcOrderEntryId(List<DynamicObject> mftManuinBillDyns, Map<Long, Long> needPushOrderEntryIdAndSrcEntryId) {
        Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>();
        for (DynamicObject mftManuinBillDyn : mftManuinBillDyns) {
            DynamicObjectCollection billentry = mftManuinBillDyn.getDynamicObjectCollection("billentry");
            for(DynamicObject entry : billentry){
                targetBillIdAndSrcOrderEntryId.put(mftManuinBillDyn.getLong("id"), needPushOrderEntryIdAndSrcEntryId.get(entry.getLong("manuentryid")));
            }
        }
        return targetBillIdAndSrcOrderEntryId;
    }

    /**
     * Loads the orders that hold the given entries. For each order it scans the producttype "C"
     * entries and, per matching record, either records a failure or appends a fully filled "B"
     * entry. An order is added to mftOrderDyns only when at least one entry was appended to it.
     */
    private void genMftOrderEntry(Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs,
                                  List<DynamicObject> mftOrderDyns, Map<Long,String> entryIdAndLotnum, Map<Long,Long> entryIdAndSplitoprno,
                                  Map<String, DynamicObject> orgMaterialAndDyn, Map<Long, Set<Long>> newBillIdAndOrderEntryId,
                                  Map<Long, Long> needPushOrderEntryIdAndSrcEntryId, SplitAndRestructServiceResponse splitAndRestructServiceResponse, Map<Long, Boolean> materialidAndEnableLot, Map<Long,Long> entryIdAndEcostcenterid, Map<Long,Long> entryId2Id, String srcOrderEntityKey, Map<String, Long> orgMaterialRequretype) {

        Set<Long> orderEntryIds = orderEntryIdAndSplitAndRestructs.keySet();
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(srcOrderEntityKey, new QFilter("treeentryentity.id", "in", orderEntryIds).toArray());
        // With a null result nothing is generated, and forward then skips saving and pushing.
        if(map != null) {
            List<DynamicObject> needDealMftOrders = new ArrayList<>(map.values());
            for (DynamicObject needDealMftOrder : needDealMftOrders) {
                boolean hasAdd = false;
                DynamicObjectCollection treeentryentity = needDealMftOrder.getDynamicObjectCollection("treeentryentity");
                List<DynamicObject> mainProductEntrys = new ArrayList<>();
                //只对主产品层面的进行成本结转
                for(DynamicObject orderEntry : treeentryentity){
                    if ("C".equalsIgnoreCase(orderEntry.getString("producttype"))) {
                        mainProductEntrys.add(orderEntry);
                    }
                }
                // Starts numbering from the current row count, so appended rows continue after the
                // existing ones.
                int seq = treeentryentity.size();
                for (DynamicObject mainProductEntry : mainProductEntrys) {
                    Long entryId = Long.parseLong(mainProductEntry.getPkValue().toString());
                    List<DynamicObject> splitAndRestructs = orderEntryIdAndSplitAndRestructs.get(entryId);
                    if (splitAndRestructs != null) {
                        for(DynamicObject splitAndRestruct : splitAndRestructs) {
                            DynamicObject pacostmaterial = splitAndRestruct.getDynamicObject("pacostmaterial");
                            // Records without pacostmaterial are skipped with no result or message
                            // for the entry.
                            if (pacostmaterial == null) {
                                continue;
                            }
                            // Built without a separator for the demand-type lookup, while the
                            // production-info key below uses "-": org 10 with material 25 gives
                            // "1025" and "10-25".
                            String orgMaterial = needDealMftOrder.getLong("org.id") + "" + pacostmaterial.getLong("id");
                            DynamicObject mftMaterialDyn = orgMaterialAndDyn.get(needDealMftOrder.getLong("org.id") + "-" + pacostmaterial.getLong("id"));
                            //如果没有的话这条记录不全无法记录
                            if (mftMaterialDyn == null) {
                                // This method only ever writes false. One bad record marks the
                                // whole main-product entry failed, but the remaining records are
                                // still processed and can still add rows.
                                splitAndRestructServiceResponse.getEntryResultMap().put(entryId, false);
                                List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(entryId, k -> new ArrayList<>());
                                msgs.add(ResManager.loadKDString("成本结转物料对应的物料生产信息为空。", "SplitAndRestructManuinbillService_2", "bd-mpdm-business"));
                                logger.info("成本结转物料对应的物料生产信息为空。");
                                continue;
                            }
                            boolean enableLot = false;
                            Long pacostmaterialId = splitAndRestruct.getLong("pacostmaterial.id");
                            // A material missing from the lot map keeps enableLot false, so its
                            // record fails the check below.
                            if(materialidAndEnableLot.containsKey(pacostmaterialId)){
                                enableLot = materialidAndEnableLot.get(pacostmaterialId);
                            }

                            //需要可联副产品且启用批号才能进行成本结转
                            boolean isNeedAdd = mftMaterialDyn.getBoolean("isjointproduct") && enableLot;
                            if (!isNeedAdd) {
                                splitAndRestructServiceResponse.getEntryResultMap().put(entryId, false);

                                List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(entryId, k -> new ArrayList<>());
                                msgs.add(ResManager.loadKDString("物料需开启可联副产品和启用批号才能进行成本结转。", "SplitAndRestructManuinbillService_1", "bd-mpdm-business"));

                                continue;
                            }
                            DynamicObject newEntry = treeentryentity.addNew();
                            logger.info("创建副产品工单分录行。");
                            // seq is raised before it is set, so new entries follow on: with 5
                            // existing rows, the first added entry gets seq 6 and the second gets 7.
                            seq++;
                            // The id is generated up front so the new row can key the maps and
                            // newOrderEntryIds before the order is saved.
                            Long orderEntryId = DB.genLongId(treeentryentity.getDynamicObjectType().getAlias());
                            newEntry.set("id", orderEntryId);
                            newOrderEntryIds.add(orderEntryId);

                            //生产工单分录ID与生产工单ID
                            entryId2Id.put(orderEntryId, needDealMftOrder.getLong("id"));
                            needPushOrderEntryIdAndSrcEntryId.put(orderEntryId, entryId);
                            entryIdAndLotnum.put(orderEntryId,splitAndRestruct.getString("pacostbatchno"));
                            entryIdAndEcostcenterid.put(orderEntryId,splitAndRestruct.getLong("paecostcenter.id"));
                            entryIdAndSplitoprno.put(orderEntryId,splitAndRestruct.getLong("papresplitoprno.id"));
                            // Stores the main-product entry id, not the new row's id, under the
                            // order id.
                            newBillIdAndOrderEntryId.computeIfAbsent(needDealMftOrder.getLong("id"), f -> new HashSet<>()).add(entryId);
                            // pid makes the new row a child of the main-product entry; backward
                            // matches this pid against the rollback set.
                            newEntry.set("pid", entryId);
                            newEntry.set("seq", seq);
                            newEntry.set("producttype", "B");

                            //明细信息
                            //物料Id找不到生产信息时不设置物料
                            DynamicObject material = orgMaterialAndDyn.get(needDealMftOrder.getLong("org.id") + "-" + splitAndRestruct.getLong("pacostmaterial.id"));
                            // When production info is missing, material, master and production
                            // unit stay unset on the new row.
                            if (material != null) {
                                newEntry.set("material", material);
                                newEntry.set("materielmasterid", pacostmaterial);
                                newEntry.set("unit", material.getDynamicObject("mftunit"));
                            }

                            //基本单位
                            newEntry.set("baseunit", splitAndRestruct.getDynamicObject("pacostmaterial.baseunit"));
                            //基本数量
                            BigDecimal baseQty = splitAndRestruct.getBigDecimal("pbrestructurbaseqty");
                            newEntry.set("baseqty", baseQty);
                            //数量
                            BigDecimal qty = MaterialUtils.calculateQtyByBaseQty(baseQty, pacostmaterial.getLong("id"), newEntry.getDynamicObject("unit").getLong("id"),
                                    newEntry.getDynamicObject("baseunit").getLong("id"), newEntry.getDynamicObject("unit").getInt("precision"));
                            newEntry.set("qty", qty);
                            // The suspend limits and inward limits below all reuse the converted
                            // quantity, so the row closes exactly at the planned amount.
                            newEntry.set("repmaxqty", qty);
                            newEntry.set("repminqty", qty);
                            //执行存货
                            newEntry.set("viminstore", "1");

                            //仓库信息
                            //成本分配仓库
                            newEntry.set("warehouse", splitAndRestruct.get("pacostwarehouse"));
                            //成本分配货位
                            newEntry.set("location", splitAndRestruct.get("pacostlocation"));
                            //批号
                            newEntry.set("batchno", splitAndRestruct.get("pacostbatchno"));
                            //入库组织
                            newEntry.set("inwardept", splitAndRestruct.get("pacostorg"));

                            //产品入库表面信息
                            //入库单中已入库数量
                            newEntry.set("stockqty", BigDecimal.ZERO);
                            //入库单中合格入库数量
                            newEntry.set("quainwaqty", BigDecimal.ZERO);
                            //入库单中不合格入库数量
                            newEntry.set("unquainwaqty", BigDecimal.ZERO);
                            //入库单中返修入库数量
                            newEntry.set("repinwaqty", BigDecimal.ZERO);
                            //入库单中报废入库数量
                            newEntry.set("scrinwaqty", BigDecimal.ZERO);
                            //待检数量
                            newEntry.set("waitcheckqty", BigDecimal.ZERO);

                            //状态
                            //业务状态
                            newEntry.set("bizstatus", "A");
                            //计划状态
                            newEntry.set("planstatus", mainProductEntry.get("planstatus"));
                            //任务状态
                            newEntry.set("taskstatus", mainProductEntry.get("taskstatus"));

                            //交货信息
                            //交货组织
                            newEntry.set("qualityorg", mainProductEntry.get("qualityorg"));

                            //计划
                            //计划数量
                            newEntry.set("planqty", newEntry.get("qty"));
                            //计划基本数量
                            newEntry.set("planbaseqty", newEntry.get("baseqty"));
                            //工单关闭原则-挂起数量上限
                            newEntry.set("repmaxqty", newEntry.get("qty"));
                            //工单关闭原则-挂起数量下限
                            newEntry.set("repminqty", newEntry.get("qty"));
                            //入库数量上限
                            newEntry.set("inwarmax", newEntry.get("qty"));
                            //入库数量下限
                            newEntry.set("inwarmin", newEntry.get("qty"));
                            // One Date instance is used so that all five plan and transfer times
                            // are identical.
                            Date date = new Date();
                            //传递时间
                            newEntry.set("transmittime", date);
                            //展BOM时间
                            newEntry.set("expendbomtime", date);
                            //计划准备时间
                            newEntry.set("planpreparetime", date);
                            //计划开始时间
                            newEntry.set("planbegintime", date);
                            //计划结束时间
                            newEntry.set("planendtime", date);


                            //主产品带过来
                            //需求开始日期
                            newEntry.set("beginbookdate", mainProductEntry.get("beginbookdate"));

                            // The demand type is set only when the service returned one for this
                            // org and material.
                            if (orgMaterialRequretype.containsKey(orgMaterial)) {
                                //需求类型
                                newEntry.set("requiretype", orgMaterialRequretype.get(orgMaterial));
                            }

                            //项目
                            newEntry.set("bdproject", mainProductEntry.get("bdproject"));
                            //项目WBS
                            newEntry.set("wbs", mainProductEntry.get("wbs"));
                            //跟踪号
                            newEntry.set("tracknumber", mainProductEntry.get("tracknumber"));
                            //利润中心
                            newEntry.set("profitcenter", mainProductEntry.get("profitcenter"));
                            // Set only after a row is fully filled, so orders where every record
                            // failed are not saved.
                            hasAdd = true;
                        }
                    }
                }
                if (hasAdd) {
                    mftOrderDyns.add(needDealMftOrder);
                }
            }
        }
    }

    private Map<Long, List<DynamicObject>> getOrderEntryIdAndSplitAndRestructs(List<DynamicObject> splitAndRestructList, Set<Long> needDealOrderEntryIds) {
        // Groups records by pborderentryid.id and keeps their input order. For example, records on
        // entries 7, 7 and 9 with only 7 to handle give {7: [first, second]}.
        Map<Long, List<DynamicObject>> orderEntryIdAndSplitAndRestructs = new HashMap<>(splitAndRestructList.size());
        for(DynamicObject splitAndRestruct : splitAndRestructList){
            if (needDealOrderEntryIds.contains(splitAndRestruct.getLong("pborderentryid.id"))) {
                List<DynamicObject> splitAndRestructs = orderEntryIdAndSplitAndRestructs.computeIfAbsent(splitAndRestruct.getLong("pborderentryid.id"),
                        k -> new ArrayList<>());
                splitAndRestructs.add(splitAndRestruct);
            }
        }
        return orderEntryIdAndSplitAndRestructs;
    }

    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // Filled by forward from the response results of the same run.
        Set<Long> backwardOrderEntryIds = bizData.getBackwardOrderEntryIds();
        logger.info("需要回退的工单分录id：" + backwardOrderEntryIds);
        if(!backwardOrderEntryIds.isEmpty()) {
            List<DynamicObject> needSaveDyns = new ArrayList<>(backwardOrderEntryIds.size());
            // Loads each order that holds at least one entry marked for rollback.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(getSplitAndRestructContext().getSplitAndRestructConfig().getSrcOrderEntityKey(), new QFilter("treeentryentity.id", "in", backwardOrderEntryIds).toArray());
            if(map != null) {
                for (DynamicObject needRollBackMftOrder : map.values()) {
                    boolean isNeedRollback = false;
                    DynamicObjectCollection collection = needRollBackMftOrder.getDynamicObjectCollection("treeentryentity");
                    Iterator<DynamicObject> iterator = collection.iterator();
                    //删除对应的子分录
                    while (iterator.hasNext()) {
                        DynamicObject entry = iterator.next();
                        //只删除本次追加的分录
                        boolean viminstore = entry.getBoolean("viminstore");
                        Long pid = entry.getLong("pid");
                        // A row is removed only if it is in-stock-flagged, hangs under a
                        // rolled-back entry and was created by this instance.
                        if (viminstore && backwardOrderEntryIds.contains(pid) && newOrderEntryIds.contains(Long.parseLong(entry.getPkValue().toString()))) {
                            // Removing through the iterator avoids modifying the collection while
                            // the loop walks it.
                            iterator.remove();
                            isNeedRollback = true;
                        }
                    }

                    if(isNeedRollback){
                        needSaveDyns.add(needRollBackMftOrder);
                    }
                }
            }
            if(!needSaveDyns.isEmpty()) {
                logger.info("回退成功的工单数量："+needSaveDyns.size());
                // Only orders that actually lost a row are saved.
                SaveServiceHelper.save(needSaveDyns.toArray(new DynamicObject[0]));
            }
        }

        return null;
    }
}
