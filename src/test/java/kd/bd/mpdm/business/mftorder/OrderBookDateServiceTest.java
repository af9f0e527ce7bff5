/*
 * Checks how OrderBookDateService derives book dates from the production close of org 200
 * (2024-01-31) and the inventory close of org 300 (2024-02-29). The earliest allowed book date is
 * the day after the later close, 2024-03-01. queryBookDate and queryBookDateWithCompare test a
 * candidate date against those closes and against the entry's own begin and close book dates.
 * modBookDate writes close or begin book dates onto the order entries for the shut and beginwork
 * actions, and for an initial bill also into the linked log bills.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.mftorder.MftOrderData.d;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class OrderBookDateServiceTest {

    @BeforeEach
    void seed() {
        Host.reset();
        MftOrderData.seedOrgs();
    }

    @Test
    void bookDatesComeFromTheProductionAndInventoryCloses() {
        Map<Long, Date> production = OrderBookDateService.queryProductOrgAndBookDateMap(Collections.singleton(200L));
        Map<Long, Date> inventory = OrderBookDateService.queryMaxInvOrgAndBookDateMap(Collections.singleton(300L));
        assertEquals(Collections.singletonMap(200L, d("2024-01-31")), production);
        assertEquals(Collections.singletonMap(300L, d("2024-02-29")), inventory);
        // The later of the two closes wins. Passing 0 for an org leaves that side out, and with
        // both 0 the result is null.
        assertEquals(d("2024-02-29"), OrderBookDateService.queryMaxBookDate(200L, 300L, production, inventory));
        assertEquals(d("2024-01-31"), OrderBookDateService.queryMaxBookDate(200L, 0L, production, inventory));
        assertNull(OrderBookDateService.queryMaxBookDate(0L, 0L, production, inventory));
        // 2024-02-10 is before 2024-03-01, the day after the later close, so that day is returned.
        // 2024-03-05 08:00 is later and comes back unchanged, time of day included.
        assertEquals(d("2024-03-01"), OrderBookDateService.queryBookDate(200L, 300L, production, inventory, d("2024-02-10")));
        assertEquals(d("2024-03-05 08:00:00"), OrderBookDateService.queryBookDate(200L, 300L, production, inventory, d("2024-03-05 08:00:00")));
        assertTrue(OrderBookDateService.queryProductOrgAndBookDateMap(Collections.emptySet()).isEmpty());
        // Org 300 has only an inventory close, so the production query finds nothing for it.
        assertTrue(OrderBookDateService.queryProductOrgAndBookDateMap(Collections.singleton(300L)).isEmpty());
    }

    @Test
    void bookDateWithCompareKeepsTheEntrysBeginAndCloseOrder() {
        DynamicObject order = MftOrderData.seedOrder(false);
        Map<Long, Date> production = OrderBookDateService.queryProductOrgAndBookDateMap(Collections.singleton(200L));
        Map<Long, Date> inventory = OrderBookDateService.queryMaxInvOrgAndBookDateMap(Collections.singleton(300L));
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").get(0);
        // The entry now has close book date 2024-03-03 and begin book date 2024-03-04, the dates
        // the compare checks against.
        MftOrderData.set(entry, "closebookdate", "2024-03-03", "beginbookdate", "2024-03-04");
        Date time = d("2024-03-05 08:00:00");
        // A begin book date of 2024-03-05 would fall after the close book date 2024-03-03, so the
        // result is null. The same time as a close book date is after the begin date and is
        // accepted.
        assertNull(OrderBookDateService.queryBookDateWithCompare(order, entry, production, inventory, time, "beginbookdate", false, null, false));
        assertEquals(time, OrderBookDateService.queryBookDateWithCompare(order, entry, production, inventory, time, "closebookdate", false, null, false));
        Date early = d("2024-03-02");
        // As a close book date, 2024-03-02 precedes the begin date 2024-03-04. The result is null,
        // or the begin date itself when the last flag is set.
        assertNull(OrderBookDateService.queryBookDateWithCompare(order, entry, production, inventory, early, "closebookdate", false, null, false));
        assertEquals(d("2024-03-04"), OrderBookDateService.queryBookDateWithCompare(order, entry, production, inventory, early, "closebookdate", false, null, true));
        // With the flag set, the extra date is held against 2024-03-01: 2024-02-29 23:00 gives
        // null, while 2024-03-01 lets the time through.
        assertNull(OrderBookDateService.queryBookDateWithCompare(order, entry, production, inventory, time, "closebookdate", true, d("2024-02-29 23:00:00"), false));
        assertEquals(time, OrderBookDateService.queryBookDateWithCompare(order, entry, production, inventory, time, "closebookdate", true, d("2024-03-01"), false));
    }

    @Test
    void shutSetsTheCloseBookDateFromTheLatestAuditedDownstreamBookDate() {
        MftOrderData.seedOrder(false);
        // Both entries have begin book date 2024-02-05, and their audited downstream bills are
        // dated 2024-02-25 and 2024-02-27.
        MftOrderData.setEntry(1L, "beginbookdate", "2024-02-05");
        MftOrderData.setEntry(2L, "beginbookdate", "2024-02-05");
        MftOrderData.invBill("im_mdc_mftproorder", "PO-1", "C", 1L, "2024-02-25");
        MftOrderData.invBill("im_mdc_mftmanuinbill", "IN-1", "C", 2L, "2024-02-27");
        // Shutting id 1 gives both entries 2024-02-27, the latest of the two downstream dates, not
        // each entry's own date.
        OrderBookDateService.modBookDate(Collections.singleton(1L), "closebookdate", "pom_mftorder", "shut");
        assertEquals(d("2024-02-27"), MftOrderData.entry(1L).getDate("closebookdate"));
        assertEquals(d("2024-02-27"), MftOrderData.entry(2L).getDate("closebookdate"));
    }

    @Test
    void shutKeepsTheCloseBookDateBeforeTheOpenPeriodAndUsesTheCloseTimeWithoutDownstream() {
        MftOrderData.seedOrder(false);
        MftOrderData.setEntry(1L, "beginbookdate", "2024-02-05", "closebookdate", "2023-12-15");
        OrderBookDateService.modBookDate(Collections.singleton(1L), "closebookdate", "pom_mftorder", "shut");
        // A close book date of 2023-12-15, before the open period, is left as it is.
        assertEquals(d("2023-12-15"), MftOrderData.entry(1L).getDate("closebookdate"));

        MftOrderData.setEntry(1L, "closebookdate", null);
        OrderBookDateService.modBookDate(Collections.singleton(1L), "closebookdate", "pom_mftorder", "shut");
        // With no downstream bill, the close book date comes from the entry's close time as
        // seeded, 2024-02-20. Entry 2 is not given one.
        assertEquals(d("2024-02-20"), MftOrderData.entry(1L).getDate("closebookdate"));
        assertNull(MftOrderData.entry(2L).getDate("closebookdate"));
    }

    @Test
    void beginWorkOnAnInitialBillSetsTheBeginBookDateAndFillsTheLogs() {
        MftOrderData.seedOrder(true);
        // Logs tied to entry 1 (xlog) and to entry 2 (slog, through its billentry row), plus a
        // segment resource bill with its own book date 2024-01-15.
        DynamicObject xlog = MftOrderData.save("pom_xorderlog", "srcbillentryid", 1L);
        DynamicObject slog = BusinessDataServiceHelper.newDynamicObject("pom_sorderlog");
        MftOrderData.set(slog, "orderentryid", 2L);
        slog.getDynamicObjectCollection("billentry").addNew();
        SaveServiceHelper.save(new DynamicObject[]{slog});
        DynamicObject segres = MftOrderData.save("pom_segresbill", "pborderentryid", 1L, "bookdate", "2024-01-15");

        OrderBookDateService.modBookDate(Collections.singleton(1L), "beginbookdate", "pom_mftorder", "beginwork");
        // On an initial bill the begin book date is the production close 2024-01-31 itself. It is
        // copied to both entries and both logs, while the segment resource bill keeps 2024-01-15.
        assertEquals(d("2024-01-31"), MftOrderData.entry(1L).getDate("beginbookdate"));
        assertEquals(d("2024-01-31"), MftOrderData.entry(2L).getDate("beginbookdate"));
        assertEquals(d("2024-01-31"), reload(xlog).getDate("beginbookdate"));
        assertEquals(d("2024-01-31"), reload(slog).getDynamicObjectCollection("billentry").get(0).getDate("beginbookdate"));
        assertEquals(d("2024-01-15"), reload(segres).getDate("bookdate"));

        MftOrderData.invBill("im_mdc_mftproorder", "PO-1", "C", 1L, "2024-02-25");
        // Entry 1 now has an audited downstream bill and keeps its date. Entry 2 and its slog row
        // are cleared, while entry 1's xlog is kept.
        OrderBookDateService.handleUnBeginBookDate("pom_mftorder", Collections.singleton(1L));
        assertEquals(d("2024-01-31"), MftOrderData.entry(1L).getDate("beginbookdate"));
        assertNull(MftOrderData.entry(2L).getDate("beginbookdate"));
        assertNull(reload(slog).getDynamicObjectCollection("billentry").get(0).getDate("beginbookdate"));
        assertEquals(d("2024-01-31"), reload(xlog).getDate("beginbookdate"));
    }

    @Test
    void beginWorkOnANonInitialBillSetsTheBeginBookDateAfterTheProductionAndInventoryCloses() {
        MftOrderData.seedOrder(false);
        OrderBookDateService.modBookDate(Collections.singleton(1L), "beginbookdate", "pom_mftorder", "beginwork");
        // A non-initial bill gets 2024-03-01, the day after the later of 2024-01-31 and
        // 2024-02-29.
        assertEquals(d("2024-03-01"), MftOrderData.entry(1L).getDate("beginbookdate"));
    }

    private static DynamicObject reload(DynamicObject object) {
        // Reads the object again by primary key and entity name, so the asserts see what was saved
        // rather than the object the test holds.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }
}
