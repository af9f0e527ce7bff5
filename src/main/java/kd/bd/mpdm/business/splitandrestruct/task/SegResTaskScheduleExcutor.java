/*
 * Scheduled task that reads comma-separated bill ids and a log id from its parameters and splits
 * the ids into batches that keep bills of the same order entry together. Each batch is then handed
 * to SegResTask.doSegRes, either on a local thread pool or through distributed invocation,
 * depending on a system property. Errors from all batches are gathered into one builder and
 * reported as the task's error. Progress for the whole task is kept by the batches themselves
 * through the shared counter in SegResTask.
 */
package kd.bd.mpdm.business.splitandrestruct.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.service.endpoint.EndPointInvokerResult;
import kd.bd.mpdm.common.service.endpoint.HighPerformanceInvokeHelper;
import kd.bd.mpdm.common.utils.BigTaskProcessHelper;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * @desc 分割改制 定时任务执行器
 */
public class SegResTaskScheduleExcutor extends AbstractTask {

    /**
     * Static pool, shared by every execution of this task class.
     */
    private static ThreadPool threadPool =
        ThreadPools.newCachedThreadPool("SegResTaskScheduleExcutor", 2, 10);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 任务参数
        if (params.containsKey("segResBillIds")) {
            StringBuilder errors = new StringBuilder();
            // Only InterruptedException is caught here; any other exception, such as one from a
            // non-numeric id, leaves this method.
            try {
                // 日志id
                Long logId = Long.parseLong(params.get("logid").toString());
                // 任务开始
                BigTaskProcessHelper.hasBeginning(taskId, ResManager
                    .loadKDString("开始执行分割改制任务", "SegResTaskScheduleExcutor_1", "bd-mpdm-business"));
                // 产品标识
                String appId = (String)params.get("appId");
                // 分割改制单据集合
                String idStr = params.get("segResBillIds").toString();
                List<Long> segResIds = Arrays.stream(idStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
                String batchCountStr =
                    ManuSysParameterUtil.getQmcSystemProp("segres", "mmc.segres.thread.batchcount");
                String distributeEnableStr =
                    ManuSysParameterUtil.getQmcSystemProp("segres", "mmc.segres.distribute.enable");
                // The batch size defaults to 10 and distribution defaults to off when the property
                // is empty.
                int batchCount = Integer.parseInt(StringUtils.isEmpty(batchCountStr) ? "10" : batchCountStr);
                boolean distributeEnable =
                    Boolean.parseBoolean(StringUtils.isEmpty(distributeEnableStr) ? "false" : distributeEnableStr);
                // 根据订单分录拆分任务
                List<List<Long>> batchTask = splitBatchesWithSameOrderEntry(segResIds, batchCount);
                if (distributeEnable) {
                    // The full id count is passed as the total, so all batches report progress
                    // against the same denominator.
                    doSegResDistribute(batchTask, errors, logId, segResIds.size(), appId);
                } else {
                    doSegResLocal(batchTask, errors, logId, segResIds.size());
                }
            } catch (InterruptedException e) {
                BigTaskProcessHelper.hasError(taskId, e.getMessage());
            }
            if (errors.length() > 0) {
                BigTaskProcessHelper.hasError(taskId, errors.toString());
            }
            if (this.isStop()) {
                stop();
            }
        }
    }

    /**
     * Starts one SegResTask per batch, all sharing one latch and one error builder, and blocks
     * until every batch has counted down, which doSegRes does on every path.
     */
    private void doSegResLocal(List<List<Long>> batchTask, StringBuilder errors, Long logId, int total)
        throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(batchTask.size());
        for (List<Long> task: batchTask) {
            threadPool.execute(new SegResTask(latch, errors, taskId, logId, task, total));
        }
        latch.await();
    }

    /**
     * Each parameter array matches the doSegRes signature with a null latch and a null error
     * builder, so each remote call creates its own builder and returns it. Non-empty returned
     * builders and the error messages of failed invocations are appended to the shared errors.
     */
    private void doSegResDistribute(List<List<Long>> batchTask, StringBuilder errors, Long logId, int total,
        String appId) {
        List<Object[]> params = new ArrayList<>(batchTask.size());
        for (List<Long> task: batchTask) {
            params.add(new Object[] {null, null, taskId, logId, task, total});
        }
        List<EndPointInvokerResult> result =
            HighPerformanceInvokeHelper.batchTaskSyncDistributeInvoker(appId, SegResTask.class.getName(),
                "doSegRes", params);
        for (EndPointInvokerResult endPointInvokerResult : result) {
            if (endPointInvokerResult.isSuccess()) {
                StringBuilder stringBuilder = (StringBuilder)endPointInvokerResult.getReturnResult();
                if (stringBuilder != null && stringBuilder.length() > 0) {
                    errors.append(stringBuilder);
                }
            } else {
                errors.append(endPointInvokerResult.getErrorMsg());
            }
        }
    }

    /**
     * Groups ids by order entry id, using the bill's own id when there is no entry. Groups at
     * least batchSize in size become batches on their own, even if larger. The rest are sorted
     * largest first and packed in turn, starting a new batch whenever the next group does not fit.
     * For example, with a batch size of 10 and groups of 12, 6, 5, 4 and 3, the result is [12],
     * [6], [5+4], [3]. Ids the query does not return appear in no batch.
     */
    private List<List<Long>> splitBatchesWithSameOrderEntry(List<Long> segResIds, int batchSize) {
        List<List<Long>> result = new ArrayList<>();
        DynamicObjectCollection segResBills =
            QueryServiceHelper.query("pom_segresbill", "id,pborderentryid",
                new QFilter[] {new QFilter("id", "in", segResIds)});
        // 按订单分录id分组，无订单分录时按单据id
        Map<Long, List<Long>> orderEntryGroupSegResIds =
            segResBills.stream().collect(Collectors.groupingBy(k -> {
                return k.getLong("pborderentryid") != 0L
                    ? k.getLong("pborderentryid") : k.getLong("id");
            }, Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
        // 相同订单分录id，一个桶放不下,单独分批
        for (Iterator<Map.Entry<Long, List<Long>>> it = orderEntryGroupSegResIds.entrySet().iterator(); it
            .hasNext();) {
            Map.Entry<Long, List<Long>> e = it.next();
            List<Long> group = e.getValue();
            if (group.size() >= batchSize) {
                result.add(group);
                it.remove();
            }
        }
        // 从大到小排序
        List<List<Long>> sortedSegResIds = new ArrayList<>(orderEntryGroupSegResIds.values());
        sortedSegResIds.sort((a, b) -> b.size() - a.size());
        // 当前批次
        List<Long> currentBatch = new ArrayList<>(batchSize);
        for (List<Long> group : sortedSegResIds) {
            if (currentBatch.size() + group.size() <= batchSize) {
                // 如果当前批次的大小加上新组的大小不超过批次大小，则直接添加
                currentBatch.addAll(group);
            } else {
                // 如果超过了批次大小，则开始一个新的批次
                if (!currentBatch.isEmpty()) {
                    result.add(new ArrayList<>(currentBatch));
                }
                currentBatch.clear();
                currentBatch.addAll(group);
            }
        }
        // 添加最后一个批次（如果有任何元素的话）
        if (!currentBatch.isEmpty()) {
            result.add(currentBatch);
        }
        return result;
    }
}
