/*
 * Builds BOTP push requests from source bill ids or bill-entry ids, runs them through
 * ConvertServiceHelper.push, and loads the generated target bills with the target entity's
 * metadata. The two public pushBill overloads report failures by writing into the shared
 * SplitAndRestructServiceResponse (result false plus messages per order entry) and by removing the
 * failing order entries from the set returned by bizData.getOrderEntryIds(), rather than by
 * throwing. pushBillByEntryId and pushBillById instead go through the private pushBill, which
 * throws KDBizException when the push as a whole is not successful.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据下推工具类
 */
public class BillPushUtils {

    private static final Log logger = LogFactory.getLog(BillPushUtils.class);

    /**
     * 下推单据并处理各自的结果
     * @param sourceEntityNumber      源单
     * @param targetEntityNumber      目标单
     * @param ruleId                  下推规则
     * @param entryEntityKey          要下推的单据的分录标识
     * @param entryId2Id              要下推的单据的分录和单据的关系
     * @param targetDyns              存储下推后返回的目标单据
     * @param newBillIdAndOrderEntryId 源单单据id和订单分录id的关系
     */
    public static void pushBill(String sourceEntityNumber, String targetEntityNumber, String ruleId, String entryEntityKey,
                                Map<Long,Long> entryId2Id, List<DynamicObject> targetDyns, SplitAndRestructServiceResponse
                                    splitAndRestructServiceResponse, Map<Long, Long> newBillIdAndOrderEntryId, SplitAndRestructBizData bizData){
        logger.info("开始下推生成" + targetEntityNumber);
        logger.info("需要下推的" +targetEntityNumber+"的数量：" + entryId2Id.size());
        PushArgs pushArgs = new PushArgs();
        // The later setHasRight(false) call overrides this value, so this overload pushes without
        // checking push rights.
        pushArgs.setHasRight(true);
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(false);// 不校验下推权限
        pushArgs.setRuleId(ruleId);
        // Asks for a conversion report so that the result carries one SourceBillReport per source
        // bill, which the loop below inspects.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        // With no entry key, the map's keys are used as whole-bill ids; otherwise each entry
        // selects one row, with the value as bill id and the key as entry primary key, e.g.
        // {101→5} selects entry 101 of bill 5.
        if(StringUtils.isEmpty(entryEntityKey)) {
            for (Long id : entryId2Id.keySet()) {
                ListSelectedRow srcBill = new ListSelectedRow(id);
                needPushRows.add(srcBill);
            }
        }else{
            for(Map.Entry<Long, Long> entry : entryId2Id.entrySet()){
                ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
                srcBill.setEntryEntityKey(entryEntityKey);
                srcBill.setEntryPrimaryKeyValue(entry.getKey());
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // Failing order entries are removed from the set returned here, so later steps that read
        // bizData's order entry ids see only the entries whose push did not fail.
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            String billReportMsg = billReport.toString();
            List<String> failMessages = billReport.getFailMessages();
            // A report counts as having an exception when its text lacks the localized "no
            // exception" marker; fail messages are checked separately.
            boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());
            // 下推没有异常　则跳过本次循环
            if (!hasException && failMessages.isEmpty()) {
                continue;
            }
            //得到订单分录id
            Long srcOrderEntryId = newBillIdAndOrderEntryId.get(Long.parseLong(billReport.getBillId().toString()));
            //订单分录返回结果的map
            orderEntryIds.remove(srcOrderEntryId);
            // The failing source bill is traced back to a single order entry through
            // newBillIdAndOrderEntryId, and that entry is marked as failed.
            splitAndRestructServiceResponse.getEntryResultMap().put(srcOrderEntryId, false);
            StringBuilder errMsg = new StringBuilder();
            // computeIfAbsent lets messages from several reports, or from earlier steps,
            // accumulate in one list per order entry.
            List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(srcOrderEntryId,
                    k -> new ArrayList<>());
            // The whole report text is kept only when the exception marker test fired; plain fail
            // messages are appended after it.
            if (hasException) {
                msgs.add(billReportMsg);
                errMsg.append(billReportMsg);
            }
            //下推失败提示信息
            if (!failMessages.isEmpty()) {
                msgs.addAll(failMessages);
            }
            for (String failMessage : failMessages) {
                errMsg.append(failMessage);
            }
        }
        // Targets are loaded after all reports are scanned, so the logged count covers only bills
        // the push actually generated.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        targetDyns.addAll(pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType));
        logger.info("下推成功的" + targetEntityNumber + "的数量：" + targetDyns.size());
    }

    /**
     * 下推完工入库单并处理各自的结果
     * @param sourceEntityNumber
     * @param targetEntityNumber
     * @param ruleId
     * @param entryEntityKey
     * @param entryId2Id
     * @param targetDyns
     * @param newBillIdAndOrderEntryId 源单单据id和订单分录id集合的映射
     * @param splitAndRestructServiceResponse
     * @param bizData 当前批次的业务数据
     */
    public static void pushBill(String sourceEntityNumber, String targetEntityNumber, String ruleId, String entryEntityKey, Map<Long,Long>
            entryId2Id, List<DynamicObject> targetDyns, Map<Long, Set<Long>> newBillIdAndOrderEntryId, SplitAndRestructServiceResponse
                                    splitAndRestructServiceResponse, SplitAndRestructBizData bizData){
        // Same request building as the other overload, but each source bill maps to a set of order
        // entry ids, and the target bills are loaded before the reports are scanned.
        logger.info("开始下推生成完工入库单");
        logger.info("需要下推的完工入库单的数量：" + entryId2Id.size());
        PushArgs pushArgs = new PushArgs();
        pushArgs.setHasRight(true);
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(false);// 不校验下推权限
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        if(StringUtils.isEmpty(entryEntityKey)) {
            for (Long id : entryId2Id.keySet()) {
                ListSelectedRow srcBill = new ListSelectedRow(id);
                needPushRows.add(srcBill);
            }
        }else{
            for(Map.Entry<Long, Long> entry : entryId2Id.entrySet()){
                ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
                srcBill.setEntryEntityKey(entryEntityKey);
                srcBill.setEntryPrimaryKeyValue(entry.getKey());
                needPushRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        targetDyns.addAll(pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType));
        logger.info("开始成功的完工入库单的数量：" + targetDyns.size());
        //下推生成的完工入库单的错误信息：
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            String billReportMsg = billReport.toString();
            List<String> failMessages = billReport.getFailMessages();
            boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());
            // 下推没有异常　则跳过本次循环
            if (!hasException && failMessages.isEmpty()) {
                continue;
            }
            //根据源单单据id取订单分录id
            Set<Long> srcOrderEntryIds = newBillIdAndOrderEntryId.get(Long.parseLong(billReport.getBillId().toString()));
            StringBuilder errMsg = new StringBuilder();
            // Every order entry linked to a failing source bill is marked false and gets the same
            // messages; e.g. bill 5 mapped to {11, 12} marks both 11 and 12.
            for (Long srcOrderEntryId : srcOrderEntryIds) {
                //生产订单单据分录id
                orderEntryIds.remove(srcOrderEntryId);
                //订单分录返回结果的map
                splitAndRestructServiceResponse.getEntryResultMap().put(srcOrderEntryId, false);
                List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(srcOrderEntryId, k -> new ArrayList<>());
                if (hasException) {
                    msgs.add(billReportMsg);
                }
                //下推失败提示信息
                if (!failMessages.isEmpty()) {
                    msgs.addAll(failMessages);
                }
                for (String failMessage : failMessages) {
                    errMsg.append(failMessage);
                }
            }
        }
    }

    /**
     * Loads the localized marker text from the bd-mpdm-business resources; both public pushBill
     * overloads treat its absence from a report's text as an exception.
     */
    private static String getNotHaveExceptionStr(){
        return ResManager.loadKDString("无异常", "BillPushUtils_1", "bd-mpdm-business");
    }

    /**
     * 按照单据分录主键ID下推
     *
     * @param needPushIdMap
     * @param botpRuleId
     * @param sourceEntityNumber
     * @param targetEntityNumber
     * @param entryEntityKey
     */
    public static List<DynamicObject> pushBillByEntryId(Map<Long, Long> needPushIdMap, String botpRuleId,
            String sourceEntityNumber, String targetEntityNumber, String entryEntityKey, boolean isSave) {
        // Each map entry becomes one entry-level row: the key is the entry primary key and the
        // value is the owning bill id.
        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushIdMap.size());
        for (Map.Entry<Long, Long> entry : needPushIdMap.entrySet()) {
            ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
            srcBill.setEntryEntityKey(entryEntityKey);
            srcBill.setEntryPrimaryKeyValue(entry.getKey());
            needPushRows.add(srcBill);
        }
        return pushBill(needPushRows, botpRuleId, sourceEntityNumber, targetEntityNumber, isSave);
    }

    /**
     * Each id becomes a whole-bill row with no entry key.
     */
    public static List<DynamicObject> pushBillById(List<Object> needPushIds, String botpRuleId,
            String sourceEntityNumber, String targetEntityNumber, boolean isSave) {
        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushIds.size());
        for (Object needPushId : needPushIds) {
            ListSelectedRow srcBill = new ListSelectedRow(needPushId);
            needPushRows.add(srcBill);
        }
        return pushBill(needPushRows, botpRuleId, sourceEntityNumber, targetEntityNumber, isSave);
    }

    /**
     * Shared by pushBillByEntryId and pushBillById: it checks push rights, saves the targets only
     * when isSave is true, and turns any failed push into a KDBizException instead of per-entry
     * results.
     */
    private static List<DynamicObject> pushBill(List<ListSelectedRow> needPushRows, String botpRuleId,
            String sourceEntityNumber, String targetEntityNumber, boolean isSave) {
        // Empty input returns an empty mutable list without calling the conversion service.
        if (needPushRows.isEmpty()) {
            return new ArrayList<>(1);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(true);
        pushArgs.setAutoSave(isSave);
        pushArgs.setRuleId(botpRuleId);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // 处理下推结果
        if (!pushResult.isSuccess()) {
            logger.error("下推失败");
            // Joins the overall message with each failed bill's message, so the exception text
            // lists every source bill that did not convert.
            StringBuilder errMessage = new StringBuilder();
            errMessage.append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }
            }
            logger.error(errMessage.toString());
            throw new KDBizException(errMessage.toString());
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    }
}
