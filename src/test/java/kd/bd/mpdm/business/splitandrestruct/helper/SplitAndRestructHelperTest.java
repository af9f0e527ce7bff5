package kd.bd.mpdm.business.splitandrestruct.helper;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.link;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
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

    @BeforeEach
    void seed() {
        Host.reset();
        Host.loadExample();
        // order 2002 was split from segres 1003 (entry 3002)
        Database.update("INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus) VALUES (2002, 'MO-2002', 'C')");
        link("pom_segresbill", 1003L, "pom_mftorder", 2002L);
    }

    private static Object column(String sql) {
        return Database.query(sql).get(0).values().iterator().next();
    }

    @Test
    void failedEntryGoesBackwardAndItsBillsRollBack() {
        SplitAndRestructResponse response = run("T1");

        assertTrue(response.getResult());
        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(3001L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3002L));
        assertTrue(response.getEntryMessageMap().get(3002L).get(0).contains("FailEntry处理失败"));
        assertEquals(Arrays.asList("backward FailEntry [3002]", "operation unaudit on pom_mftorder [2002]",
                "operation delete on pom_mftorder [2002]"), Recorder.calls());
        // entry 3001 gave segres 1001 and 1002 (4 + 3) away; 3002 keeps its quantity
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) column("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = 3001")));
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) column("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = 3002")));
        assertEquals("B", column("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1002"));
        assertEquals("C", column("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1003"));
    }

    @Test
    void throwingServiceFailsEveryEntryWithoutRollbackWhenNotConfigured() {
        SplitAndRestructResponse response = run("T2");

        assertFalse(response.getResult());
        assertTrue(response.getMessage().contains("分割改制微服务Throwing执行异常：boom"), response.getMessage());
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3001L));
        assertEquals(Arrays.asList("backward Throwing [3001, 3002]"), Recorder.calls());
        assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) column("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = 3001")));
        assertEquals("C", column("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1001"));
    }

    @Test
    void typeWithoutConfigurationFails() {
        SplitAndRestructResponse response = run("NONE");

        assertFalse(response.getResult());
        assertEquals("分割改制的配置信息不存在，请检查配置后重试。", response.getMessage());
        assertTrue(response.getEntryResultMap().isEmpty());
    }
}
