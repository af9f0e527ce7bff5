/*
 * Drives SplitStockService directly with hand-built SplitAndRestructBizData instead of a full run.
 * The seed writes new order 600, whose entry 19 (base 10, project 901) was split from source entry
 * 9 for bill 501. It also writes source component list 7001 with rows at operations 0010, 0030 and
 * 0040, and unsubmitted new list 7002 with one 0010 row. service builds a context from
 * SplitAndRestructService's config for the given type and calls init. forward first saves bill
 * 501, split at operation 803, and then runs the forward pass. Tests check which rows land in
 * 7002, whether it is submitted, and how a failure is reported.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.registerRequireType;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.mftorder.SplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class SplitStockServiceTest {

    /**
     * JUnit creates a new instance per test, so each test gets fresh biz data and removals in one
     * test cannot leak into another.
     */
    private final SplitAndRestructBizData bizData = new SplitAndRestructBizData();

    @BeforeEach
    void seed() {
        Host.reset();
        save("bos_org", "id", 100L, "fisaccounting", true);
        save("bd_measureunits", "id", 12L, "precision", 2, "precisionaccount", "1");
        save("bd_material", "id", 2005L, "number", "M2005");
        save("bd_material", "id", 2006L, "number", "M2006");
        // Only material 2005 has production info at org 100. The forward(2006L) tests rely on 2006
        // having none.
        save("bd_materialmftinfo", "id", 3005L, "masterid", 2005L, "createorg", 100L, "mftunit", 12L, "isquotacontrol", true);
        save("mpdm_transactiontype", "id", 10L);
        save("bd_invisolation", "id", 61L, "number", "bdproject");
        save("pmpd_project", "id", 901L);
        DynamicObject requireType = BusinessDataServiceHelper.newDynamicObject("bd_requiretype");
        requireType.set("id", 77L);
        // Require type 77 carries isolation 61, whose number is bdproject. The cost row later
        // shows entry 19's project 901 under entrybdproject.
        requireType.getDynamicObjectCollection("invisolation").addNew().set("fbasedataid", 61L);
        SaveServiceHelper.save(new DynamicObject[]{requireType});
        registerRequireType();
        // Operations 0010 and 0030 are in status "A" and 0040 is in "F". One test moves 803 to "F"
        // so that no source row is pushed.
        for (Object[] opr : new Object[][]{{801L, "0010", "A"}, {803L, "0030", "A"}, {804L, "0040", "F"}}) {
            save("pom_manftech_f7", "id", opr[0], "oprno", opr[1], "oprparent", "1", "oprstatus", opr[2]);
        }
        DynamicObject newOrder = set(BusinessDataServiceHelper.newDynamicObject("pom_mftorder"), "id", 600L, "org", 100L);
        set(newOrder.getDynamicObjectCollection("treeentryentity").addNew(), "id", 19L, "baseqty", BigDecimal.TEN, "bdproject", 901L);
        SaveServiceHelper.save(new DynamicObject[]{newOrder});
        DynamicObject oldStock = stock(7001L, 9L, "C");
        // The source rows demand 10 at 0010, 10 at 0030 with 2 already issued, and 5 at the ended
        // 0040.
        row(oldStock, "0010", 801L, 10, 0);
        row(oldStock, "0030", 803L, 10, 2);
        row(oldStock, "0040", 804L, 5, 0);
        SaveServiceHelper.save(new DynamicObject[]{oldStock});
        // The new list starts in status "A", the status submit requires.
        DynamicObject newStock = stock(7002L, 19L, "A");
        row(newStock, "0010", 801L, 1, 0);
        SaveServiceHelper.save(new DynamicObject[]{newStock});

        // The maps tie new entry 19 back to source entry 9 and to bill 501, and tie 501 to order
        // 600. Results and failures are reported under 9, not 19.
        bizData.getOrderEntryIds().add(9L);
        bizData.getNewOrderEntryMap().put(9L, Collections.singletonList(newOrder.getDynamicObjectCollection("treeentryentity").get(0)));
        bizData.getOrderEntryToSegSplit().put(19L, 501L);
        bizData.getOrderEntryReflexMap().put(19L, 9L);
        bizData.getSegSplitToNewOrder().put(501L, newOrder);
    }

    private static DynamicObject stock(long id, long orderEntryId, String status) {
        return set(BusinessDataServiceHelper.newDynamicObject("pom_mftstock"), "id", id, "orderentryid", orderEntryId,
                "org", 100L, "billstatus", status, "baseqty", BigDecimal.TEN, "transactiontypeid", 10L);
    }

    private static void row(DynamicObject stock, String oprNo, long opr, int demand, int issued) {
        set(stock.getDynamicObjectCollection("stockentry").addNew(), "processseq", "1", "oprno", oprNo, "manftechentryid", opr,
                "qtytype", "A", "useratio", new BigDecimal(100), "qtynumerator", BigDecimal.ONE, "qtydenominator", BigDecimal.ONE,
                "standqty", new BigDecimal(demand), "demandqty", new BigDecimal(demand), "actissueqty", new BigDecimal(issued));
    }

    private SplitAndRestructServiceResponse forward(long costMaterial) {
        // The split and pre-split operations are both 803, the 0030 row. The cost supplier org is
        // 100 and the batch is L1.
        save("pom_segresbill", "id", 501L, "org", 100L, "pasplitoprno", 803L, "papresplitoprno", 803L, "pacostmaterial", costMaterial,
                "pacostorg", 100L, "pacostbatchno", "L1");
        return service("C").forward(request("C"), bizData, new SplitAndRestructArgs());
    }

    private static SplitAndRestructRequest request(String type) {
        SplitAndRestructRequest request = new SplitAndRestructRequest();
        request.setSplitAndRestructType(type);
        // The bill is loaded from storage, so it must already be saved.
        request.setSplitAndRestructList(Collections.singletonList(load("pom_segresbill", 501L)));
        return request;
    }

    private static SplitStockService service(String type) {
        SplitAndRestructContext context = new SplitAndRestructContext();
        // The context has to be configured for the entity and type before init reads it.
        SplitAndRestructService.setSplitAndRestructConfig("pom_mftorder", type, context);
        SplitStockService service = new SplitStockService();
        service.init(context);
        return service;
    }

    @Test
    void rowsStillToIssueFromTheSplitOperationOnAndTheCostTransferRowAreSubmitted() {
        SplitAndRestructServiceResponse response = forward(2005L);

        // Success is reported under source entry 9 alone.
        assertEquals(Collections.singletonMap(9L, Boolean.TRUE), response.getEntryResultMap());
        DynamicObject newStock = load("pom_mftstock", 7002L);
        assertEquals("B", newStock.getString("billstatus"));
        DynamicObjectCollection rows = newStock.getDynamicObjectCollection("stockentry");
        // 7002 ends with the cost transfer row plus the 0030 row pushed from the source list.
        assertEquals(2, rows.size());
        DynamicObject costRow = rows.get(0);
        assertTrue(costRow.getBoolean("costtransfer"));
        assertEquals("L1", costRow.getString("batchno"));
        // The supplier is the bill's cost org 100, and standqty 10 matches entry 19's base
        // quantity.
        assertEquals(100L, costRow.getLong("supplierid_id"));
        assertEquals(901L, costRow.getLong("entrybdproject_id"));
        assertEquals(0, BigDecimal.TEN.compareTo(costRow.getBigDecimal("standqty")));
        DynamicObject pushed = rows.get(1);
        // The pushed row is numbered 2, after the cost row.
        assertEquals(2, pushed.getInt("seq"));
        assertEquals("0030", pushed.getString("oprno"));
        assertEquals(0, BigDecimal.TEN.compareTo(pushed.getBigDecimal("standqty")));
        // the 2 issued on the source row stay there: the new order has issued nothing
        assertEquals(0, BigDecimal.ZERO.compareTo(pushed.getBigDecimal("actissueqty")));
        // The full 10 is still to issue.
        assertEquals(0, BigDecimal.TEN.compareTo(pushed.getBigDecimal("unissueqty")));
    }

    @Test
    void aFailedSubmitFailsTheSourceEntryAndSendsItBackward() {
        // Submitting 7002 beforehand leaves it in "B", so the service's submit fails.
        SaveServiceHelper.save(new DynamicObject[]{set(load("pom_mftstock", 7002L), "billstatus", "B")});

        SplitAndRestructServiceResponse response = forward(2005L);

        assertEquals(Collections.singletonMap(9L, Boolean.FALSE), response.getEntryResultMap());
        assertTrue(response.getEntryMessageMap().get(9L).get(0).startsWith("组件清单:submit needs billstatus A"),
                response.getEntryMessageMap().toString());
        // The failed entry moves from getOrderEntryIds to getBackwardOrderEntryIds, ready for the
        // backward pass.
        assertEquals(Collections.singleton(9L), bizData.getBackwardOrderEntryIds());
        assertTrue(bizData.getOrderEntryIds().isEmpty());
    }

    @Test
    void aCostMaterialWithoutProductionInfoKeepsTheStockUnsubmitted() {
        // Material 2006 has no production info. The message ends with its number, and 7002 is not
        // submitted.
        SplitAndRestructServiceResponse response = forward(2006L);

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
        assertTrue(response.getEntryMessageMap().get(9L).get(0).endsWith("请检查：[[M2006]]。"), response.getEntryMessageMap().toString());
        assertEquals("A", load("pom_mftstock", 7002L).getString("billstatus"));
    }

    @Test
    void aCostMaterialWithoutProductionInfoKeepsTheStockUnsubmittedWhenNothingIsPushed() {
        // the row still to issue is at an ended operation, so nothing is pushed from the source list
        SaveServiceHelper.save(new DynamicObject[]{set(load("pom_manftech_f7", 803L), "oprstatus", "F")});

        // The service still fails and leaves 7002 unsubmitted when no source row is pushed.
        SplitAndRestructServiceResponse response = forward(2006L);

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
        assertEquals("A", load("pom_mftstock", 7002L).getString("billstatus"));
    }

    @Test
    void aRestructureFromInventoryWithoutProductionMaterialGetsItsCostRowWhenLossIsConsidered() {
        // Loss is considered on transaction type 10. The bill sets pbmaterial 2005 and supply org
        // 100 but no cost material.
        SaveServiceHelper.save(new DynamicObject[]{set(load("mpdm_transactiontype", 10L), "isconsiderloss", true)});
        save("pom_segresbill", "id", 501L, "org", 100L, "pbmaterial", 2005L, "pbsupplyorg", 100L, "pacostbatchno", "L1");
        // The list is supplied through getEntryToStock, and the test reads the result back from
        // that same map.
        bizData.setEntryToStock(Collections.singletonMap(19L, load("pom_mftstock", 7002L)));

        service("A").genRroOrderEntry(request("A"), bizData, new SplitAndRestructArgs());

        DynamicObjectCollection rows = bizData.getEntryToStock().get(19L).getDynamicObjectCollection("stockentry");
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).getBoolean("costtransfer"));
        // The cost row is appended after the existing 0010 row. Its demand of 10 equals entry 19's
        // base quantity.
        assertEquals(0, BigDecimal.TEN.compareTo(rows.get(1).getBigDecimal("demandqty")));
    }
}
