/*
 * Checks requirement offsetting: when a business bill runs the scheme's operation, its line
 * quantity is deducted in order from matching requirement entries, and the reverse operation
 * restores it. PMROffSetSchemeResolver finds the scheme for an entity and operation and builds its
 * config and SQL. PMROffSetLogHelper then writes the quantities and keeps a log, with a forward
 * and backward status and one entry per deduction, so the later rollback knows what to return.
 * Each case resets the host and seeds business bill 100 (material M1, quantity 5) and requirement
 * bill 200 with remaining 3 and 4.
 */
package kd.bd.mpdm.business.pmroffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Database;
import standin.Host;
import standin.Recorder;

class PMROffSetTest {

    /**
     * A fixed operation time in milliseconds; later runs add 1000 so that they count as newer.
     */
    private static final long T = 1_700_000_000_000L;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("id", 500L);
        material.set("number", "M1");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_bizbill");
        bill.set("id", 100L);
        bill.set("billno", "B100");
        DynamicObject line = bill.getDynamicObjectCollection("entryentity").addNew();
        line.set("id", 1001L);
        line.set("material_id", 500L);
        line.set("qty", new BigDecimal(5));
        SaveServiceHelper.save(new DynamicObject[]{material, bill, requirement("demo_osbill")});
    }

    /** Bill 200 "R200" with entries 2001 (M1, remain 3) and 2002 (M1, remain 4). */
    private static DynamicObject requirement(String entity) {
        DynamicObject os = BusinessDataServiceHelper.newDynamicObject(entity);
        os.set("id", 200L);
        os.set("billno", "R200");
        for (long[] row : new long[][]{{2001, 3}, {2002, 4}}) {
            DynamicObject line = os.getDynamicObjectCollection("entryentity").addNew();
            line.set("id", row[0]);
            line.set("material_id", 500L);
            line.set("remainqty", new BigDecimal(row[1]));
        }
        return os;
    }

    /**
     * Saves an enabled scheme: audit on demo_bizbill offsets and unaudit rolls back. The bill's
     * entry qty is deducted from the requirement's remainqty and added to actualqty, taking
     * requirement entries by seq, and entries are matched by material. sync chooses a direct run
     * or a queued one.
     */
    private static DynamicObject scheme(String osEntity, boolean sync) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("mpdm_pmroffset");
        scheme.set("number", "S001");
        scheme.set("enable", "1");
        scheme.set("status", "C");
        scheme.set("bizentity_id", "demo_bizbill");
        scheme.set("bizoperation", "audit");
        scheme.set("bizreoperation", "unaudit");
        scheme.set("bizexeqtyfieldkey", "entryentity.qty");
        scheme.set("osentity_id", osEntity);
        scheme.set("osorderkey", "entryentity.seq");
        scheme.set("ospassqtyfieldkey", "entryentity.actualqty");
        scheme.set("osquareqfieldkey", "entryentity.remainqty");
        scheme.set("issync", sync);
        scheme.set("oslogentity_id", "pmts_pmroffsetlog");
        DynamicObject match = scheme.getDynamicObjectCollection("entryentity").addNew();
        match.set("bizentitykey", "entryentity.material");
        match.set("osentitykey", "entryentity.material");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    /**
     * querySchemeLog returns null when no scheme applies, so tests that later disable the scheme
     * must build their messages first.
     */
    private static List<PMROffSetMsgInfo> messages(String operationKey, long time) {
        PMROffSetMsgInfo msg = PMROffSetSchemeResolver.querySchemeLog("demo_bizbill", operationKey);
        msg.setBillId(100L);
        msg.setBillNo("B100");
        msg.setEntityName("demo_bizbill");
        msg.setOperationKey(operationKey);
        msg.setOperateTime(time);
        return Collections.singletonList(msg);
    }

    /** "remain/actual" of each requirement entry, in entry order. */
    private static List<String> quantities(String entity) {
        List<String> quantities = new ArrayList<>();
        // Sorting by entry seq keeps entry 2001 before 2002 in the returned list.
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", entity, "entryentity.remainqty, entryentity.actualqty",
                new QFilter[]{new QFilter("id", "=", 200L)}, "entryentity.seq")) {
            for (Row row : ds) {
                quantities.add(row.getBigDecimal("entryentity.remainqty").stripTrailingZeros().toPlainString() + "/"
                        + row.getBigDecimal("entryentity.actualqty").stripTrailingZeros().toPlainString());
            }
        }
        return quantities;
    }

    /** Status, then each offset entry as "bill/entry/qty". */
    private static List<String> log() {
        PMROffSetLog log = PMROffSetLogHelper.queryLogWithEntries("demo_bizbill", 100L);
        List<String> lines = new ArrayList<>();
        // trim is used because the backward status reads as blank until a backward run has taken
        // place.
        lines.add(log.getForwardStatus() + "/" + log.getBackwardStatus().trim());
        log.getEntries().forEach(e -> lines.add(e.getOffsetBillId() + "/" + e.getOffsetBillEid() + "/"
                + e.getQty().stripTrailingZeros().toPlainString()));
        return lines;
    }

    /**
     * The direction comes from whether the operation is the scheme's forward or its rollback
     * operation. The log table names follow from the scheme's log entity, and an operation the
     * scheme does not name gives null.
     */
    @Test
    void schemeLogGivesDirectionAndLogTables() {
        scheme("demo_osbill", true);
        PMROffSetMsgInfo forward = PMROffSetSchemeResolver.querySchemeLog("demo_bizbill", "audit");
        assertEquals("forward", forward.getDirection());
        assertTrue(forward.isSync());
        assertEquals("t_pmts_pmroffsetlog", forward.getLogTableName());
        assertEquals("t_pmts_pmroffsetlog_e", forward.getLogEntryTable());
        assertEquals("pmts", forward.getDbRouteKey());
        assertEquals("backward", PMROffSetSchemeResolver.querySchemeLog("demo_bizbill", "unaudit").getDirection());
        assertNull(PMROffSetSchemeResolver.querySchemeLog("demo_bizbill", "submit"));
    }

    /**
     * Quantity 5 takes all 3 from entry 2001 and 2 of the 4 from entry 2002. The rollback returns
     * exactly the logged amounts.
     */
    @Test
    void forwardDeductsInOrderThenBackwardRestores() {
        scheme("demo_osbill", true);
        PMROffSetLogHelper.recordForwardOffSetLog(messages("audit", T));
        assertEquals(Arrays.asList("0/3", "2/2"), quantities("demo_osbill"));
        assertEquals(Arrays.asList("B/", "200/2001/3", "200/2002/2"), log());
        PMROffSetLog log = PMROffSetLogHelper.queryLogWithEntries("demo_bizbill", 100L);
        // The stored rollback SQL reverses the write-back, taking back from actual and adding to
        // remaining for each logged entry.
        assertEquals("UPDATE t_demo_osbill_e SET factualqty = factualqty - ?, fremainqty = fremainqty + ? WHERE fentryid = ?",
                log.getRollbackSqls().get(0).get("sql"));

        PMROffSetLogHelper.recordBackwardOffSetLog(messages("unaudit", T + 1000));
        assertEquals(Arrays.asList("3/0", "4/0"), quantities("demo_osbill"));
        // After the rollback the log entries are gone and both statuses are B.
        assertEquals(Arrays.asList("B/B"), log());
        // A second backward run with the same time finds the log no longer pending.
        PMROffSetLogHelper.recordBackwardOffSetLog(messages("unaudit", T + 1000));
        assertEquals(Arrays.asList("3/0", "4/0"), quantities("demo_osbill"));
    }

    /**
     * Another requirement entity with the same bill 200 must give the same deductions and rollback
     * as demo_osbill.
     */
    @Test
    void quantitiesInSeparateTablesAreWrittenBackAndRolledBack() {
        SaveServiceHelper.save(new DynamicObject[]{requirement("test_ossplit")});
        scheme("test_ossplit", true);
        PMROffSetLogHelper.recordForwardOffSetLog(messages("audit", T));
        assertEquals(Arrays.asList("0/3", "2/2"), quantities("test_ossplit"));
        PMROffSetLogHelper.recordBackwardOffSetLog(messages("unaudit", T + 1000));
        assertEquals(Arrays.asList("3/0", "4/0"), quantities("test_ossplit"));
    }

    /**
     * For pmts_materialreqlist, detail rows linked by singlebillid to each entry are changed by
     * the same amounts as their entries.
     */
    @Test
    void requirementListAlsoUpdatesItsDetailTable() {
        DynamicObject list = requirement("pmts_materialreqlist");
        for (long entryId : new long[]{2001, 2002}) {
            DynamicObject detail = list.getDynamicObjectCollection("detailentity").addNew();
            detail.set("singlebillid", entryId);
            detail.set("remainqty", new BigDecimal(entryId == 2001 ? 3 : 4));
        }
        SaveServiceHelper.save(new DynamicObject[]{list});
        scheme("pmts_materialreqlist", true);
        PMROffSetLogHelper.recordForwardOffSetLog(messages("audit", T));
        assertEquals(Arrays.asList("0/3", "2/2"), quantities("pmts_materialreqlist"));
        List<String> details = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", "pmts_materialreqlist",
                "detailentity.remainqty, detailentity.actualqty", null, "detailentity.singlebillid")) {
            ds.forEach(row -> details.add(row.getBigDecimal("detailentity.remainqty").intValue() + "/"
                    + row.getBigDecimal("detailentity.actualqty").intValue()));
        }
        assertEquals(Arrays.asList("0/3", "2/2"), details);
    }

    /**
     * A disabled scheme marks the log C and leaves the quantities alone.
     */
    @Test
    void noMatchingSchemeLeavesStatusC() {
        DynamicObject scheme = scheme("demo_osbill", true);
        List<PMROffSetMsgInfo> messages = messages("audit", T);
        scheme.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        PMROffSetLogHelper.recordForwardOffSetLog(messages);
        assertEquals(Arrays.asList("C/"), log());
        assertEquals(Arrays.asList("3/0", "4/0"), quantities("demo_osbill"));
    }

    /**
     * The trigger condition filters on the business bill. An equals test on another bill number
     * leaves status C; an in-list holding B100 lets the next run, at a later time, deduct.
     */
    @Test
    void triggerConditionSelectsTheBills() {
        DynamicObject scheme = scheme("demo_osbill", true);
        scheme.set("biztriggercondjson_tag", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"B999\"]}]}");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        PMROffSetLogHelper.recordForwardOffSetLog(messages("audit", T));
        assertEquals(Arrays.asList("C/"), log());

        scheme.set("biztriggercondjson_tag", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"in\",\"value\":[\"B100\",\"B101\"]}]}");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        PMROffSetLogHelper.recordForwardOffSetLog(messages("audit", T + 1000));
        assertEquals(Arrays.asList("0/3", "2/2"), quantities("demo_osbill"));
    }

    /**
     * Runs the reduce function on its own over one dimension key. Requirement rows are used in
     * orderindex order, so 2001 (4) comes before 2002 (6). Entry 11 takes 4 + 1 and entry 12 takes
     * the remaining 5 of its 7. Negative entry 13 returns 2 to the first row, 2001. Key "other"
     * has no requirement rows and gives no output.
     */
    @Test
    void reducerConsumesInOrderAndReturnsNegativesToTheFirstRow() {
        RowMeta meta = new RowMeta(new Field[]{
                new Field("type", DataType.StringType), new Field("dimKey", DataType.StringType),
                new Field("entryId", DataType.LongType), new Field("seq", DataType.IntegerType),
                new Field("qty", DataType.BigDecimalType), new Field("billno", DataType.StringType),
                new Field("orderindex", DataType.IntegerType), new Field("lockKey", DataType.StringType),
                new Field("osEntryId", DataType.LongType)});
        List<Object[]> rows = Arrays.asList(
                new Object[]{"biz", "k", 11L, 1, new BigDecimal(5), "", 0, "k_", 0L},
                new Object[]{"biz", "k", 12L, 2, new BigDecimal(7), "", 1, "k_", 0L},
                new Object[]{"biz", "k", 13L, 3, new BigDecimal(-2), "", 2, "k_", 0L},
                new Object[]{"os", "k", 200L, 0, new BigDecimal(6), "R200", 1, "", 2002L},
                new Object[]{"os", "k", 200L, 0, new BigDecimal(4), "R200", 0, "", 2001L},
                new Object[]{"biz", "other", 14L, 1, new BigDecimal(1), "", 3, "o_", 0L});
        List<String> deductions = new ArrayList<>();
        try (DataSet result = Algo.create("test").createDataSet(rows, meta)
                .groupBy(new String[]{"dimKey"}).reduceGroup(new PMROffSetReduceFunction())) {
            result.forEach(row -> deductions.add(row.getLong("bizEntryId") + ">" + row.getLong("osEntryId") + ":"
                    + row.getBigDecimal("deductQty")));
        }
        assertEquals(Arrays.asList("11>2001:4", "11>2002:1", "12>2002:5", "13>2001:-2"), deductions);
    }

    /**
     * With sync off, exactly one message is sent to the batch-task queue, and the quantities and
     * log are already in place when the call returns.
     */
    @Test
    void asynchronousForwardRunsThroughTheQueueConsumer() {
        scheme("demo_osbill", false);
        PMROffSetLogHelper.recordForwardOffSetLog(messages("audit", T));
        assertEquals(1, Recorder.calls().size());
        assertTrue(Recorder.calls().get(0).startsWith("mq mmc/kd.bd.mpdm.mservice.mq.BatchTaskConsumer_queue"));
        assertEquals(Arrays.asList("0/3", "2/2"), quantities("demo_osbill"));
        assertEquals(Arrays.asList("B/", "200/2001/3", "200/2002/2"), log());
    }

    /**
     * A log still at status A with an operation time an hour old is sent again as a forward
     * message; the log written just now is left alone. The resend then applies the offset.
     */
    @Test
    void reExecuteTaskResendsAnOverdueLog() throws Exception {
        scheme("demo_osbill", true);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pmts_pmroffsetlog");
        log.set("bizform", "demo_bizbill");
        log.set("bizbillid", 100L);
        log.set("bizoptime", new java.util.Date(System.currentTimeMillis() - 60 * 60 * 1000L));
        log.set("bizstatus", "A");
        log.set("bizoperation", "audit");
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("pmts_pmroffsetlog");
        fresh.set("bizform", "demo_bizbill");
        fresh.set("bizbillid", 101L);
        fresh.set("bizoptime", new java.util.Date());
        fresh.set("bizstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{log, fresh});

        new PMROffSetLogReExecuteTask().execute(null, new HashMap<>());
        assertEquals(1, Recorder.calls().size());
        assertTrue(Recorder.calls().get(0).contains("\"billId\":100,"));
        assertTrue(Recorder.calls().get(0).contains("\"direction\":\"forward\""));
        assertEquals(Arrays.asList("0/3", "2/2"), quantities("demo_osbill"));
        assertEquals("B", log().get(0).substring(0, 1));
    }

    /**
     * getOrBuildConfig saves the built JSON on the scheme; the equal lengths show the stored text
     * matches buildConfigJson. A null config gives no SQL.
     */
    @Test
    void configIsBuiltSavedAndReadBack() {
        DynamicObject scheme = scheme("demo_osbill", true);
        Map<String, Object> config = PMROffSetSchemeResolver.getOrBuildConfig(scheme);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "mpdm_pmroffset");
        assertEquals(PMROffSetSchemeResolver.buildConfigJson(saved).length(), saved.getString("configjson_tag").length());
        assertEquals("id,billno,entryentity.seq as billseq,entryentity.id as entryid,entryentity.material,entryentity.qty",
                config.get(PMROffSetSchemeResolver.KEY_BIZ_SELECT_FIELDS));
        assertEquals("UPDATE t_demo_osbill_e SET factualqty = factualqty + ?, fremainqty = fremainqty - ? WHERE fentryid = ?",
                PMROffSetSchemeResolver.getWriteBackSqls(config).get(0).get(PMROffSetSchemeResolver.KEY_SQL));
        assertEquals("merged", PMROffSetSchemeResolver.getRollbackSqls(config).get(0).get(PMROffSetSchemeResolver.KEY_WRITE_BACK_TYPE));
        assertTrue(PMROffSetSchemeResolver.getWriteBackSqls(null).isEmpty());

        // a save that the database refuses still gives the config built
        Database.update("ALTER TABLE t_mpdm_pmroffset ADD CONSTRAINT standin_refused CHECK (fconfigjson_tag = '') NOCHECK");
        DynamicObject refused = scheme("demo_osbill", true);
        assertEquals(config.get(PMROffSetSchemeResolver.KEY_BIZ_SELECT_FIELDS),
                PMROffSetSchemeResolver.getOrBuildConfig(refused).get(PMROffSetSchemeResolver.KEY_BIZ_SELECT_FIELDS));
        // The refused save leaves the stored config empty, though the config is still returned.
        assertEquals("", BusinessDataServiceHelper.loadSingle(refused.getPkValue(), "mpdm_pmroffset").getString("configjson_tag"));
    }
}
