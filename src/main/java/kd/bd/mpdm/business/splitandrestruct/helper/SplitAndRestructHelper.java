/*
 * Runs the split-and-restructure engine over segment requirement records. The batch entry groups
 * the records by restructuring type and calls runTask once per group. runTask builds a context,
 * bizData and args, then runs each configured service forward in order and backward in reverse. It
 * then deletes downstream records of failed entries and updates source bills and statuses in a new
 * transaction. All services of one run share the same SplitAndRestructBizData, whose set of live
 * order entry ids shrinks as entries fail. Remaining-quantity records under product type A are run
 * as type Z only for order entries whose ordinary run succeeded; the others get their downstream
 * links deleted.
 */
package kd.bd.mpdm.business.splitandrestruct.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.SplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.ext.ISegResExt;
import kd.bd.mpdm.business.splitandrestruct.ext.ISplitAndRestructExtService;
import kd.bd.mpdm.business.splitandrestruct.ext.SegResExtImpl;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 分割改制 engin入口方法
 *
 */
public class SplitAndRestructHelper {

    private static final Log logger = LogFactory.getLog(SplitAndRestructHelper.class);

    /**
     * 批量分割改制分段需求
     *
     * @param productType   生产类别.
     * @param segResList          待处理的分段需求信息。
     * @param splitAndRestructEntity 待处理的分段需求对象标识。
     * @return 分割改制处理的批处理结果。
     */
    public Map<String, SplitAndRestructResponse> batchSplitAndRestruct(String productType, List<DynamicObject> segResList,
                                                                       String splitAndRestructEntity) {
        // Product type A maps to pom_mftorder, B to om_mftorder and anything else to an empty key,
        // which is passed unchanged into every runTask call of this batch.
        String srcOrderEntityKey = getSrcOrderEntityKey(productType);
        Map<String, List<DynamicObject>> sAndRGroup = new HashMap<>(16);
        Map<String, List<DynamicObject>> remainingGroup = new HashMap<>(16);
        // 存放分割改制类型与分段需求的映射关系, 把剩余传递的数据移除
        for (DynamicObject segResObj : segResList) {
            // Remaining-quantity rows are held back only for product type A; with any other
            // product type they join the ordinary rows of their type. LinkedList keeps the input
            // order within each type.
            boolean remainingQty = segResObj.getBoolean("remainingqtysr");
            if (remainingQty && productType.equals("A")) {
                remainingGroup.computeIfAbsent(segResObj.getString("segmentrestructurtype"), x -> new LinkedList<>())
                        .add(segResObj);
                continue;
            }
            sAndRGroup.computeIfAbsent(segResObj.getString("segmentrestructurtype"), x -> new LinkedList<>())
                    .add(segResObj);
        }

        // orderEntryIdSet gathers every source order entry referenced by ordinary rows, and
        // failedOrderEntryIdSet gathers those that failed in any group. An entry shared by two
        // types therefore counts as successful only if both runs passed it.
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        Set<Long> failedOrderEntryIdSet = new HashSet<>(16);

        Map<String, SplitAndRestructResponse> sAndRResponseGroup = new HashMap<>(16);

        // 按照不同分割改制类型进行数据过滤
        sAndRGroup.forEach((type, dataList) -> {
            // 分段需求id类型
            Object[] pkValueArr = dataList.stream().map(DataEntityBase::getPkValue).toArray();
            // Rows without a pborderentryid are still processed by runTask but add no entry id, so
            // they can never make a held-back remaining-quantity row eligible.
            Set<Long> groupEntryIdSet = dataList.stream().filter(x -> null != x.getDynamicObject("pborderentryid"))
                    .map(x -> x.getDynamicObject("pborderentryid").getLong("id")).collect(Collectors.toSet());
            orderEntryIdSet.addAll(groupEntryIdSet);
            SplitAndRestructResponse response = runTask(srcOrderEntityKey, type, splitAndRestructEntity, pkValueArr);
            // A group that failed as a whole (no configuration, an exception) fails all its entries.
            if (!response.getResult()) {
                failedOrderEntryIdSet.addAll(groupEntryIdSet);
            }
            // 记录是否成功的订单行数据
            response.getEntryResultMap().forEach((entryId, entryResult) -> {
                if (!entryResult) {
                    failedOrderEntryIdSet.add(entryId);
                }
            });
            // One response per restructuring type, keyed by the type string read from the records.
            sAndRResponseGroup.put(type, response);
        });

        // 获取处理成功的订单行数据。
        Set<Long> succesIdSet = orderEntryIdSet.stream().filter(x -> !failedOrderEntryIdSet.contains(x)).collect(Collectors
                .toSet());
        // succesIdSet only holds order entries that appeared in some ordinary group and did not
        // fail. A remaining-quantity row whose order entry had no ordinary row in this batch is
        // never run and falls into the deletion branch below.
        if (MapUtils.isNotEmpty(remainingGroup)) {
            remainingGroup.forEach((type, remainingList) -> {
                // Example: remaining rows on entries 5 and 6 with succesIdSet {5} give one Z run
                // for the row on entry 5, while the row on entry 6 has its downstream links
                // deleted. Rows with no pborderentryid are in neither list.
                Object[] pkValueArr = remainingList.stream().filter(x -> null != x.getDynamicObject("pborderentryid")
                        && succesIdSet.contains(x.getDynamicObject("pborderentryid").getLong("id")))
                        .map(DataEntityBase::getPkValue).toArray();
                // When a type has no eligible rows, the Z run is skipped and any ordinary response
                // for that type stays as it was.
                if (ArrayUtils.getLength(pkValueArr) > 0) {
                    // Type Z makes runTask set ignoreValid on the args, and the configuration is
                    // looked up for the same source order entity key with type Z.
                    SplitAndRestructResponse remainningResponse = runTask(srcOrderEntityKey, "Z",
                            splitAndRestructEntity, pkValueArr);
                    // The Z result is merged into the response of the same type key; a type that
                    // had no ordinary rows gets the Z response itself.
                    SplitAndRestructResponse response = sAndRResponseGroup.get(type);
                    if (null != response) {
                        // An overall failure of the Z run marks the merged response failed, even
                        // when every ordinary entry passed.
                        if (!remainningResponse.getResult()) {
                            response.setResult(false);
                        }
                        remainningResponse.getEntryResultMap().forEach((entryId, entryResult) -> {
                            if (!entryResult) {
                                // The entry is set to false, also when the ordinary run recorded
                                // it as true. The message added is the overall message of the Z run.
                                response.getEntryResultMap().put(entryId, false);
                                response.getEntryMessageMap().computeIfAbsent(entryId, x -> new LinkedList<>())
                                        .add(remainningResponse.getMessage());
                            }
                        });
                        // New-order mappings from the Z run overwrite any same keys from the
                        // ordinary run.
                        response.getSegResNewOrderMap().putAll(remainningResponse.getSegResNewOrderMap());
                    }
                    sAndRResponseGroup.put(type, null != response ? response : remainningResponse);
                }

                // These are the record ids of the held-back rows themselves, not order entry ids,
                // because they are passed to the downstream-link deletion on pom_segresbill.
                Set<Long> needBackIdSet = remainingList.stream().filter(x -> null != x.getDynamicObject("pborderentryid")
                        && !succesIdSet.contains(x.getDynamicObject("pborderentryid").getLong("id")))
                        .map(x -> x.getLong("id")).collect(Collectors.toSet());
                if (!needBackIdSet.isEmpty()) {
                    // Records of type pom_segres_log_order are excluded from the deletion. Here
                    // the operation parameters carry only SegResLogId, without the variables that
                    // rollbackSegmentDownLink adds from getOperateOption.
                    List<String> excludeNumber = new ArrayList<>(8);
                    excludeNumber.add("pom_segres_log_order");
                    Map<String, String> opParam = new HashMap<>();
                    opParam.put("SegResLogId", "");
                    String rollbackResult = BotpLinkBillDealHelper
                            .deleteAllDownLink(true, true, "pom_segresbill", needBackIdSet.toArray(new Long[0]), excludeNumber, opParam);
                    // The deletion result is only logged; the returned map gets no entry or
                    // message for these rows.
                    logger.info("------rollbackResult={}------", rollbackResult);
                }
            });
        }
        // A type whose rows were all held back and none run has no key in the returned map.
        return sAndRResponseGroup;
    }

    /**
     * 分割改制引擎方法
     *
     * @param srcOrderEntityKey      原单据实体标识
     * @param splitAndRestructType   分割改制类型
     * @param splitAndRestructEntity 待操作的分割改制实体标识
     * @param splitAndRestructPkArr  待操作的分割改制ID
     */
    public SplitAndRestructResponse runTask(String srcOrderEntityKey, String splitAndRestructType,
                                            String splitAndRestructEntity, Object[] splitAndRestructPkArr) {

        // 1. 待操作的分段需求对象加载
        DynamicObject[] splitAndRestructArr = BusinessDataServiceHelper.load(splitAndRestructPkArr, MetadataServiceHelper
                .getDataEntityType(splitAndRestructEntity));

        // Wraps the loaded records in a request; the type, entity number and source entity key
        // pass through unchanged to the request-based overload.
        SplitAndRestructRequest request = new SplitAndRestructRequest();
        request.setSplitAndRestructEntityNumber(splitAndRestructEntity);
        request.setSrcOrderEntityKey(srcOrderEntityKey);
        request.setSplitAndRestructType(splitAndRestructType);
        request.setSplitAndRestructList(Arrays.asList(splitAndRestructArr));

        return runTask(request);
    }

    /**
     * 分割改制引擎方法
     *
     * @param request 分割改制请求数据对象
     */
    public SplitAndRestructResponse runTask(SplitAndRestructRequest request) {

        // Context, bizData and args are created fresh per call and handed to every service. State
        // written by one service, such as the set of live order entry ids, is what the next
        // service and the backward pass see.
        if (logger.isInfoEnabled()) {
            logger.info("---------开始执行分割改制-------------");
        }
        /*SplitAndRestructResponse实例化*/
        SplitAndRestructResponse response = new SplitAndRestructResponse();
        /*SplitAndRestructContext实例化*/
        SplitAndRestructContext context = new SplitAndRestructContext();
        // 设置分割改制请求实体
        context.setSplitAndRestructRequest(request);
        /*SplitAndRestructBizData实例化*/
        SplitAndRestructBizData bizData = new SplitAndRestructBizData();
        /*SplitAndRestructContext设置SplitAndRestructBizData*/
        context.setSplitAndRestructBizData(bizData);

        /*SplitAndRestructArgs实例化*/
        SplitAndRestructArgs args = new SplitAndRestructArgs();
        // 分割改制类型为Z时，校验放开
        if ("Z".equals(request.getSplitAndRestructType())) {
            // For type Z, the args passed to every forward and backward call carry ignoreValid set
            // to TRUE; for other types it stays as constructed.
            args.setIgnoreValid(Boolean.TRUE);
        }
        /*SplitAndRestructContext设置SplitAndRestructArgs*/
        context.setSplitAndRestructArgs(args);

        // 加载分割改制配置
        Boolean havConfig = SplitAndRestructService.setSplitAndRestructConfig(request.getSrcOrderEntityKey(),
                request.getSplitAndRestructType(), context);
        // setSplitAndRestructConfig stores the configuration in the context, where it is read back
        // below, so it must run first. Without a configuration the method returns before any
        // service runs: no rollback, no source update and no new-order mapping happen, and the
        // response carries only the failure flag and message.
        if (!havConfig) {
            response.setResult(Boolean.FALSE);
            response.setMessage(ResManager.loadKDString("分割改制的配置信息不存在，请检查配置后重试。",
                    "SplitAndRestructHelper_0", "bd-mpdm-business"));
            return response;
        }
        // Exception messages from every service and phase collect here and become the response
        // error text at the end. A non-empty value also sends every request record back in
        // rollbackSegmentDownLink.
        StringBuilder reponseMsg = new StringBuilder();
        try {
            // 取得配置的分割改制
            SplitAndRestructConfig config = context.getSplitAndRestructConfig();
            // 取得配置的分割改制微服务
            List<Class<? extends AbstractSplitAndRestructService>> serviceClassList = config.getServiceList(request
                    .getSrcOrderEntityKey(), request.getSplitAndRestructType());
            // Services are instantiated in the order of the configured class list, which fixes the
            // forward order and, reversed, the backward order.
            List<AbstractSplitAndRestructService> serviceList = new LinkedList<>();
            serviceClassList.forEach(serviceClass -> serviceList.add(TypesContainer.createInstance(serviceClass)));

            // The extension proxy is created once per run. The extension services for each service
            // are resolved from it by passing that service instance.
            PluginProxy<ISegResExt> segResExtProxy = PluginProxy.create(new SegResExtImpl(), ISegResExt.class,
                    "MPDM_SEGRES_EXT");

            // 正向流程开始，按服务列表顺序执行
            int serviceExcuteIndex = 0;
            // serviceExcuteIndex counts the services that were started, including the one that
            // throws. Example: with three services where the second throws, the index is 2, so the
            // backward loop runs the second and then the first, and the third never runs in either
            // direction.
            for (AbstractSplitAndRestructService service : serviceList) {
                serviceExcuteIndex++;
                try {
                    // 正向流程
                    if (logger.isInfoEnabled()) {
                        logger.info("--------正向服务流程：serviceName:{},orderEntryIds:{}----------", service.getClass().getName(),
                                bizData.getOrderEntryIds());
                    }

                    // For each service the steps are: resolve its extensions, init with the shared
                    // context, forward, chain the extensions over the result, then strip failed
                    // entries. The extensions therefore see the response before failed entries are
                    // removed from bizData.
                    List<ISplitAndRestructExtService> extServices = segResExtProxy.callReplaceIfPresent(segResExt ->
                            segResExt.getISplitAndRestructService(service));
                    //初始化
                    service.init(context);
                    //执行特定服务
                    SplitAndRestructServiceResponse serviceResponse = service.forward(request, bizData, args);

                    if (logger.isInfoEnabled()) {
                        logger.info("--------正向服务流程扩展开始：serviceName:{},orderEntryIds:{}----------", service.getClass().getName(),
                                bizData.getOrderEntryIds());
                    }
                    //执行正向服务扩展
                    serviceResponse = forwardExt(extServices, context, service, serviceResponse);

                    if (logger.isInfoEnabled()) {
                        logger.info("--------正向服务流程扩展结束：serviceName:{},orderEntryIds:{}----------", service.getClass().getName(),
                                bizData.getOrderEntryIds());
                    }

                    // 针对failure的数据进行业务处理
                    serviceResponse = removeErrEntryIds(service, serviceResponse, bizData);
                    // 合并response
                    response.mergeResponse(serviceResponse);
                } catch (Exception e) {
                    if (logger.isInfoEnabled()) {
                        logger.info("--------正向服务流程：serviceName:{}发生异常----------", service.getClass().getName());
                    }
                    // The service's exception is recorded first, then its dealForwardException
                    // result is merged. An exception from that handler is recorded as well and
                    // does not escape. Either way the forward loop stops here.
                    dealException(e, reponseMsg, service.getClass().getSimpleName());
                    try {
                        // 自定义处理异常
                        SplitAndRestructServiceResponse dealForwardExceptionRes = service.dealForwardException(request, bizData, args, e);
                        response.mergeResponse(dealForwardExceptionRes);
                    } catch (Exception exception) {
                        dealException(exception, reponseMsg, service.getClass().getSimpleName());
                    }
                    // 发生异常后不再执行后续的正向服务
                    break;
                }
            }
            if (logger.isInfoEnabled()) {
                logger.info("--------正向服务流程执行结束，serviceExcuteIndex={}----------", serviceExcuteIndex);
            }

            // 反向流程
            for (int i = serviceExcuteIndex - 1; i >= 0; i--) {
                // Every started service gets its backward step even when a later-started one threw
                // during backward, because each exception is only recorded and the loop goes on.
                AbstractSplitAndRestructService service = serviceList.get(i);
                try {
                    if (logger.isInfoEnabled()) {
                        logger.info("--------反向服务流程：service={}----------", service.getClass().getName());
                    }
                    List<ISplitAndRestructExtService> extServices = segResExtProxy.callReplaceIfPresent(segResExt -> segResExt.getISplitAndRestructService(service));
                    // 进行反向流程处理，直接调用子类的backward方法
                    SplitAndRestructServiceResponse backwardRes = service.backward(request, bizData, args);
                    if (logger.isInfoEnabled()) {
                        logger.info("--------反向服务流程扩展开始：serviceName:{}----------", service.getClass().getName());
                    }
                    // Backward extensions receive the service's backward result and may replace it
                    // before it is merged.
                    backwardRes = backwardExt(extServices, context, service, backwardRes);
                    if (logger.isInfoEnabled()) {
                        logger.info("--------反向服务流程扩展结束：serviceName:{}----------", service.getClass().getName());
                    }
                    // 合并response
                    response.mergeResponse(backwardRes);
                } catch (Exception e) {
                    if (logger.isInfoEnabled()) {
                        logger.info("--------反向服务流程：service={}发生异常----------", service.getClass().getName());
                    }
                    dealException(e, reponseMsg, service.getClass().getSimpleName());
                }
            }

            // The downstream rollback runs after both passes, so it sees the merged result of
            // every service and all exception text gathered so far.
            if (logger.isInfoEnabled()) {
                logger.info("--------异常数据回滚前：bizData.getOrderEntryIds()={}----------", bizData.getOrderEntryIds());
                logger.info("--------异常数据回滚前：bizData.getBackwardOrderEntryIds()={}----------", bizData
                        .getBackwardOrderEntryIds());
                logger.info("--------异常数据回滚前：response----------", response);
            }
            // 正反向流程都执行完成后，对异常数据进行回滚处理。
            rollbackSegmentDownLink(response, reponseMsg.toString(), bizData, request, config);

            if (logger.isInfoEnabled()) {
                logger.info("--------异常数据回滚后：bizData.getOrderEntryIds()={}----------", bizData.getOrderEntryIds());
                logger.info("--------异常数据回滚后：bizData.getBackwardOrderEntryIds()={}----------", bizData
                        .getBackwardOrderEntryIds());
            }

            // Source bill and status updates run in a separate new transaction and are committed
            // on success. On failure the transaction is marked for rollback and the exception is
            // rethrown to the outer catch, which records it with an empty service name. The
            // downstream deletion above is not part of this transaction.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 更新原单上的信息。
                    if (logger.isInfoEnabled()) {
                        logger.info("--------开始处理原工单信息和分割改制状态信息，request.getSplitAndRestructType()={}----------",
                                request.getSplitAndRestructType());
                    }
                    // 分割改制类型不为A时更新源单
                    if (!request.getSplitAndRestructType().equals("A")) {
                        // For type A the source bills are left unchanged; only the
                        // split-and-restructure status is updated.
                        SplitAndRestructService.updateSourceBills(config, bizData);
                    }
                    SplitAndRestructService.updateSplitAndRestructStatus(bizData, config);
                    tx.commit();
                } catch (Exception e1) {
                    if (logger.isInfoEnabled()) {
                        logger.info("--------事务异常回滚----------");
                    }
                    tx.markRollback();
                    throw e1;
                }
            }
        } catch (Exception e) {
            // Exceptions from reading the configuration, instantiating services, the rollback or
            // the transaction end up here. They are recorded but not rethrown, and the response
            // result is not changed here, so callers see them only through the error text.
            dealException(e, reponseMsg, "");
        } finally {
            // This runs even after an exception, so new orders created before a failure still
            // appear in the response map.
            extractResponseDataFromBizData(response, bizData);

        }
        // The error text is set only when some exception was recorded; otherwise the response
        // keeps what the merged service responses gave it.
        if (reponseMsg.length() > 0) {
            response.setErrorMessage(reponseMsg.toString());
        }

        return response;
    }

    /**
     * 回滚已生成的下游分段需求数据
     *
     * @param response     分割改制批处理结果。
     * @param exceptionMsg 分割改制执行过程中发生的异常信息。
     * @param bizData      分割改制业务数据。
     * @param request      分割改制请求数据。
     * @param config       分割改制配置信息。
     */
    private void rollbackSegmentDownLink(SplitAndRestructResponse response, String exceptionMsg,
                                         SplitAndRestructBizData bizData, SplitAndRestructRequest request, SplitAndRestructConfig config) {
        // Nothing is deleted unless the configuration's autoBackExceptionBill text parses as true,
        // ignoring case. A null or any other value leaves every downstream record in place.
        String entityName = request.getSplitAndRestructEntityNumber();
        List<Long> segResIds = request.getSplitAndRestructIds();

        // 配置了自动回滚异常单据时才处理
        if (Boolean.parseBoolean(config.getAutoBackExceptionBill())) {

            // 收集需要回滚的分段需求，整体失败或存在异常时包含全部需求。
            Set<Long> needBackSegResIds = new HashSet<>(8);
            // An overall failure or any recorded exception text sends every record of the request
            // back, whatever the per-entry results say.
            if (!response.getResult() || StringUtils.isNotEmpty(exceptionMsg)) {
                needBackSegResIds.addAll(segResIds);
            }
            // segSplitToSourceEntry maps a segment requirement record id to its source order entry
            // id. It is used both to find the records of failed entries and to key the error
            // messages below.
            Map<Long, Long> segSplitToSourceEntry = bizData.getSegSplitToSourceEntry();
            // 分割改制类型为A时，处理结果的键即为分段需求ID
            if ("A".equals(request.getSplitAndRestructType())) {
                // For type A the result map is keyed by record id, so a failed key is added
                // directly.
                response.getEntryResultMap().forEach((segResId, value) -> {
                    if (!value) {
                        needBackSegResIds.add(segResId);
                    }
                });
            } else {
                // Inverts the mapping to list the records of each order entry. Example: {101→5,
                // 102→5, 103→6} gives {5→[101,102], 6→[103]}; with results {5:false, 6:true},
                // records 101 and 102 are sent back. A failed entry with no mapped record adds
                // nothing.
                Map<Long, List<Long>> orderEntryIdToSegSplit = segSplitToSourceEntry.entrySet().stream()
                        .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
                response.getEntryResultMap().forEach((oldOrderEntryId, value) -> {
                    if (!value) {
                        needBackSegResIds.addAll(orderEntryIdToSegSplit.containsKey(oldOrderEntryId) ? orderEntryIdToSegSplit.get(oldOrderEntryId)
                                : new ArrayList<>());
                    }
                });
            }
            // The deletion is called even with an empty id array. The operation parameters combine
            // SegResLogId with the variables of getOperateOption, which overwrite any key of the
            // same name.
            List<String> excludeNumber = new ArrayList<>(8);
            excludeNumber.add("pom_segres_log_order");
            Map<String, String> opParam = new HashMap<>();
            opParam.put("SegResLogId", "");
            opParam.putAll(getOperateOption().getVariables());
            String rollbackResult = BotpLinkBillDealHelper
                    .deleteAllDownLink(true, true, entityName, needBackSegResIds.toArray(new Long[0]), excludeNumber, opParam);
            // Each record sent back puts the deletion result as an error message on its source
            // order entry id, or on its own id when it has no mapping. Records of the same entry
            // all write to that one key.
            if (!needBackSegResIds.isEmpty()) {
                needBackSegResIds.forEach(segResId -> response.setErrorMessage(segSplitToSourceEntry.getOrDefault(segResId, segResId), rollbackResult));
            }
        }
    }

    /**
     * Logs the full stack trace, but for a KDBizException only its message goes into the collected
     * text. Messages are appended with no separator between them.
     */
    private void dealException(Exception e, StringBuilder reponseMsg, String serviceName) {
        String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
        logger.error("分割改制微服务{}执行异常：{}", serviceName, traceMessage);
        if (e instanceof KDBizException) {
            traceMessage = e.getMessage();
        }
        String log = String
                .format(ResManager.loadKDString("分割改制微服务%1$s执行异常：%2$s", "SplitAndRestructHelper_1", "bd-mpdm-business"), serviceName, traceMessage);
        reponseMsg.append(log);

    }

    /**
     * Maps product type codes to source order entity keys. A null product type makes the string
     * switch throw a NullPointerException.
     */
    private String getSrcOrderEntityKey(final String productType) {
        String srcOrderEntityKey = null;
        switch (productType) {
            case "A":
                srcOrderEntityKey = "pom_mftorder";
                break;
            case "B":
                srcOrderEntityKey = "om_mftorder";
                break;
            default:
                srcOrderEntityKey = "";
                break;
        }
        return srcOrderEntityKey;
    }

    /*
     * SplitAndRestructHelper方法上使用的操作选项
     * */
    public static OperateOption getOperateOption() {
        // A new option is built on each call, and rollbackSegmentDownLink copies its variables
        // into the operation parameters of the downstream deletion. All values are strings, with
        // WF and checkSplitOrRestruct set to false and the rest to true.
        OperateOption option = OperateOption.create();
        //视为有权限。
        option.setVariableValue("ishasright", "true");
        //是否跳过数据权限校验
        option.setVariableValue("skipCheckDataPermission", "true");
        //是否跳过特殊的数据权限校验
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        //OperateOption设置变量忽略警告
        option.setVariableValue("ignorewarn", "true");
        //忽略校验
        option.setVariableValue("ignoreValidation", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("isIgnoreTaskValidate", "true");
        option.setVariableValue("checkSplitOrRestruct", "false");
        option.setVariableValue("queryOrderFromDataBase", "true");
        option.setVariableValue("isIgnoreVirualBillValidate", "true");
        return option;

    }

    //分割改制数据包装处理
    private void extractResponseDataFromBizData(SplitAndRestructResponse response, SplitAndRestructBizData bizData) {
        // putAll overwrites, with the bizData mapping, any keys the merged service responses
        // already placed.
        response.getSegResNewOrderMap().putAll(bizData.getSegSplitToNewOrder());
    }

    //处理出错的orderEntryId，及对应的处理结果
    private SplitAndRestructServiceResponse removeErrEntryIds(AbstractSplitAndRestructService service,
                                                              SplitAndRestructServiceResponse serviceResponse, SplitAndRestructBizData bizData) {
        // 服务返回null时构建一个空的serviceResponse
        if (null == serviceResponse) {
            // A null service response counts as every entry succeeding, because missing results
            // default to TRUE below.
            serviceResponse = new SplitAndRestructServiceResponse();
            if (logger.isInfoEnabled()) {
                logger.info("--------removeErrEntryIds：serviceName:{},serviceResponse为空，构建一个response----------", service.getClass().getName());
            }
        }
        // 所有的需要处理的数据默认的处理结果:TRUE
        Map<Long, Boolean> entryResultMap = serviceResponse.getEntryResultMap();
        Map<Long, List<String>> entryMessageMap = serviceResponse.getEntryMessageMap();
        // Iterates over a copy because failed ids are removed from bizData inside the loop, so
        // later services and the backward pass no longer see them. Every live entry gets a message
        // list in the response through computeIfAbsent, even a successful one.
        new ArrayList<>(bizData.getOrderEntryIds()).forEach(orderEntryId -> {
            Boolean entryResult = entryResultMap.getOrDefault(orderEntryId, Boolean.TRUE);
            List<String> errMSg = entryMessageMap.computeIfAbsent(orderEntryId, x -> new LinkedList<>());
            // 处理错误情况，需要remove掉
            if (!entryResult) {
                // A default message naming the service class is added only when the service left
                // no message for the failed entry, so a service's own messages are kept as they
                // are.
                if (CollectionUtils.isEmpty(errMSg)) {
                    // 设置一个默认的错误信息，提示是哪个服务处理失败了。
                    entryResultMap.put(orderEntryId, Boolean.FALSE);
                    errMSg.add(String.format(ResManager.loadKDString("分割改制服务%s处理失败。", "SplitAndRestructHelper_2",
                            "bd-mpdm-business"), service.getClass().getName()));
                }
                // 从待处理数据中移除出错的订单行
                bizData.removeErrOrderEntryIds(orderEntryId);
            }
        });
        return serviceResponse;
    }

    //分割改制正向处理扩展
    public SplitAndRestructServiceResponse forwardExt(List<ISplitAndRestructExtService> extServices, SplitAndRestructContext context,
                                                      AbstractSplitAndRestructService currentService, SplitAndRestructServiceResponse serviceResponse) {
        // Extensions run in list order, each receiving the previous one's response, so the last
        // non-null extension decides the result. A null or empty list returns the input unchanged,
        // and null elements are skipped.
        if (CollectionUtils.isNotEmpty(extServices)) {
            for (ISplitAndRestructExtService extService : extServices) {
                if (null != extService) {
                    serviceResponse = extService.forward(context, currentService, serviceResponse);
                }
            }
        }
        return serviceResponse;
    }

    //分割改制反向处理扩展
    public SplitAndRestructServiceResponse backwardExt(List<ISplitAndRestructExtService> extServices, SplitAndRestructContext context,
                                                       AbstractSplitAndRestructService currentService, SplitAndRestructServiceResponse serviceResponse) {
        // Same chaining as forwardExt, but through each extension's backward method.
        if (CollectionUtils.isNotEmpty(extServices)) {
            for (ISplitAndRestructExtService extService : extServices) {
                if (null != extService) {
                    serviceResponse = extService.backward(context, currentService, serviceResponse);
                }
            }
        }
        return serviceResponse;
    }

}
