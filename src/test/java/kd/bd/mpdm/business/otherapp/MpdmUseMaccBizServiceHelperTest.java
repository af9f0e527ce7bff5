package kd.bd.mpdm.business.otherapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import standin.Dispatch;
import standin.Host;
import standin.Recorder;

class MpdmUseMaccBizServiceHelperTest {

    private final List<Integer> chunkSizes = new ArrayList<>();

    @BeforeEach
    void setUp() {
        Host.reset();
        // The cost-accounting services answer one row per org, and one cost object per entry (id + 1).
        Dispatch.register("macc", "cad", "StartCostAccountService", "queryStartCostAccountInfoList", args -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object org : (List<?>) args[0]) {
                Map<String, Object> row = new HashMap<>();
                row.put("org", org);
                row.put("viewType", args[1]);
                rows.add(row);
            }
            chunkSizes.add(((List<?>) args[0]).size());
            return rows;
        });
        Dispatch.register("macc", "cad", "costObjectService", "getCostObjectBySrcBill", args -> {
            Map<Long, List<Long>> objects = new HashMap<>();
            for (Object id : (List<?>) args[0]) {
                objects.put((Long) id, Collections.singletonList((Long) id + 1));
            }
            chunkSizes.add(((List<?>) args[0]).size());
            return objects;
        });
    }

    private static List<Long> ids(int count) {
        List<Long> ids = new ArrayList<>();
        for (long i = 1; i <= count; i++) {
            ids.add(i);
        }
        return ids;
    }

    @Test
    void startCostAccountInfoIsQueriedInChunksOf500AndJoinedInOrder() {
        List<Map<String, Object>> rows = MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(ids(1200), "10");
        assertEquals(1200, rows.size());
        assertEquals(1200L, rows.get(1199).get("org"));
        assertEquals("10", rows.get(0).get("viewType"));
        assertEquals("[500, 500, 200]", chunkSizes.toString());
    }

    @Test
    void costObjectsAreMergedOverChunksWithAndWithoutTheCloseFlag() {
        Map<Long, List<Long>> objects = MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(ids(501), "pom_mftorder", Boolean.TRUE);
        assertEquals(501, objects.size());
        assertEquals(Collections.singletonList(502L), objects.get(501L));
        assertEquals(2, MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(ids(2), "pom_mftorder").size());
        assertEquals("[500, 1, 2]", chunkSizes.toString());
    }

    @Test
    void missingArgumentsMakeNoCall() {
        assertThrows(KDBizException.class, () -> MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(null, "10"));
        assertTrue(MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(new ArrayList<>(), "pom_mftorder").isEmpty());
        assertTrue(MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(ids(3), "", Boolean.FALSE).isEmpty());
        assertTrue(Recorder.calls().isEmpty());
    }
}
