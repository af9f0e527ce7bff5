/*
 * Tests how OpErrorUtils runs bill operations and reports their failures. invokeBillOp saves,
 * submits and audits the given bills in that order, each step as one call over all bills still
 * going. Each bill that fails is mapped through billToOrderEntry to its order entry, which is
 * marked false with the error message in the response and removed from bizData's order entries.
 * addErrorInfo applies the same reporting to a given OperationResult. Every test starts with bills
 * 7001 and 7002 owned by order entries 3001 and 3002, both still in bizData.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Database;
import standin.Host;
import standin.Recorder;

class OpErrorUtilsTest {

    private final SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
    private final SplitAndRestructBizData bizData = new SplitAndRestructBizData();
    /**
     * Bill id to order entry id; a failed bill is looked up here to find which order entry to
     * mark.
     */
    private final Map<Long, Long> billToOrderEntry = new HashMap<>();

    @BeforeEach
    void seed() {
        Host.reset();
        bizData.getOrderEntryIds().addAll(Arrays.asList(3001L, 3002L));
        billToOrderEntry.put(7001L, 3001L);
        billToOrderEntry.put(7002L, 3002L);
    }

    /**
     * An unsaved pom_mftorder whose bill number is "MO-" plus its id, so two bills never share a
     * number unless a test forces it.
     */
    private static DynamicObject bill(long id) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("id", id);
        bill.set("billno", "MO-" + id);
        return bill;
    }

    @Test
    void billsAreSavedSubmittedAndAudited() {
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(bill(7001L), bill(7002L)));

        OpErrorUtils.invokeBillOp(bills, response, billToOrderEntry, "pom_mftorder", bizData);

        // One recorded call per operation, each covering both ids, in the order save, submit,
        // audit.
        assertEquals(Arrays.asList("operation save on pom_mftorder [7001, 7002]", "operation submit on pom_mftorder [7001, 7002]",
                "operation audit on pom_mftorder [7001, 7002]"), Recorder.calls());
        assertEquals(2, Database.query("SELECT fid FROM t_pom_mftorder WHERE fbillstatus = 'C'").size());
        assertTrue(response.getEntryResultMap().isEmpty());
    }

    @Test
    void failedBillsMarkEachItsOwnOrderEntry() {
        OpErrorUtils.invokeBillOp(new ArrayList<>(Arrays.asList(bill(7001L), bill(7002L))), response, billToOrderEntry,
                "pom_mftorder", bizData);
        // Auditing bills that invokeBillOp already audited fails once per bill, which gives
        // addErrorInfo two errors to report.
        OperationResult auditAgain = OperationServiceHelper.executeOperate("audit", "pom_mftorder", new Object[] {7001L, 7002L},
                null);

        OpErrorUtils.addErrorInfo(auditAgain, response, billToOrderEntry, "pom_mftorder", bizData);

        assertEquals(2, auditAgain.getAllErrorOrValidateInfo().size());
        for (IOperateInfo error : auditAgain.getAllErrorOrValidateInfo()) {
            Long orderEntryId = billToOrderEntry.get((Long) error.getPkValue());
            assertEquals(Boolean.FALSE, response.getEntryResultMap().get(orderEntryId));
            // Each order entry gets exactly its own bill's message, not its neighbour's.
            assertEquals(Collections.singletonList(error.getMessage()), response.getEntryMessageMap().get(orderEntryId));
        }
        assertTrue(bizData.getOrderEntryIds().isEmpty());
    }

    @Test
    void billWhoseNumberIsUsedFailsItsSaveAndMarksItsOrderEntry() {
        DynamicObject other = bill(7009L);
        // Bill 7009 takes number MO-7002, so saving the new bill 7002 fails on a duplicate number.
        other.set("billno", "MO-7002");
        SaveServiceHelper.save(new DynamicObject[] {other});

        OpErrorUtils.invokeBillOp(new ArrayList<>(Arrays.asList(bill(7001L), bill(7002L))), response, billToOrderEntry,
                "pom_mftorder", bizData);

        // Only 3002 is marked; bill 7001 still goes on through submit and audit, so one bill
        // reaches "C", while 7009 was only saved.
        assertEquals(Collections.singletonMap(3002L, false), response.getEntryResultMap());
        assertEquals("Bill number MO-7002 already exists", response.getEntryMessageMap().get(3002L).get(0));
        assertEquals(Collections.singleton(3001L), bizData.getOrderEntryIds());
        assertEquals(1, Database.query("SELECT fid FROM t_pom_mftorder WHERE fbillstatus = 'C'").size());
    }
}
