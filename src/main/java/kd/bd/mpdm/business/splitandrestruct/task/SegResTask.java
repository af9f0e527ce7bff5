/*
 * Runs one batch of split/restructure bills (pom_segresbill) through their status steps. Bills in
 * status A are submitted, bills in status B are audited, and bills already in status C only get an
 * error row. Every failure becomes a row in t_pom_segres_log_detail under the batch's log id, and
 * failed bills then have their downstream linked bills deleted. The batch's size is added to a
 * distributed cache counter shared by all batches of the same task and log, which drives the
 * task's progress display. The method runs either as a Runnable that counts down a CountDownLatch
 * or as a static call with no latch, and it ends by recording timing metrics per restructure type.
 */
package kd.bd.mpdm.business.splitandrestruct.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bd.mpdm.common.metrics.BillOperPerfMetricsHelper;
import kd.bd.mpdm.common.utils.BigTaskProcessHelper;
import kd.bd.mpdm.common.utils.DBUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class SegResTask implements Runnable {

    private static final Log logger = LogFactory.getLog(SegResTask.class);
    /**
     * Cache that holds one running count per task and log, under the key taskId_logId. Every batch
     * adds its size to that count in reportProgress.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("SegResTaskScheduleExcutor");

    private List<Long> segList;

    private String taskId;

    private Long logId;

    /**
     * Number of bills across all batches of the task, not just this batch; it is the denominator
     * of the progress percentage.
     */
    private int total;

    /**
     * May be null, as in static calls of doSegRes; it is only counted down when present.
     */
    private CountDownLatch latch;

    /**
     * In local runs the same builder is passed to every batch of one execution, and each batch
     * appends its stack trace to it on failure.
     */
    private StringBuilder errors;

    public SegResTask(CountDownLatch latch, StringBuilder errors, String taskId, Long logId,
        List<Long> segList, int total) {
        this.latch = latch;
        this.segList = segList;
        this.taskId = taskId;
        this.logId = logId;
        this.total = total;
        this.errors = errors;
    }

    @Override
    public void run() {
        doSegRes(latch, errors, taskId, logId, segList, total);
    }

    /**
     * Returns the error builder, creating a new one when none is given, so a caller with no shared
     * builder can read the errors from the return value. The finally block counts the latch down
     * on every path, including the early return, so a thread waiting on the latch is released even
     * when this batch fails.
     */
    public static StringBuilder doSegRes(CountDownLatch latch, StringBuilder errors, String taskId, Long logId,
        List<Long> segList, int total) {

        if (Objects.isNull(errors)) {
            errors = new StringBuilder();
        }
        long startTime = BillOperPerfMetricsHelper.start();
        boolean success = true;
        OperateOption operateOption = OperateOption.create();
        // The log id is passed to the submit and audit operations as the operation variable
        // SegResLogId.
        operateOption.setVariableValue("SegResLogId", logId + "");
        Map<Long, DynamicObject> segResBillMap=new HashMap<>();
        try {
            DynamicObject[] segResBills = BusinessDataServiceHelper.load("pom_segresbill",
                "id,billstatus,segmentrestructurtype,billno,pbordernumber,pborderid,pborderentryid,pbmaterial",
                new QFilter[] {new QFilter("id", "in", segList)});
             // The status steps look bills up in this map by id. If an id in segList was not
             // loaded, those lookups throw, and the inner catch below handles it.
             segResBillMap =
                Arrays.stream(segResBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

            //失败的单据id集合
            List<Long> failIds = new ArrayList<>(segList.size());
            // The three steps must run in this order. dealAStatus sets billstatus to B in the
            // shared map for every bill it submits successfully, so dealBStatus audits those bills
            // in the same pass. If any step throws, dealRestBill writes rows for the bills that
            // have none yet. Progress is reported in finally, so the counter grows by the whole
            // batch size even after a failure.
            try {
                failIds.addAll(dealAStatus(segList, segResBillMap, operateOption, logId));
                failIds.addAll(dealBStatus(segList, segResBillMap, operateOption, logId));
                dealCStatus(segList, segResBillMap, logId);
            } catch (Exception e) {
                dealRestBill(segList, segResBillMap, e, logId);
            } finally {
                reportProgress(taskId, logId, total, segList.size());
            }
            // Only ids that failed submit or audit are rolled back. If a step threw, this holds
            // just the failures gathered before the exception.
            rollbackSegResBills(failIds);
        } catch (Exception e) {
            success = false;
            logger.error("SegResTask run error", e);
            errors.append(ExceptionUtils.getExceptionStackTraceMessage(e));
            return errors;
        } finally {
            if (Objects.nonNull(latch)) {
                latch.countDown();
            }

            // segResBillMap starts empty, so if loading fails no bill is found and no metric is
            // written.
            recordPerfMetricsByType(segList, segResBillMap, startTime, success);
        }
        return errors;
    }

    /**
     * Deletes the downstream bills linked to each failed bill, leaving pom_segres_log_order bills
     * out. A non-empty result string is taken as an error text and appended to those bills' log
     * rows.
     */
    private static void rollbackSegResBills(List<Long> failIds) {
        List<String> excludeNumber = new ArrayList<>(8);
        excludeNumber.add("pom_segres_log_order");
        Map<String, String> opParam = new HashMap<>();
        opParam.put("SegResLogId", "");
        String rollbackResult = BotpLinkBillDealHelper.deleteAllDownLink(true, true,
            "pom_segresbill", failIds.toArray(new Long[0]), excludeNumber, opParam);
        if (StringUtils.isNotEmpty(rollbackResult)) {
            // 有失败回写日志消息
            updateSegResLogMsg(failIds, rollbackResult);
        }
    }

    /**
     * Submits every bill whose loaded status is A. For example, if ids 1, 2 and 3 are in status A
     * and the submit succeeds for 1 and 3, those two are set to B in the map and [2] is returned.
     * Error rows are written only when the operation as a whole is reported as failed.
     */
    private static List<Long> dealAStatus(List<Long> subIds, Map<Long, DynamicObject> segResBillMap,
        OperateOption operateOption, Long logId) {
        List<Long> failIds = new ArrayList<>(subIds.size());
        List<Long> aStatusSubIds = subIds.stream()
            .filter(k -> "A".equals(segResBillMap.get(k).getString("billstatus")))
            .collect(Collectors.toList());
        if (!aStatusSubIds.isEmpty()) {
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                "pom_segresbill", aStatusSubIds.toArray(), operateOption);
            //提交成功的单据状态流转为B
            List<Object> successPkIds = submitResult.getSuccessPkIds();
            successPkIds.forEach(k -> segResBillMap.get((Long) k)
                .set("billstatus", "B"));
            failIds = aStatusSubIds.stream().filter(k -> !successPkIds.contains(k)).collect(Collectors.toList());
            if (!submitResult.isSuccess()) {
                recordLog(logId, "B", failIds, segResBillMap, submitResult);
            }
        }
        return failIds;
    }

    /**
     * Audits every bill now in status B, including those just submitted by dealAStatus. When the
     * audit succeeds, or its custom data marks dealLogStatus as END, the returned list stays
     * empty, so nothing is rolled back.
     */
    private static List<Long> dealBStatus(List<Long> subIds, Map<Long, DynamicObject> segResBillMap,
        OperateOption operateOption, Long logId) {
        List<Long> failIds = new ArrayList<>(subIds.size());
        List<Long> bStatusSubIds = subIds.stream()
            .filter(k -> "B".equals(
                segResBillMap.get(k).getString("billstatus")))
            .collect(Collectors.toList());
        if (!bStatusSubIds.isEmpty()) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                "pom_segresbill", bStatusSubIds.toArray(), operateOption);
            // 已执行不算错误
            if (!auditResult.isSuccess() && !"END".equals(
                auditResult.getCustomData().get("dealLogStatus"))) {
                List<Object> successPkIds = auditResult.getSuccessPkIds();
                failIds = bStatusSubIds.stream().filter(k -> !successPkIds.contains(k)).collect(Collectors.toList());
                recordLog(logId, "B", failIds, segResBillMap, auditResult);
            }
        }
        return failIds;
    }

    /**
     * Bills in status C are not processed again. Each gets a row with a fixed message, and they
     * are not returned as failures, so their downstream bills are not rolled back.
     */
    private static void dealCStatus(List<Long> subIds, Map<Long, DynamicObject> segResBillMap, Long logId) {
        List<Long> cStatusSubIds = subIds.stream()
            .filter(k -> "C".equals(
                segResBillMap.get(k).getString("billstatus")))
            .collect(Collectors.toList());
        if (!cStatusSubIds.isEmpty()) {
            OperationResult operationResult = new OperationResult();
            operationResult.setMessage(
                ResManager.loadKDString("已改制单据不可以再次改制。", "SegResTask_3", "bd-mpdm-business"));
            recordLog(logId, "B", cStatusSubIds, segResBillMap,
                operationResult);
        }
    }

    /**
     * Builds one description per bill from the operation's error and validation entries, keyed by
     * primary key. Entries without a key are grouped under 0. A bill with its own entries gets
     * only those; any other failed bill gets the combined text, which is the top message followed
     * by every entry message. For example, with message "M", entry "X" for bill 5 and entry "Y"
     * for bill 7, and failIds [5, 6], bill 5's row says "X" and bill 6's row says "MXY".
     */
    private static void recordLog(Long logId, String status, List<Long> failIds,
        Map<Long, DynamicObject> segResBillMap, OperationResult operationResult) {
        Map<Long, StringBuilder> entryErrors = new HashMap<>();
        StringBuilder allErrDetail = new StringBuilder();
        allErrDetail.append(operationResult.getMessage() != null ? operationResult.getMessage() : "");
        for (IOperateInfo errInfo : operationResult.getAllErrorOrValidateInfo()) {
            String entryMsg = errInfo.getMessage() != null ? errInfo.getMessage() : "";
            Long pk = errInfo.getPkValue() != null ? (Long) errInfo.getPkValue() : 0L;
            DynamicObject segBill = segResBillMap.get(pk);
            // Removes the bill number followed by a full-width colon from the entry text, since
            // the row already stores the bill number in its own column.
            if (segBill != null && entryMsg.contains(segBill.get("billno") + "：")) {
                entryMsg = entryMsg.replace(segBill.get("billno") + "：", "");
            }
            entryErrors.computeIfAbsent(pk, k -> new StringBuilder()).append(entryMsg);
            allErrDetail.append(entryMsg);
        }
        List<DynamicObject> segResBills = new ArrayList<>(segResBillMap.size());
        for (Long failId : failIds) {
            segResBills.add(segResBillMap.get(failId));
        }
        String inserSql =
            "INSERT INTO t_pom_segres_log_detail  (fid, fentryid,  frestructurtype, fsegresbillno, forderbillno, forderentryseq,fmaterial , fstatus,fdesc,fsegresid,forderid,ftraceid ) VALUES(?, ?,  ?, ?, ?, ?,  ?,  ?, ?,?,?,?)";
        List<Object[]> insertMulparams = new ArrayList<>(16);
        for (DynamicObject segResBill : segResBills) {
            Long segResId = segResBill.getLong("id");
            DynamicObject orderEntryObj = segResBill.getDynamicObject("pborderentryid");
            String orderEntrySeq = orderEntryObj != null ? orderEntryObj.getString("entryseq") : "";
            DynamicObject material = segResBill.getDynamicObject("pbmaterial");
            long materialId = material != null ? material.getLong("id") : 0L;
            String entryDesc =
                entryErrors.get(segResId) != null ? entryErrors.get(segResId).toString() : allErrDetail.toString();
            // Keeps at most the first 2000 characters.
            entryDesc = entryDesc.length() >= 2000 ? entryDesc.substring(0, 2000) : entryDesc; // 超长截取
            long orderId = segResBill.getLong("pborderid");
            // fid holds the log id and fentryid a fresh id, so all rows of one run share a single
            // log header. Every caller in this class passes the status B.
            insertMulparams.add(new Object[] {logId, ID.genLongId(),
                segResBill.getString("segmentrestructurtype"),
                segResBill.getString("billno"),
                segResBill.getString("pbordernumber"), orderEntrySeq, materialId, status, entryDesc, segResId, orderId,
                RequestContext.get().getTraceId()});
        }
        if (!insertMulparams.isEmpty()) {
            DBUtils.executeBatch(new DBRoute("scm"), inserSql, insertMulparams);
        }
    }

    /**
     * The distributed lock keeps the increment and the progress update of one batch together, so
     * concurrent batches report in turn. The percentage is rounded to two decimals with HALF_UP
     * and then multiplied by 100. For example, a count of 7 out of 30 gives 0.2333, which becomes
     * 0.23 and then 23. When the result reaches 100, the task is marked complete instead of
     * running.
     */
    private static void reportProgress(String taskId, Long logId, long total, int dealCount) {
        String cacheKey = taskId + "_" + logId;
        try (DLock dLock = DLock.create("lock" + cacheKey)) {
            dLock.lock();
                long currentCount = cache.incrBy(cacheKey, dealCount);
                String title = String.format(
                    ResManager.loadKDString("已处理 %1$s/%2$s 张单据。", "SegResTask_1", "bd-mpdm-business"),
                    currentCount, total);
                BigDecimal process = (new BigDecimal(currentCount + "")).divide(new BigDecimal(total + ""), 2,
                    RoundingMode.HALF_UP).multiply(new BigDecimal("100"));
                if (process.intValue() >= 100) {
                    BigTaskProcessHelper.hasComplete(taskId, ResManager
                        .loadKDString("分割改制任务处理完毕", "SegResTask_2", "bd-mpdm-business"));
                } else {
                    BigTaskProcessHelper.hasRunning(taskId, process.intValue(), title);
                }
        }
    }

    /**
     * Called after an unexpected exception. Bills that already have a detail row, matched by bill
     * id only, are skipped. Every other bill in the batch gets a row carrying the exception's
     * stack trace.
     */
    private static void dealRestBill(List<Long> subs, Map<Long, DynamicObject> segResBillMap, Exception e,
        Long logId) {
        List<Long> existSubs = new ArrayList<>();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fsegresid from t_pom_segres_log_detail where ");
        querySql.appendIn("fsegresid", subs.toArray());
        try (DataSet dataSet = DBUtils.queryDataSet("dealRestBill", new DBRoute("scm"), querySql)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                long segResId = next.getLong("fsegresid");
                existSubs.add(segResId);
            }
        }
        // 不存在的则更新异常日志
        List<Long> noReportSubs = subs.stream().filter(k -> !existSubs.contains(k)).collect(Collectors.toList());
        OperationResult operationResult = new OperationResult();
        operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        recordLog(logId, "B", noReportSubs, segResBillMap, operationResult);
    }

    /**
     * 更新分割改制日志消息
     * @param failIds   更新的报告id
     * @param rollbackErrorMsg  向下回滚异常消息
     */
    private static void updateSegResLogMsg(List<Long> failIds, String rollbackErrorMsg) {
        Map<Long, String> segResIdMsgMap = new HashMap<>();
        // 查询当前描述，追加向下回滚异常描述
        SqlBuilder query = new SqlBuilder();
        query.append("select fsegresid,fdesc from t_pom_segres_log_detail where ");
        query.appendIn("fsegresid", failIds.toArray());
        try (DataSet dataSet = DB.queryDataSet("updateSegResLogMsg", new DBRoute("scm"), query)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // The rollback message is appended to the stored description, and the result is
                // again cut to 2000 characters.
                String desc = next.getString("fdesc") + rollbackErrorMsg;
                segResIdMsgMap.put(next.getLong("fsegresid"),
                    desc.length() > 2000 ? desc.substring(0, 2000) : desc);
            }
        }
        if (!segResIdMsgMap.isEmpty()) {
            // Updates rows by bill id, so every detail row of that bill gets the new text.
            String updateSql = "update t_pom_segres_log_detail set fdesc=? where fsegresid=?";
            List<Object[]> updateMulparams = new ArrayList<>(10);
            for (Map.Entry<Long, String> entry : segResIdMsgMap.entrySet()) {
                updateMulparams.add(new Object[] {entry.getValue(), entry.getKey()});
            }
            DB.executeBatch(new DBRoute("scm"), updateSql, updateMulparams);
        }
    }

    /**
     * Counts the batch's bills per restructure type and writes one metric per type, all with the
     * same start time and success flag. For example, two type A bills and one type C bill give
     * pom_restructure_invent_dorestruc_cost with count 2 and
     * pom_segmentation_product_dosegmentation_cost with count 1.
     */
    private static void recordPerfMetricsByType(List<Long> segList, Map<Long, DynamicObject> segResBillMap,
                                                long startTime, boolean success) {
        if (segList == null || segList.isEmpty()) {
            return;
        }
        // 统计每种类型的数量
        Map<String, Integer> typeCountMap = new HashMap<>();
        for (Long id : segList) {
            DynamicObject bill = segResBillMap.get(id);
            if (bill == null) {
                continue;
            }
            String type = bill.getString("segmentrestructurtype");
            typeCountMap.merge(type, 1, Integer::sum);
        }
        // 按类型记录性能与埋点
        for (Map.Entry<String, Integer> entry : typeCountMap.entrySet()) {
            String type = entry.getKey();
            int count = entry.getValue();
            // 实体与操作映射
            String entityName;
            String operationKey;
            // A null type is switched on as an empty string, which avoids an exception and falls
            // to the default entry.
            switch (type == null ? "" : type) {
                case "A":
                    entityName = "pom_restructure_invent";
                    operationKey = "dorestruc";
                    break;
                case "B":
                    entityName = "pom_restructure_product";
                    operationKey = "dorestruc";
                    break;
                case "C":
                    entityName = "pom_segmentation_product";
                    operationKey = "dosegmentation";
                    break;
                case "D":
                    entityName = "pom_segmentation_out";
                    operationKey = "dosegmentation";
                    break;
                default:
                    entityName = "pom_segresbill";
                    operationKey = "segres";
                    break;
            }
            BillOperPerfMetricsHelper.record((entityName + "_" + operationKey + "_cost"),
                entityName,
                operationKey,
                startTime,
                count,
                success);
        }
    }

}
