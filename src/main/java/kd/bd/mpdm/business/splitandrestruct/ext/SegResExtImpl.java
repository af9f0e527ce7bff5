/*
 * Reverses the status of manufacturing order bills and process bills through a chain of
 * operations, and collects the bills whose reversal failed. beforeRollBackBill chooses the path by
 * entity number. Process bills go through beforeTechRollBackBill, which takes operation lines
 * through release, start, unrelease, unconfirm, unplan and cancel, then untransmits their order
 * entries. Order bills go through beforeOrderRollBackBill, which runs unbeginwork and untransmit
 * on composite-production entries. Every call shares one OperateOption, and its "operateOption"
 * variable is rewritten with the target ids just before each call; errors reach the caller through
 * rollbackResult and failIds.
 */
package kd.bd.mpdm.business.splitandrestruct.ext;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.common.botp.IBotpLinkBillDealExt;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Implements two extension interfaces; the two ISegResExt hooks only log, and all status work sits
 * in beforeRollBackBill and its helpers.
 */
public class SegResExtImpl implements ISegResExt, IBotpLinkBillDealExt {

    private static final Log logger = LogFactory.getLog(SegResExtImpl.class);

    @Override
    public void setSegResBillExt(DynamicObject dataEntity, DynamicObject endsegmentRow, DynamicObject segresBill){

        // Only writes a marker line at info level; the three bill arguments are left untouched.
        if(logger.isInfoEnabled()){
            logger.info("-------kd.bd.mpdm.business.splitandrestruct.ext.SegResExtImpl.setSegResBillExt-------");
        }
    }

    @Override
    public ISplitAndRestructExtService getISplitAndRestructService(AbstractSplitAndRestructService currentService){

        if(logger.isInfoEnabled()){
            logger.info("-------kd.bd.mpdm.business.splitandrestruct.ext.ISplitAndRestructExtService-------");
        }
        // Hands back no extension service object.
        return null;
    }

    /**
     * Returns the fields the rollback rows must carry, as one comma-joined string inside a
     * single-element set; an unlisted entity gets an empty set. The order fields match what
     * beforeOrderRollBackBill reads and the process fields match beforeTechRollBackBill, which
     * also reads each row's id.
     */
    public Set<String> getSelectFields(String entityNumber) {
        Set<String> selectFields = new HashSet<>(16);
        switch (entityNumber) {
            case "om_mftorder":
            case "pom_mftorder":
                selectFields.add("billno,treeentryentity.id,treeentryentity.producttype,treeentryentity.planstatus,treeentryentity.taskstatus");
                break;
            case "om_mfttechnics":
            case "sfc_manftech":
                selectFields.add("mftentryseq.id,mftentryseq.planstatus,mftentryseq.taskstatus,oprentryentity.id,oprentryentity.oprstatus");
                break;

        }
        return selectFields;
    }

    // 检查生产工单工序或生产工序 的状态，若已下达，需改为未下达， 若已计划指派，需改为未计划指派
    public void beforeRollBackBill(String entityNumber, DynamicObjectCollection rows, OperateOption operateOption, StringBuilder rollbackResult, List<Object> failIds) {
        if (logger.isInfoEnabled()){
            logger.info("-------kd.bd.mpdm.business.splitandrestruct.ext.SegResExtImpl.beforeRollBackBill-------");
        }
        // Any entity number other than these four falls through with no operation. Each process
        // entity is paired with the order entity whose treeentryentity ids its mftentryseq.id
        // values point to.
        switch (entityNumber){
            case "sfc_manftech":
                beforeTechRollBackBill(entityNumber, rows, operateOption, rollbackResult, failIds,"pom_mftorder");
                break;
            case "om_mfttechnics":
                beforeTechRollBackBill(entityNumber, rows, operateOption, rollbackResult, failIds,"om_mftorder");
                break;
            case "pom_mftorder":
            case "om_mftorder":
                beforeOrderRollBackBill(entityNumber, rows, operateOption, rollbackResult, failIds);
                break;
        }


    }

    /**
     * Each row is one operation line of a process bill, flattened with its order-sequence fields,
     * and id is the bill id. The bill id lists can therefore repeat one id per line, while the
     * entry id lists hold one id per line.
     */
    void beforeTechRollBackBill(String entityNumber, DynamicObjectCollection techBills, OperateOption operateOption, StringBuilder rollbackResult, List<Object> failIds,String orderName) {
        if (logger.isInfoEnabled()){
            logger.info(JSON.toJSONString(techBills));
        }


        // 工序状态为 A/B/c 且工单已计划指派或已下达的工序
        List<Long> oprTechEntryIds  = techBills.stream().filter(k -> ("A".equals(k.getString("oprentryentity.oprstatus")) || "B".equals(k.getString("oprentryentity.oprstatus")) || "c"
                .equals(k.getString("oprentryentity.oprstatus"))) && ("C".equals(k.getString("mftentryseq.planstatus")) || "C".equals(k.getString("mftentryseq.taskstatus")))).map(k -> k.getLong("oprentryentity.id")).collect(Collectors.toList());
        // Same filter as the entry id list above but mapped to the bill id, so both lists cover
        // the same lines; only bill ids go to executeOperate, and the entry ids travel as JSON in
        // the option.
        List<Long> oprTechIds  = techBills.stream().filter(k -> ("A".equals(k.getString("oprentryentity.oprstatus")) || "B".equals(k.getString("oprentryentity.oprstatus")) || "c"
                .equals(k.getString("oprentryentity.oprstatus"))) && ("C".equals(k.getString("mftentryseq.planstatus")) || "C".equals(k.getString("mftentryseq.taskstatus")))).map(k -> k.getLong("id")).collect(Collectors.toList());
        // Lines not yet released whose order sequence is already planned or released are first
        // sent through release and then start; these two results are only logged, so a failure
        // here never reaches failIds.
        if (!oprTechEntryIds.isEmpty()) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(oprTechEntryIds));
            OperationResult releaseRes = OperationServiceHelper.executeOperate("donothing_release", entityNumber, oprTechIds.toArray(), operateOption);
            if (logger.isInfoEnabled()){
                logger.info("releaseRes={}", JSON.toJSONString(releaseRes));
            }
            OperationResult startRes = OperationServiceHelper.executeOperate("donothing_start", entityNumber, oprTechIds.toArray(), operateOption);
            if (logger.isInfoEnabled()){
                logger.info("startRes={}", JSON.toJSONString(startRes));
            }
        }

        // 先处理工序未下达，再处理未确认和未计划
        Map<String, List<DynamicObject>> statusDataGroup  = techBills.stream().filter(k -> "D".equals(k.getString("oprentryentity.oprstatus")) || "E".equals(k.getString("oprentryentity.oprstatus"))).collect(Collectors.groupingBy(k -> k.getString("oprentryentity.oprstatus")));
        // Runs when there are D or E lines or lines from the first step. If E lines exist, both
        // lists are replaced by them, so first-step lines get unrelease only when no E line is
        // present.
        if (MapUtils.isNotEmpty(statusDataGroup) || !oprTechEntryIds.isEmpty()){
            // Map.get gives null for a status with no lines, and CollectionUtils.isNotEmpty treats
            // that as empty.
            List<DynamicObject> beginworkList = statusDataGroup.get("E");
            // 已下达
            if (CollectionUtils.isNotEmpty(beginworkList)){
                oprTechIds = beginworkList.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
                oprTechEntryIds = beginworkList.stream().map(k -> k.getLong("oprentryentity.id")).collect(Collectors.toList());
            }
            if (!oprTechEntryIds.isEmpty()){
                operateOption.setVariableValue("operateOption", JSON.toJSONString(oprTechEntryIds));
                // 未下达
                OperationResult unreleaseRes = OperationServiceHelper.executeOperate("donothing_unrelease",entityNumber,oprTechIds.toArray(),operateOption);
                if (logger.isInfoEnabled()) {
                    logger.info("unreleaseRes={}",JSON.toJSONString(unreleaseRes));
                }
            }
            // 待开工
            List<DynamicObject> releaseList  = statusDataGroup.get("D");
            // D lines are appended after unrelease has run, so they go through unconfirm and
            // unplan but not unrelease.
            if (CollectionUtils.isNotEmpty(releaseList)){
                oprTechIds.addAll( releaseList.stream().map(k -> k.getLong("id")).collect(Collectors.toList()));
                oprTechEntryIds.addAll( releaseList.stream().map(k -> k.getLong("oprentryentity.id")).collect(Collectors.toList()));
            }

            // 整单未确认、工序未计划
            if (!oprTechIds.isEmpty()){
                // Reset because the option still holds the entry list sent to unrelease, without
                // the D lines.
                operateOption.setVariableValue("operateOption", JSON.toJSONString(oprTechEntryIds));
                // 未确认
                OperationResult unconfirmRes = OperationServiceHelper.executeOperate("donothing_unconfirm",entityNumber,oprTechIds.toArray(),operateOption);
                if (logger.isInfoEnabled()) {
                    logger.info("unconfirmRes={}",JSON.toJSONString(unconfirmRes));
                }
                // 未计划指派
                OperationResult unPlanRes = OperationServiceHelper.executeOperate("donothing_unplan",entityNumber,oprTechIds.toArray(),operateOption);
                if (logger.isInfoEnabled()) {
                    logger.info("unPlanRes={}",JSON.toJSONString(unPlanRes));
                }

            }
        }

        // Every A, B or c line joins the cancel lists with no order-status check, so lines from
        // the first step are added again; recordFailure removes the repeats with distinct.
        oprTechEntryIds.addAll(techBills.stream().filter(k -> "A".equals(k.getString("oprentryentity.oprstatus")) || "B".equals(k.getString("oprentryentity.oprstatus")) || "c"
                .equals(k.getString("oprentryentity.oprstatus"))).map(k -> k.getLong("oprentryentity.id")).collect(Collectors.toList()));
        oprTechIds.addAll(techBills.stream().filter(k -> "A".equals(k.getString("oprentryentity.oprstatus")) || "B".equals(k.getString("oprentryentity.oprstatus")) || "c"
                .equals(k.getString("oprentryentity.oprstatus"))).map(k -> k.getLong("id")).collect(Collectors.toList()));
        if (!oprTechEntryIds.isEmpty()){
            operateOption.setVariableValue("operateOption", JSON.toJSONString(oprTechEntryIds));
            OperationResult cancelRes = OperationServiceHelper.executeOperate("donothing_cancel",entityNumber,oprTechIds.toArray(),operateOption);
            if (logger.isInfoEnabled()) {
                logger.info("cancelRes={}", JSON.toJSONString(cancelRes));
            }
            // Of all the process operations, only the cancel result is checked for failure.
            recordFailure(cancelRes, oprTechIds, rollbackResult, failIds);
        }

        // 查询工序对应的订单分录
        Set<Long> orderEntryIdSet =  techBills.stream().map(x-> x.getLong("mftentryseq.id")).collect(Collectors.toSet());
        DynamicObjectCollection orderInfos =  QueryServiceHelper.query(orderName,"id,billno, treeentryentity.id,treeentryentity.taskstatus,treeentryentity.planstatus",new QFilter("treeentryentity.id","in",orderEntryIdSet).toArray());
        // Covers every line's order entry, not just the reversed lines. Collectors.toMap throws
        // IllegalStateException on a repeated key, so each treeentryentity.id must come back in
        // only one row.
        Map<Long, String> entryBillNos =  orderInfos.stream().collect(Collectors.toMap(x-> x.getLong("treeentryentity.id"), x-> x.getString("billno")));
        Map<Long, Long> entryBillIds =  orderInfos.stream().collect(Collectors.toMap(x-> x.getLong("treeentryentity.id"), x-> x.getLong("id")));
        // 取消分派到生产订单上的工序  B已下达  C已计划指派
        Set<Long> transmitOrderEntryIds =   orderInfos.stream().filter(x->  "B".equals(x.getString("treeentryentity.taskstatus")) || "C".equals(x.getString("treeentryentity.planstatus"))).map(x-> x.getLong("treeentryentity.id")).collect(Collectors.toSet());
        // Untransmit runs on the order bills only after the process lines are cancelled, and only
        // for entries that are released (task status B) or planned (plan status C).
        if (!transmitOrderEntryIds.isEmpty()){
            List<Object> failOrderIds = new ArrayList<>();
            // Order failures go to a separate list and are mapped back to process lines: if order
            // bill 500 fails and two lines of process bill 900 point to its entries, 900 is added
            // to failIds twice.
            excuteOrderOpr(operateOption, orderName, "untransmit",transmitOrderEntryIds, entryBillNos, entryBillIds, rollbackResult, failOrderIds);
            // 工单未能取消分派的工序不删除
            techBills.stream().filter(x -> failOrderIds.contains(entryBillIds.get(x.getLong("mftentryseq.id")))).forEach(x -> failIds.add(x.getLong("id")));
        }


    }

    /**
     * Only entries with product type C are handled; when none of them is begun or planned the
     * method returns without calling any operation.
     */
    void beforeOrderRollBackBill(String entityNumber, DynamicObjectCollection orderBills, OperateOption operateOption, StringBuilder rollbackResult, List<Object> failIds) {
        if (logger.isInfoEnabled()){
            logger.info(JSON.toJSONString(orderBills));
        }

            // 产品类型= 复合生产且作业状态为已开工的 下游工单泳道图取消开工
            Map<Long, DynamicObject> beginworkMap  = orderBills.stream().filter(k -> "C".equals(k.getString("treeentryentity.producttype")) && "B".equals(k.getString("treeentryentity.taskstatus"))).collect(Collectors.toMap(x-> x.getLong("treeentryentity.id"), x-> x));
            // 产品类型= 复合生产且计划状态为已计划分派的 下游工单泳道图取消分派
            Map<Long, DynamicObject> transmitMap  = orderBills.stream().filter(k -> "C".equals(k.getString("treeentryentity.producttype")) && "C".equals(k.getString("treeentryentity.planstatus"))).collect(Collectors.toMap(x-> x.getLong("treeentryentity.id"), x-> x));
            // After putAll the transmit map holds both sets, so begun entries are untransmitted as
            // well; the check below therefore turns on transmitMap alone. Both toMap calls throw
            // on a repeated entry id.
            transmitMap.putAll(beginworkMap);
            if (MapUtils.isEmpty(beginworkMap) && MapUtils.isEmpty(transmitMap) ){
                return;
            }
            // Bill number and bill id come from the merged map, so both calls below can resolve
            // every entry they pass.
            Map<Long, String> entryBillNos =  new HashMap<>(16);
            Map<Long, Long> entryBillIds = new HashMap<>(16);
            transmitMap.forEach((orderEntryId,orderEntryObj)->{
                entryBillNos.put(orderEntryId,orderEntryObj.getString("billno"));
                entryBillIds.put(orderEntryId,orderEntryObj.getLong("id"));
            });
            // Unbeginwork runs before untransmit, and both add failed bill ids to the same
            // failIds, so a bill failing both appears twice.
            if (MapUtils.isNotEmpty(beginworkMap)){
            // 取消开工
                excuteOrderOpr(operateOption, entityNumber, "unbeginwork", beginworkMap.keySet(), entryBillNos, entryBillIds, rollbackResult, failIds);
            }
            if (MapUtils.isNotEmpty(transmitMap)){
               excuteOrderOpr(operateOption, entityNumber, "untransmit", transmitMap.keySet(), entryBillNos, entryBillIds, rollbackResult, failIds);
            }

    }

    /**
     * Runs one operation on the order bills that own the given entries. The entries themselves are
     * passed through the option string. Bills the operation failed on go to failIds, its errors
     * to rollbackResult.
     */
    private static void excuteOrderOpr(OperateOption operateOption, String orderName, String oprName,Collection<Long> orderEntryIds, Map<Long,String> entryBillNos ,Map<Long, Long> entryBillIds, StringBuilder rollbackResult, List<Object> failIds) {
        // The option string holds one billno,entryId pair per entry, each ended by @@@: entries 11
        // and 12 of bill MO1 give MO1,11@@@MO1,12@@@.
        StringBuilder sb = new StringBuilder();
        // A set, so a bill that owns several entries is sent to the operation once.
        Set<Long> orderIds = new HashSet<>(16);
        for (Long orderEntryId: orderEntryIds  ) {
            sb.append(entryBillNos.get(orderEntryId)).append(',').append(orderEntryId).append("@@@");
            orderIds.add(entryBillIds.get(orderEntryId));
        }
        operateOption.setVariableValue("operateOption", sb.toString());
        OperationResult oprResult = OperationServiceHelper.executeOperate(oprName, orderName, orderIds.toArray(), operateOption);
        if (logger.isInfoEnabled()) {
            logger.info("oprName={},oprResult={}", oprName, JSON.toJSONString(oprResult));
        }
        // Failure is judged against the deduplicated bill ids, not the entry ids.
        recordFailure(oprResult, orderIds, rollbackResult, failIds);
    }

    /**
     * 操作失败时记录失败信息，操作失败的单据不再删除
     */
    private static void recordFailure(OperationResult oprResult, Collection<Long> billIds, StringBuilder rollbackResult, List<Object> failIds) {
        // A successful result adds nothing. Otherwise each distinct id missing from the success pk
        // ids counts as failed: ids 1, 2, 2 with success list [1] add 2 once.
        if (!oprResult.isSuccess()) {
            rollbackResult.append(OperateUtil.getErrMsg(oprResult));
            billIds.stream().distinct().filter(id -> !oprResult.getSuccessPkIds().contains(id)).forEach(failIds::add);
        }
    }
}
