/*
 * Runs a batch of bills of one entity through save, then submit, then audit, and each stage acts
 * only on the primary keys that the stage before it reported as successful. When a stage returns
 * fewer successes than it was given, addErrorInfo traces each failed bill back to its source order
 * entry through the target-bill map. It records that entry in the response's result and message
 * maps and drops it from bizData's order entry id set. An exception from any stage is rethrown as
 * KDBizException prefixed with the entity name, and the remaining stages do not run.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 处理执行操作时的错误信息
 */
public class OpErrorUtils {
    private static final Log logger = LogFactory.getLog(OpErrorUtils.class);

    public static void invokeBillOp(List<DynamicObject> needDealDyns,
                                     SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                     Map<Long, Long> targetBillIdAndSrcOrderEntryId, String entityName,
                                     SplitAndRestructBizData bizData) {
        // Holds the number of keys entering the current stage; it is compared with that stage's
        // success count to decide whether failures must be recorded.
        int needDealBillSize = needDealDyns.size();
        logger.info("需要执行保存操作的" + entityName + "的数量是：" + needDealBillSize);
        OperationResult result = null;
        List<Object> successPkIds = new ArrayList<>();
        // Keeps the keys sent into the current stage so the error handler can find failed bills
        // that carry no per-row error.
        List<Object> idList = new ArrayList<>(16);
        for (DynamicObject needDealDyn : needDealDyns) {
            idList.add(needDealDyn.getPkValue());
        }
        try {
            // Save takes the data objects themselves, while submit and audit take only primary
            // keys.
            result = SaveServiceHelper.saveOperate(entityName,
                    needDealDyns.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
        } catch (Exception e) {
            // The message carries the full stack trace text, and nothing is written to the
            // response for this stage before the throw.
            String errMsg = entityName + ":" + ExceptionUtils.getExceptionStackTraceMessage(e);
            throw new KDBizException(errMsg);
        }
        successPkIds = result.getSuccessPkIds();
        // 填充错误信息
        if (needDealBillSize != successPkIds.size()) {
            addErrorInfo(result, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId, entityName, bizData,
                    idList);
        }
        needDealBillSize = successPkIds.size();
        logger.info("保存成功的" + entityName + "的数量是：" + needDealBillSize);

        // Submit's input is the saved keys: with 5 bills in and 4 saved, submit gets those 4 keys
        // and idList becomes the same 4.
        idList = successPkIds;
        // If nothing saved, submit is skipped and successPkIds stays empty, so the audit guard
        // below skips audit too.
        if (needDealBillSize > 0) {
            try {
                result = OperationServiceHelper.executeOperate("submit", entityName,
                        successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
            } catch (Exception e) {
                String errMsg = entityName + ":" + ExceptionUtils.getExceptionStackTraceMessage(e);
                throw new KDBizException(errMsg);
            }
            successPkIds = result.getSuccessPkIds();
            // 填充错误信息
            if (needDealBillSize != successPkIds.size()) {
                addErrorInfo(result, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId, entityName, bizData,
                        idList);
            }
        }
        needDealBillSize = successPkIds.size();
        logger.info("提交成功的" + entityName + "的数量是：" + needDealBillSize);
        idList = successPkIds;
        if (needDealBillSize > 0) {
            try {
                result = OperationServiceHelper.executeOperate("audit", entityName,
                        successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
            } catch (Exception e) {
                String errMsg = entityName + ":" + ExceptionUtils.getExceptionStackTraceMessage(e);
                throw new KDBizException(errMsg);
            }
            successPkIds = result.getSuccessPkIds();
            logger.info("审核成功的" + entityName + "的数量是：" + successPkIds.size());
            // 填充错误信息
            if (needDealBillSize != successPkIds.size()) {
                addErrorInfo(result, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId, entityName, bizData,
                        idList);
            }
        }
    }

    /**
     * 填充错误信息
     *
     * @param result
     */
    public static void addErrorInfo(OperationResult result,
                                    SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                    Map<Long, Long> targetBillIdAndSrcOrderEntryId, String entityName,
                                    SplitAndRestructBizData bizData) {
        // Passing an empty id list means the interaction-context fallback in the private overload
        // marks nothing, so only per-row errors reach the response.
        addErrorInfo(result, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId, entityName, bizData, new ArrayList<Long>(1));
    }

    /**
     * Maps each failed bill back to its source order entry through targetBillIdAndSrcOrderEntryId.
     * It marks that entry false in the response, appends the bill's message to it, and removes it from
     * bizData's order entry id set. Each error's pk value must parse as a Long.
     */
    private static void addErrorInfo(OperationResult result,
                                    SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                    Map<Long, Long> targetBillIdAndSrcOrderEntryId, String entityName,
                                    SplitAndRestructBizData bizData,List idList) {
        StringBuilder errMsg = new StringBuilder();
        // Swaps the internal entity name for its localized display name so messages show the
        // readable name.
        entityName = EntityMetadataCache.getDataEntityType(entityName).getDisplayName()
                .getLocaleValue();
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        errMsg.append(entityName).append(":");
        logger.info("执行操作的" + entityName + "失败原因是：" + result.getMessage());
        errMsg.append(result.getMessage());
        Set<Long> orderEntryIds=bizData.getOrderEntryIds();
        for (IOperateInfo error : errors) {
            Long srcOrderEntryId = targetBillIdAndSrcOrderEntryId.get(Long.parseLong(error.getPkValue().toString()
            ));
            orderEntryIds.remove(srcOrderEntryId);
            splitAndRestructServiceResponse.getEntryResultMap().put(srcOrderEntryId, false);
            // computeIfAbsent lets one source entry collect messages from several bills or several
            // stages in a single list.
            List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap()
                    .computeIfAbsent(srcOrderEntryId, k->new ArrayList<>());
            msgs.add(error.getMessage());
            errMsg.append(error.getMessage());
            logger.info("失败原因详情：" + msgs);
        }

        // A failure can come back with no per-row errors but with an interaction context; then
        // every key from idList missing from the success list is marked false and given the
        // context's simple message.
        if (errors.isEmpty()){
            InteractionContext interactionContext = result.getInteractionContext();
            if(null!=interactionContext){
                List<Object> successPkIds = result.getSuccessPkIds();
                for (Object id : idList) {
                    Long srcid = targetBillIdAndSrcOrderEntryId.get(Long.parseLong(id.toString()));
                    if (!successPkIds.contains(id)) {
                        String message = repalceNull(interactionContext.getSimpleMessage());
                        splitAndRestructServiceResponse.getEntryResultMap().put(srcid, false);
                        splitAndRestructServiceResponse.getEntryMessageMap()
                                .computeIfAbsent(srcid, x->new ArrayList<>()).add(message);
                    }
                }
            }
        }
    }

    /**
     * Turns a null message into an empty string before it is added to the message list.
     */
    private static String repalceNull(String str){
        return null == str ? "" : str;
    }
}
