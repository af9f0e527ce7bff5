/*
 * Runs whole batches of segmentation ("C") and restructure ("B") bills against order 500 from
 * SplitResTestData.seedOrder, whose entries 9 and 10 start at base quantity 40. batch returns one
 * response per type code. The overload with a leading "B" is used alongside the om_mftorder seed.
 * The tests follow each bill to its new order in getSegResNewOrderMap, that order's entries and
 * submitted component list, and the reduced source entry. They also check that a failure anywhere
 * leaves no new order, no component list, no added entry and no quantity change behind for its
 * entry.
 */
package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.batch;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.link;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.segRes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.SplitResTestData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Database;
import standin.Host;

class SplitAndRestructNewOrderServiceTest {

    @BeforeEach
    void seed() {
        Host.reset();
        SplitResTestData.seedOrder();
    }

    private static DynamicObject entry(DynamicObject order, int index) {
        // Returns the row at index in the order's treeentryentity collection. Index 0 is the new
        // order's only entry; index 2 is the by-product entry appended to order 500.
        return order.getDynamicObjectCollection("treeentryentity").get(index);
    }

    private static BigDecimal baseQty(long orderEntryId) {
        // Reads the quantity straight from the table, so it reflects what was saved rather than
        // any loaded object.
        return (BigDecimal) Database.query("SELECT fbaseqty FROM t_pom_mftorderentry WHERE fentryid = ?", orderEntryId).get(0).get("fbaseqty");
    }

    /** The component list of a new order entry: submitted, its rows. */
    private static DynamicObjectCollection stockRows(String stockEntity, DynamicObject newOrder) {
        // Looks up the component list whose orderentryid is the new order's first entry. It
        // asserts that list was submitted before returning its rows.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity, "id",
                new QFilter("orderentryid", "=", entry(newOrder, 0).getPkValue()).toArray());
        assertEquals("B", stocks[0].getString("billstatus"));
        return stocks[0].getDynamicObjectCollection("stockentry");
    }

    private static int count(String table) {
        // The count is aliased n but read back under "N".
        return ((Number) Database.query("SELECT COUNT(*) AS n FROM " + table).get(0).get("N")).intValue();
    }

    @Test
    void segmentationMakesANewOrderPerBillWithTheRowsStillToIssue() {
        // entry 9: 40 less 33 stocked in leaves exactly 4 + 3; entry 10 has 40 against 50
        Database.update("UPDATE t_pom_mftorderentry SET fstockinbaseqty = 33 WHERE fentryid = 9");
        segRes(501L, "C", 9L, 4);
        segRes(502L, "C", 9L, 3);
        segRes(503L, "C", 10L, 50);

        SplitAndRestructResponse response = batch(501L, 502L, 503L).get("C");

        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(9L));
        assertEquals(Collections.singletonList("可分割改制数量不足。"), response.getEntryMessageMap().get(10L));
        // Bill 503 fails on entry 10, so it gets no new order.
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), response.getSegResNewOrderMap().keySet());
        for (int i = 0; i < 2; i++) {
            // i = 0 gives bill 501 with 4, and i = 1 gives bill 502 with 3. This is why quantities
            // are compared against 4 - i.
            DynamicObject newOrder = load("pom_mftorder", response.getSegResNewOrderMap().get(501L + i).getPkValue());
            // With no coding rule seeded, a new order's billno is "mo_" followed by its own id.
            assertEquals("mo_" + newOrder.getPkValue(), newOrder.getString("billno"));
            assertEquals("C", newOrder.getString("billstatus"));
            assertEquals(2005L, entry(newOrder, 0).getLong("materielmasterid_id"));
            assertEquals(0, new BigDecimal(4 - i).compareTo(entry(newOrder, 0).getBigDecimal("baseqty")));
            DynamicObjectCollection rows = stockRows("pom_mftstock", newOrder);
            assertEquals(1, rows.size());
            // The new list's single row has the whole new quantity still to issue.
            assertEquals(0, new BigDecimal(4 - i).compareTo(rows.get(0).getBigDecimal("unissueqty")));
        }
        // Entry 9 drops from 40 to 33 once 4 and 3 are split off. Entry 10 is untouched.
        assertEquals(0, new BigDecimal(33).compareTo(baseQty(9L)));
        assertEquals(0, new BigDecimal(40).compareTo(baseQty(10L)));
        // Three orders: the source plus one per successful bill.
        assertEquals(3, count("t_pom_mftorder"));
        // the source entry's component list follows it down to 33
        for (DynamicObject row : load("pom_mftstock", 709L).getDynamicObjectCollection("stockentry")) {
            assertEquals(0, new BigDecimal(33).compareTo(row.getBigDecimal("demandqty")));
        }
    }

    @Test
    void aNewOrderThatFailsToSaveFailsItsEntryAndTheOthersGoOn() {
        // the coding rule's first number is the source order's own
        save("standin_coderule", "entitynumber", "pom_mftorder", "prefix", "MO-", "seq", 499L);
        segRes(501L, "C", 9L, 4);
        segRes(502L, "C", 10L, 4);

        SplitAndRestructResponse response = batch(501L, 502L).get("C");

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
        // The save failure text becomes entry 9's message. Entry 10 still succeeds.
        assertEquals("Bill number MO-500 already exists", response.getEntryMessageMap().get(9L).get(0));
        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(10L));
        assertEquals(Collections.singleton(502L), response.getSegResNewOrderMap().keySet());
        // The next number, MO-501, goes to 502. Entry 10 drops from 40 to 36, while entry 9 keeps
        // 40.
        assertEquals("MO-501", load("pom_mftorder", response.getSegResNewOrderMap().get(502L).getPkValue()).getString("billno"));
        assertEquals(0, new BigDecimal(40).compareTo(baseQty(9L)));
        assertEquals(0, new BigDecimal(36).compareTo(baseQty(10L)));
    }

    @Test
    void outsourcingOrderSegmentationMakesNewOutsourcingOrders() {
        // Resets again and reseeds with the outsourcing order and stock entities, replacing what
        // @BeforeEach wrote.
        Host.reset();
        SplitResTestData.seedOrder("om_mftorder", "om_mftstock");
        segRes(501L, "C", 9L, 4);
        segRes(502L, "C", 9L, 3);

        SplitAndRestructResponse response = batch("B", 501L, 502L).get("C");

        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(9L));
        for (int i = 0; i < 2; i++) {
            DynamicObject newOrder = load("om_mftorder", response.getSegResNewOrderMap().get(501L + i).getPkValue());
            assertEquals(0, new BigDecimal(4 - i).compareTo(entry(newOrder, 0).getBigDecimal("baseqty")));
            DynamicObjectCollection rows = stockRows("om_mftstock", newOrder);
            assertEquals(1, rows.size());
            assertEquals(0, new BigDecimal(4 - i).compareTo(rows.get(0).getBigDecimal("unissueqty")));
        }
        // The outsourcing source entry also ends at 40 - 4 - 3 = 33.
        assertEquals(0, new BigDecimal(33).compareTo(entry(load("om_mftorder", 500L), 0).getBigDecimal("baseqty")));
    }

    private static SplitAndRestructResponse restructure() {
        // Both bills restructure 30 into product 2006 with production material 3006. Bill 501
        // transfers cost material 2005 with batch L9, and bill 502 transfers 2006 with batch L10.
        // One test follows 501's success and the other follows 502's failure.
        segRes(501L, "B", 9L, 30, "pbmaterial", 2006L, "pbmftmaterial", 3006L, "pacostmaterial", 2005L, "pacostbatchno", "L9");
        segRes(502L, "B", 10L, 30, "pbmaterial", 2006L, "pbmftmaterial", 3006L, "pacostmaterial", 2006L, "pacostbatchno", "L10");
        return batch(501L, 502L).get("B");
    }

    @Test
    void productRestructureMakesTheNewProductAndTransfersTheCostMaterial() {
        SplitAndRestructResponse response = restructure();

        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(9L));
        DynamicObject newOrder = load("pom_mftorder", response.getSegResNewOrderMap().get(501L).getPkValue());
        // The new order's entry takes pbmaterial as its master material and pbmftmaterial as its
        // material.
        assertEquals(2006L, entry(newOrder, 0).getLong("materielmasterid_id"));
        assertEquals(3006L, entry(newOrder, 0).getLong("material_id"));
        DynamicObjectCollection rows = stockRows("pom_mftstock", newOrder);
        // The cost transfer row comes first and carries the bill's cost batch L9.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).getBoolean("costtransfer"));
        assertEquals("L9", rows.get(0).getString("batchno"));
        // The source order gains a third entry of product type "B" whose pid points back at source
        // entry 9.
        DynamicObject byProduct = entry(load("pom_mftorder", 500L), 2);
        assertEquals("B", byProduct.getString("producttype"));
        assertEquals(9L, byProduct.getLong("pid"));
        // Only one in-bill exists because only entry 9 succeeds. It is saved in status "C" with
        // lot L9.
        DynamicObject[] inBills = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", null);
        assertEquals(1, inBills.length);
        assertEquals("C", inBills[0].getString("billstatus"));
        assertEquals("L9", inBills[0].getDynamicObjectCollection("billentry").get(0).getString("lotnumber"));
        // Entry 9 drops from 40 to 40 - 30 = 10.
        assertEquals(0, BigDecimal.TEN.compareTo(baseQty(9L)));
    }

    @Test
    void aServiceFailingAfterTheNewOrdersWereMadeDeletesThem() {
        // the cost material of entry 10 is no joint product: the in-bill service fails it
        SplitAndRestructResponse response = restructure();

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(10L));
        assertEquals(Collections.singletonList("物料需开启可联副产品和启用批号才能进行成本结转。"), response.getEntryMessageMap().get(10L));
        // Bill 502's new order and its component list are deleted, so only 501's remain in the
        // counts. Entry 10 stays at 40.
        assertEquals(Collections.singleton(501L), response.getSegResNewOrderMap().keySet());
        assertEquals(2, count("t_pom_mftorder"));
        assertEquals(3, count("t_pom_mftstock"));
        assertEquals(0, new BigDecimal(40).compareTo(baseQty(10L)));
    }

    @Test
    void anOutsourcingRestructureWhoseInBillFailsTakesItsByProductEntryBackOut() {
        Host.reset();
        SplitResTestData.seedOrder("om_mftorder", "om_mftstock");
        // the in-bill's number is already used
        save("standin_coderule", "entitynumber", "im_mdc_omcmplinbill", "prefix", "IN-", "seq", 0L);
        save("im_mdc_omcmplinbill", "billno", "IN-1");
        segRes(501L, "B", 9L, 30, "pbmaterial", 2006L, "pbmftmaterial", 3006L, "pacostmaterial", 2005L, "pacostbatchno", "L9");

        SplitAndRestructResponse response = batch("B", 501L).get("B");

        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(9L));
        assertEquals("Bill number IN-1 already exists", response.getEntryMessageMap().get(9L).get(0));
        // The failure removes the by-product entry from order 500 and deletes the new outsourcing
        // order, leaving one order in the table.
        assertEquals(2, load("om_mftorder", 500L).getDynamicObjectCollection("treeentryentity").size());
        assertEquals(1, count("t_om_mftorder"));
    }

    @Test
    void heldBackRowsRunAfterTheirEntrySucceededWithoutTheChecks() {
        // 502 is held back on entry 9 and needs 5 of the 3 left separable after 501; 504 on entry 10
        // is held back behind 503, which fails, so its downstream order 599 is deleted
        Database.update("UPDATE t_pom_mftorderentry SET fstockinbaseqty = 33 WHERE fentryid = 9");
        segRes(501L, "C", 9L, 4);
        segRes(502L, "C", 9L, 5, "remainingqtysr", true);
        segRes(503L, "C", 10L, 50);
        segRes(504L, "C", 10L, 1, "remainingqtysr", true);
        save("pom_mftorder", "id", 599L, "billno", "MO-599");
        link("pom_segresbill", 504L, "pom_mftorder", 599L);

        Map<String, SplitAndRestructResponse> responses = batch(501L, 502L, 503L, 504L);

        // Held-back bills report under the same "C" response as the rest of the batch.
        assertEquals(Collections.singleton("C"), responses.keySet());
        assertEquals(Boolean.TRUE, responses.get("C").getEntryResultMap().get(9L));
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), responses.get("C").getSegResNewOrderMap().keySet());
        // 40 - 4 - 5 = 31. This shows 502 was split off despite exceeding the 3 left.
        assertEquals(0, new BigDecimal(31).compareTo(baseQty(9L)));
        // Order 599, linked downstream from 504, is deleted because 504's entry failed.
        assertNull(load("pom_mftorder", 599L));
    }
}
