/*
 * Pushes manufacturing order 2001 (tree entries 3101 with lot L1 and 3102 with lot L2) into
 * im_mdc_mftmanuinbill through rule mftorder_manuinbill and checks the targets and how failures
 * are reported. pushBill and its overload append targets to a caller's list and, for each source
 * bill that fails, mark its order entries false in the shared response, add a message and remove
 * those entries from bizData. pushBillById and pushBillByEntryId return the targets instead and
 * throw on failure. OpErrorUtils.invokeBillOp then takes the pushed targets through their
 * operations.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Database;
import standin.Host;
import standin.Recorder;

class BillPushUtilsTest {

    private static final String ORDER = "pom_mftorder";
    private static final String IN_BILL = "im_mdc_mftmanuinbill";
    private static final String RULE = "mftorder_manuinbill";

    /**
     * JUnit builds a new test instance per test, so response and bizData start empty in every
     * test.
     */
    private final SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
    private final SplitAndRestructBizData bizData = new SplitAndRestructBizData();

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject order = set(BusinessDataServiceHelper.newDynamicObject(ORDER), "id", 2001L, "billno", "MO-1");
        set(order.getDynamicObjectCollection("treeentryentity").addNew(), "id", 3101L, "batchno", "L1");
        set(order.getDynamicObjectCollection("treeentryentity").addNew(), "id", 3102L, "batchno", "L2");
        SaveServiceHelper.save(new DynamicObject[]{order});
        // Order entry ids 3001 and 3002 differ from the tree entry ids 3101 and 3102; pushBill
        // links them only through its map from source bill to order entries.
        bizData.getOrderEntryIds().addAll(Arrays.asList(3001L, 3002L));
    }

    @Test
    void pushMakesOneTargetFromTheSelectedEntryAndLinksIt() {
        List<DynamicObject> targets = new ArrayList<>();
        // Arguments: a map from source entry 3101 to its bill 2001 selects which rows are pushed,
        // and the map from bill 2001 to order entry 3001 says whom to blame on failure.
        BillPushUtils.pushBill(ORDER, IN_BILL, RULE, "treeentryentity", Collections.singletonMap(3101L, 2001L), targets,
                Collections.singletonMap(2001L, Collections.singleton(3001L)), response, bizData);

        assertEquals(1, targets.size());
        DynamicObject entry = targets.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(1, targets.get(0).getDynamicObjectCollection("billentry").size());
        // manuentryid carries the source tree entry id, and lotnumber takes that entry's batchno,
        // so only L1 appears.
        assertEquals(3101L, entry.getLong("manuentryid"));
        assertEquals("L1", entry.getString("lotnumber"));
        assertTrue(response.getEntryResultMap().isEmpty());
    }

    @Test
    void aFailedSourceBillIsReportedOnItsOrderEntries() {
        Map<Long, Long> rows = new HashMap<>();
        rows.put(3101L, 2001L);
        // Bill 2002 was never saved, so its push fails while bill 2001 still yields one target.
        rows.put(3999L, 2002L);
        Map<Long, Set<Long>> entriesOfBill = new HashMap<>();
        entriesOfBill.put(2001L, Collections.singleton(3001L));
        entriesOfBill.put(2002L, new HashSet<>(Arrays.asList(3002L, 3003L)));
        List<DynamicObject> targets = new ArrayList<>();
        BillPushUtils.pushBill(ORDER, IN_BILL, RULE, "treeentryentity", rows, targets, entriesOfBill, response, bizData);

        assertEquals(1, targets.size());
        // Both order entries of bill 2002 are marked false, the message names 2002, and 3002
        // leaves bizData; 3003 was never in it, so 3001 alone remains.
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3002L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3003L));
        assertFalse(response.getEntryResultMap().containsKey(3001L));
        assertTrue(response.getEntryMessageMap().get(3002L).get(0).contains("2002"));
        assertEquals(Collections.singleton(3001L), bizData.getOrderEntryIds());

        SplitAndRestructServiceResponse single = new SplitAndRestructServiceResponse();
        // The other overload takes the response before a map from each bill to one order entry;
        // with rule "unknown" the push fails, 3001 is marked false and removed, and bizData ends
        // empty.
        BillPushUtils.pushBill(ORDER, IN_BILL, "unknown", "", Collections.singletonMap(2001L, 0L), new ArrayList<>(),
                single, Collections.singletonMap(2001L, 3001L), bizData);
        assertEquals(Collections.singletonMap(3001L, false), single.getEntryResultMap());
        assertTrue(bizData.getOrderEntryIds().isEmpty());
    }

    @Test
    void pushByIdLoadsTheTargetsThrowsOnFailureAndSkipsEmptyInput() {
        List<DynamicObject> targets = BillPushUtils.pushBillById(Collections.singletonList(2001L), RULE, ORDER, IN_BILL, true);
        // Both tree entries of order 2001 become entries of one target, which is saved with status
        // "A" and linked back to the order in the BOTP tracker.
        assertEquals(2, targets.get(0).getDynamicObjectCollection("billentry").size());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(targets.get(0).getPkValue(), IN_BILL).getString("billstatus"));
        assertEquals(Collections.singleton(targets.get(0).getPkValue()),
                BFTrackerServiceHelper.findTargetBills(ORDER, new Long[]{2001L}).get(IN_BILL));

        // Bill 2009 does not exist, and this method throws KDBizException rather than writing to a
        // response.
        assertThrows(KDBizException.class, () -> BillPushUtils.pushBillByEntryId(Collections.singletonMap(3101L, 2009L),
                RULE, ORDER, IN_BILL, "treeentryentity", false));

        // Clearing the recorder first means the empty check counts only calls made for the empty
        // map, and there must be none.
        Recorder.clear();
        assertTrue(BillPushUtils.pushBillByEntryId(new HashMap<>(), RULE, ORDER, IN_BILL, "treeentryentity", false).isEmpty());
        assertTrue(Recorder.calls().isEmpty());
    }

    @Test
    void twoInBillsPushedFromOneOrderAreBothSaved() {
        List<DynamicObject> targets = new ArrayList<>();
        Map<Long, Long> billToOrderEntry = new HashMap<>();
        for (long entry = 3101L; entry <= 3102L; entry++) {
            if (entry == 3102L) {
                // A code rule with prefix "IN-" and sequence 0 is saved only before the second
                // push, so the second target's number comes from it, "IN-1", and differs from the
                // first.
                save("standin_coderule", "entitynumber", IN_BILL, "prefix", "IN-", "seq", 0L);
            }
            BillPushUtils.pushBill(ORDER, IN_BILL, RULE, "treeentryentity", Collections.singletonMap(entry, 2001L), targets,
                    Collections.singletonMap(2001L, Collections.singleton(entry - 100L)), response, bizData);
            // Maps the pk of the target just appended to its order entry; entry minus 100 gives
            // 3001 for 3101 and 3002 for 3102.
            billToOrderEntry.put((Long) targets.get(targets.size() - 1).getPkValue(), entry - 100L);
        }
        OpErrorUtils.invokeBillOp(targets, response, billToOrderEntry, IN_BILL, bizData);

        assertTrue(response.getEntryResultMap().isEmpty());
        // Both pushed in-bills pass save, submit and audit, leaving two rows with status "C" and
        // no failed order entries.
        assertEquals(2, Database.query("SELECT fid FROM t_im_mdc_mftmanuinbill WHERE fbillstatus = 'C'").size());
        assertEquals("IN-1", load(IN_BILL, targets.get(1).getPkValue()).getString("billno"));
    }
}
