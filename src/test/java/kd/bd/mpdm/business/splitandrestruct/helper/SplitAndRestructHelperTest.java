/*
 * Runs SplitAndRestructHelper tasks and batches with the service classes declared here. The
 * expected messages and results show type T1 running FailEntry, T2 running Throwing and T3 running
 * Extended, with Ext as the extension. Forward fills one result per order entry. A failed entry
 * then runs backward for that entry alone, and the bills linked down from its segment bill are
 * unaudited and deleted. The later tests swap the example data for seedOrder's order to check
 * held-back rows in batch runs.
 */
package kd.bd.mpdm.business.splitandrestruct.helper;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.batch;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.link;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.run;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.seedOrder;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.segRes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.ext.ISplitAndRestructExtService;
import kd.bd.mpdm.business.splitandrestruct.ext.SegResExtImpl;
import kd.bos.exception.KDBizException;
import standin.Database;
import standin.Host;
import standin.Recorder;

class SplitAndRestructHelperTest {

    /** Fails order entry 3002 without a message; records its backward step. */
    public static class FailEntry extends AbstractSplitAndRestructService {
        @Override
        public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                       SplitAndRestructArgs args) {
            SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse(bizData.getOrderEntryIds());
            response.getEntryResultMap().put(3002L, Boolean.FALSE);
            return response;
        }

        @Override
        public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                        SplitAndRestructArgs args) {
            Recorder.record("backward FailEntry " + bizData.getBackwardOrderEntryIds());
            return null;
        }
    }

    /**
     * forward always throws. The T2 test shows backward then running for both entries, 3001 and
     * 3002.
     */
    public static class Throwing extends AbstractSplitAndRestructService {
        @Override
        public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                       SplitAndRestructArgs args) {
            throw new KDBizException("boom");
        }

        @Override
        public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                        SplitAndRestructArgs args) {
            Recorder.record("backward Throwing " + bizData.getBackwardOrderEntryIds());
            return null;
        }
    }

    /** Passes every entry; the extension {@link Ext} acts on its responses. */
    public static class Extended extends AbstractSplitAndRestructService {
        @Override
        public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                       SplitAndRestructArgs args) {
            return new SplitAndRestructServiceResponse(bizData.getOrderEntryIds());
        }
    }

    /** The tests' extension (subscriptions.properties): for Extended, new responses failing 3001 forward and noting 3002 backward. */
    public static class Ext extends SegResExtImpl implements ISplitAndRestructExtService {
        @Override
        public ISplitAndRestructExtService getISplitAndRestructService(AbstractSplitAndRestructService service) {
            return service instanceof Extended ? this : super.getISplitAndRestructService(service);
        }

        @Override
        public SplitAndRestructServiceResponse forward(SplitAndRestructContext context, AbstractSplitAndRestructService service,
                                                       SplitAndRestructServiceResponse response) {
            SplitAndRestructServiceResponse altered = new SplitAndRestructServiceResponse();
            altered.getEntryResultMap().put(3001L, Boolean.FALSE);
            return altered;
        }

        @Override
        public SplitAndRestructServiceResponse backward(SplitAndRestructContext context, AbstractSplitAndRestructService service,
                                                        SplitAndRestructServiceResponse response) {
            SplitAndRestructServiceResponse altered = new SplitAndRestructServiceResponse();
            altered.getEntryMessageMap().put(3002L, Collections.singletonList("undone by the extension"));
            return altered;
        }
    }

    @BeforeEach
    void seed() {
        Host.reset();
        Host.loadExample();
        // order 2002 was split from segres 1003 (entry 3002)
        Database.update("INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus) VALUES (2002, 'MO-2002', 'C')");
        link("pom_segresbill", 1003L, "pom_mftorder", 2002L);
    }

    /**
     * Returns the first column of the first row, and throws if the query returns no rows.
     */
    private static Object column(String sql) {
        return Database.query(sql).get(0).values().iterator().next();
    }

    @Test
    void failedEntryGoesBackwardAndItsBillsRollBack() {
        SplitAndRestructResponse response = run("T1");

        assertTrue(response.getResult());
        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(3001L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3002L));
        // The order of calls matters: backward for 3002 runs before order 2002 is unaudited and
        // then deleted.
        assertTrue(response.getEntryMessageMap().get(3002L).get(0).contains("FailEntry处理失败"));
        assertEquals(Arrays.asList("backward FailEntry [3002]", "operation unaudit on pom_mftorder [2002]",
                "operation delete on pom_mftorder [2002]"), Recorder.calls());
        // entry 3001 gave segres 1001 and 1002 (4 + 3) away; 3002 keeps its quantity
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) column("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = 3001")));
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) column("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = 3002")));
        // Bill 1002 moves to status B, while 1003, whose entry failed, stays at C.
        assertEquals("B", column("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1002"));
        assertEquals("C", column("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1003"));
    }

    @Test
    void throwingServiceFailsEveryEntryWithoutRollbackWhenNotConfigured() {
        // The exception fails every entry. Backward still runs, but no linked order is unaudited
        // or deleted, so quantities and bill statuses stay as seeded.
        SplitAndRestructResponse response = run("T2");

        assertFalse(response.getResult());
        // The message is passed as the failure text, so a mismatch shows what was actually
        // returned.
        assertTrue(response.getMessage().contains("分割改制微服务Throwing执行异常：boom"), response.getMessage());
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3001L));
        assertEquals(Arrays.asList("backward Throwing [3001, 3002]"), Recorder.calls());
        assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) column("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = 3001")));
        assertEquals("C", column("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1001"));
    }

    @Test
    void typeWithoutConfigurationFails() {
        // A type with no configuration stops before any service runs, so there is a fixed message
        // and no entry results.
        SplitAndRestructResponse response = run("NONE");

        assertFalse(response.getResult());
        assertEquals("分割改制的配置信息不存在，请检查配置后重试。", response.getMessage());
        assertTrue(response.getEntryResultMap().isEmpty());
    }

    @Test
    void theExtensionsResponsesReachTheResult() {
        SplitAndRestructResponse response = run("T3");

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3001L));
        // Entry 3002 ends up true although neither of Ext's responses marks it. Its only message
        // comes from Ext's backward response.
        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(3002L));
        assertEquals(Collections.singletonList("undone by the extension"), response.getEntryMessageMap().get(3002L));
    }

    @Test
    void heldBackRowsFollowTheWholeResultOfTheirEntrysGroup() {
        // Resetting here drops the example data, so seedOrder's order 500 is the only order in
        // play.
        Host.reset();
        seedOrder();
        // entry 9's ordinary row is of a type without configuration, so its held-back row 502 rolls
        // back; entry 10's held-back row 504 is the only row of type D
        segRes(501L, "NONE", 9L, 4);
        // remainingqtysr marks the held-back row of its entry.
        segRes(502L, "NONE", 9L, 1, "remainingqtysr", true);
        segRes(503L, "C", 10L, 4);
        segRes(504L, "D", 10L, 1, "remainingqtysr", true);
        save("pom_mftorder", "id", 599L, "billno", "MO-599");
        // Linking order 599 from bill 502 makes its deletion the proof that 502 was rolled back.
        link("pom_segresbill", 502L, "pom_mftorder", 599L);

        Map<String, SplitAndRestructResponse> responses = batch(501L, 502L, 503L, 504L);

        // Bill 502's group failed because 501's type has no configuration, so its order 599 was
        // removed.
        assertNull(load("pom_mftorder", 599L));
        // Type D's response lists a new order only for 504.
        assertEquals(Collections.singleton(504L), responses.get("D").getSegResNewOrderMap().keySet());
    }

    @Test
    void anEntryFailingInTheHeldBackRunFails() {
        Host.reset();
        seedOrder();
        // the held-back row's new order takes the number MO-12, already used
        save("standin_coderule", "entitynumber", "pom_mftorder", "prefix", "MO-", "seq", 10L);
        // An order already holds MO-12, so the held-back run's new order clashes with it when
        // saved.
        save("pom_mftorder", "billno", "MO-12");
        segRes(501L, "C", 9L, 4);
        segRes(502L, "C", 9L, 1, "remainingqtysr", true);

        SplitAndRestructResponse response = batch(501L, 502L).get("C");

        // Bill 501's run alone would not fail entry 9. The clash in the held-back run turns the
        // entry's whole result false.
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
    }
}
