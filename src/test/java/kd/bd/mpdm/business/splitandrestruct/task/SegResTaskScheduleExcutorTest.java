/*
 * Runs SegResTaskScheduleExcutor over bills 1001, 1002 and 1003 of the example data and checks
 * what it leaves behind: the operation calls Recorder saw, a row in t_pom_segres_log_detail, the
 * status of bill 1001, and the progress text in the "BigTaskProcess" cache under the task's id.
 * task() copies that id into the test, run() starts the executor with log id 5001, and the
 * assertions read the state the run wrote, so each test must call task() before run() and run()
 * before asserting. The three tests cover a plain run, a run split into one-bill batches, and a
 * run whose progress lock the test holds.
 */
package kd.bd.mpdm.business.splitandrestruct.task;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import standin.Database;
import standin.Host;
import standin.Recorder;

class SegResTaskScheduleExcutorTest {

    /**
     * Key of the progress entry and part of the progress lock name; it is unset until task() has
     * built an executor.
     */
    private String taskId;

    @BeforeEach
    void seed() {
        Host.reset();
        Host.loadExample();
    }

    /**
     * The instance initializer runs after the executor's constructor, so the taskId it copies is
     * the one the executor holds when the test reads progress or builds the lock name.
     */
    private SegResTaskScheduleExcutor task() {
        return new SegResTaskScheduleExcutor() {
            {
                SegResTaskScheduleExcutorTest.this.taskId = taskId;
            }
        };
    }

    /**
     * The bill ids go in as one comma-separated string, and "logid" 5001 is the fid that the log
     * query and the lock name below both depend on.
     */
    private void run(SegResTaskScheduleExcutor task, String ids) {
        Map<String, Object> params = new HashMap<>();
        params.put("segResBillIds", ids);
        params.put("logid", "5001");
        params.put("appId", "pom");
        task.execute(RequestContext.get(), params);
    }

    private String progress() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BigTaskProcess").get(taskId);
    }

    private static void param(String name, String value) {
        save("standin_appparam", "appid", "segres", "name", name, "value", value);
    }

    /**
     * Expected outcome for bills 1001, 1002 and 1003: only 1001 is submitted, 1001 and 1002 are
     * audited together, and 1003 gets no operation but one log row with the rejection text. Bill
     * 1001 ends with status "C", and the progress text reaches COMPLETE.
     */
    private void assertSubmittedAuditedAndLogged() {
        assertEquals(Arrays.asList("operation submit on pom_segresbill [1001]", "operation audit on pom_segresbill [1001, 1002]"),
                Recorder.calls());
        List<Map<String, Object>> rows = Database.query("SELECT fsegresid, fdesc, ftraceid FROM t_pom_segres_log_detail WHERE fid = 5001");
        assertEquals(1, rows.size());
        assertEquals(1003L, rows.get(0).get("fsegresid"));
        assertEquals("已改制单据不可以再次改制。", rows.get(0).get("fdesc"));
        // the batch thread runs under the request context of the task
        assertEquals(RequestContext.get().getTraceId(), rows.get(0).get("ftraceid"));
        assertEquals("C", Database.query("SELECT fbillstatus FROM t_pom_segresbill WHERE fid = 1001").get(0).get("fbillstatus"));
        assertTrue(progress().contains("COMPLETE"), progress());
    }

    @Test
    void scheduledRunSubmitsAuditsAndLogsDoneBills() {
        run(task(), "1001,1002,1003");
        assertSubmittedAuditedAndLogged();
    }

    @Test
    void distributedBatchesGiveTheSameResult() {
        // With distribution on and a batch count of 1, the three ids run as three batches of one
        // bill each, yet the recorded calls and the log must match the single run exactly.
        param("mmc.segres.distribute.enable", "true");
        param("mmc.segres.thread.batchcount", "1");
        run(task(), "1001,1002,1003");
        assertSubmittedAuditedAndLogged();
    }

    @Test
    void aBatchReportingWhileAnotherHoldsTheProgressLockIsStillCounted() throws InterruptedException {
        SegResTaskScheduleExcutor task = task();
        // Same name the batches lock, "lock" + taskId + "_5001", so holding it here makes a
        // reporting batch wait.
        DLock held = DLock.create("lock" + taskId + "_5001");
        held.lock();
        Thread runner = new Thread(() -> run(task, "1001,1002,1003"));
        runner.start();
        // hold the lock until the run has ended or a batch waits for it
        while (runner.isAlive() && Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> DLock.class.getName().equals(f.getClassName()) && "lock".equals(f.getMethodName())))) {
            // Poll every 5 ms until some thread has a DLock.lock frame on its stack, meaning a
            // batch is blocked on the lock, or the run has already ended.
            Thread.sleep(5);
        }
        // Releasing the lock lets the blocked batch finish its report; COMPLETE afterwards shows
        // that report was still counted.
        held.close();
        runner.join();
        assertTrue(progress().contains("COMPLETE"), progress());
    }
}
