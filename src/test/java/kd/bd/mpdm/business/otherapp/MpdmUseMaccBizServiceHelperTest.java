/*
 * Checks that the cost-accounting lookups split their id lists into chunks of 500, make one
 * recorded call per chunk and merge the results in chunk order. Empty or missing arguments must
 * fail early or return empty without any call.
 */
package kd.bd.mpdm.business.otherapp;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Recorder;

class MpdmUseMaccBizServiceHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    private static List<Long> ids(int count) {
        List<Long> ids = new ArrayList<>();
        for (long i = 1; i <= count; i++) {
            ids.add(i);
        }
        return ids;
    }

    /**
     * 1200 ids make three calls: 500, 500 and 200. Org 1 comes from the first chunk and org 1200
     * from the last, so they appear in that order. Org 2 is left out because its view type is 20.
     */
    @Test
    void startCostAccountInfoIsQueriedInChunksOf500AndJoinedInOrder() {
        save("standin_startcostaccount", "org", 1200L, "orgviewtype", "10", "costaccount", 7L, "startperiod", 202401L);
        save("standin_startcostaccount", "org", 1L, "orgviewtype", "10", "costaccount", 8L, "startperiod", 202402L);
        save("standin_startcostaccount", "org", 2L, "orgviewtype", "20", "costaccount", 9L, "startperiod", 202403L);
        List<Map<String, Object>> rows = MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(ids(1200), "10");
        assertEquals("[{costaccount=8, org=1, startperiod=202402}, {costaccount=7, org=1200, startperiod=202401}]",
                rows.stream().map(TreeMap::new).collect(Collectors.toList()).toString());
        assertEquals(3, Recorder.calls().size());
    }

    /**
     * Ids 1 to 501 take two calls; the one-argument form with ids 1 and 2 takes a third.
     */
    @Test
    void costObjectsAreMergedOverChunksWithAndWithoutTheCloseFlag() {
        save("standin_costobject", "id", 71L, "srcbilltype", "pom_mftorder", "srcentryid", 501L, "closed", true);
        save("standin_costobject", "id", 72L, "srcbilltype", "pom_mftorder", "srcentryid", 1L, "closed", true);
        save("standin_costobject", "id", 73L, "srcbilltype", "pom_mftorder", "srcentryid", 1L, "closed", false);
        save("standin_costobject", "id", 74L, "srcbilltype", "om_mftorder", "srcentryid", 2L, "closed", true);
        assertEquals("{1=[72], 501=[71]}",
                new TreeMap<>(MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(ids(501), "pom_mftorder", Boolean.TRUE)).toString());
        // Without the flag, open object 73 is returned beside closed 72 for the same entry.
        assertEquals(Arrays.asList(72L, 73L), MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(ids(2), "pom_mftorder").get(1L));
        assertEquals(3, Recorder.calls().size());
    }

    /**
     * A null id list throws, while an empty list or an empty bill type just returns an empty map;
     * none of them calls out.
     */
    @Test
    void missingArgumentsMakeNoCall() {
        assertThrows(KDBizException.class, () -> MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(null, "10"));
        assertTrue(MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(new ArrayList<>(), "pom_mftorder").isEmpty());
        assertTrue(MpdmUseMaccBizServiceHelper.getCostObjectBySrcBill(ids(3), "", Boolean.FALSE).isEmpty());
        assertTrue(Recorder.calls().isEmpty());
    }
}
