/*
 * Exercises MftOrderModTimeUtils and OrderBookDateService against one seeded order 100, whose
 * main-product entry 1 drags in by-product entry 2. Each test turns selected entries into
 * ModTimeRowInfo rows and groups them per bill with selectsToBillAndSelectRowMapList.
 * handleMatchModTimeRows then expands the rows, and one check writes the failing rows into the
 * same map under named keys. checkCloseTimeEntryErrorInfo joins a row's error texts across a list
 * of those keys, so the order of the keys fixes the order of the messages in each expected string.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.mftorder.MftOrderData.d;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import standin.Host;

class MftOrderModTimeUtilsTest {

    /**
     * Keys that checkTransmitTime fills, in the order checkCloseTimeEntryErrorInfo reads them. The
     * start-time message precedes the production pick message, which precedes the process report
     * message, exactly as in the expected string of the transmit test.
     */
    private static final String[] TRANSMIT_KEYS = {"transmitAfterStartworkTimeRows", "transmitAfterEndworktimeRows",
            "transmitAfterPushProorderBillDateRows", "transmitAfterPushReturnorderBillDateRows",
            "transmitAfterPushFeedOrderBillDateRows", "transmitAfterPushReportBillDateRows",
            "transmitAfterPushProcessReportBillDateRows", "transmitAfterPushMftManuinBillDateRows",
            "transmitAfterPushMftReturnBillDateRows"};

    @BeforeEach
    void seed() {
        // Runs before each test, so data one test writes, such as downstream bills or changed
        // entry fields, never reaches the next.
        Host.reset();
        MftOrderData.seedOrgs();
        MftOrderData.seedOrder(false);
    }

    /** The selection of the given entries of order 100, as an operation receives it. */
    private static List<FormMapInfo> select(Long... entryIds) {
        return select(MftOrderData.order(), entryIds);
    }

    /**
     * Each id becomes its own ListSelectedRow on bill 100 and is converted on its own. The rows
     * are then matched to the given order, wrapped as an ExtendedDataEntity at index 0.
     */
    private static List<FormMapInfo> select(DynamicObject order, Long... entryIds) {
        List<ModTimeRowInfo> rows = new ArrayList<>();
        for (Long entryId : entryIds) {
            ListSelectedRow row = new ListSelectedRow(100L);
            row.setEntryPrimaryKeyValue(entryId);
            rows.addAll(MftOrderModTimeUtils.makeListRowInfos(new ListSelectedRowCollection(Collections.singletonList(row))));
        }
        return MftOrderModTimeUtils.selectsToBillAndSelectRowMapList(rows, new ExtendedDataEntity[]{new ExtendedDataEntity(order, 0, 0)});
    }

    /**
     * The returned map is also the one the check methods write into. Tests pass it on, so the
     * check keys sit next to modTimeHandleRows and modTimeFilterRows.
     */
    private static Map<String, Set<ModTimeRowInfo>> handle(List<FormMapInfo> selection) {
        return MftOrderModTimeUtils.handleMatchModTimeRows(selection);
    }

    /**
     * Collects the loaded bill of every group, the form in which checkCloseTime and
     * checkTransmitTime take the orders.
     */
    private static List<DynamicObject> bills(List<FormMapInfo> selection) {
        List<DynamicObject> bills = new ArrayList<>();
        selection.forEach(info -> bills.add(info.getBills()));
        return bills;
    }

    /** "entryId:errorInfo" of each row, sorted. */
    private static Set<String> rows(Set<ModTimeRowInfo> rows) {
        // A TreeSet makes the comparison independent of set order. A row with no error text shows
        // as entryId:null.
        Set<String> texts = new TreeSet<>();
        rows.forEach(row -> texts.add(row.getEntryId() + ":" + row.getErrorInfo()));
        return texts;
    }

    @Test
    void selectionBecomesRowsAndAMainProductDragsItsByProducts() {
        // Has no entry key, so makeListRowInfos drops it and only the row for entry 1 remains.
        ListSelectedRow noEntry = new ListSelectedRow(100L);
        ListSelectedRow row = new ListSelectedRow(100L);
        row.setEntryPrimaryKeyValue(1L);
        List<ModTimeRowInfo> listRows = MftOrderModTimeUtils.makeListRowInfos(new ListSelectedRowCollection(Arrays.asList(noEntry, row)));
        // The same selection given as JSON text. makeFormRowInfos below reads the form entry at
        // index 0, which is entry 1.
        List<ModTimeRowInfo> jsonRows = MftOrderModTimeUtils.modTimeRowsMapTransStringToMap("[{\"pkValue\":\"100\",\"entryId\":\"1\"}]");
        List<ModTimeRowInfo> formRows = MftOrderModTimeUtils.makeFormRowInfos(MftOrderData.order(), new int[]{0});
        for (List<ModTimeRowInfo> rows : Arrays.asList(listRows, jsonRows, formRows)) {
            assertEquals(1, rows.size());
            assertEquals("100/1", rows.get(0).getPkValue() + "/" + rows.get(0).getEntryId());
        }
        // Truncated JSON gives an empty list instead of an exception.
        assertTrue(MftOrderModTimeUtils.modTimeRowsMapTransStringToMap("[{\"pkValue\":").isEmpty());

        List<FormMapInfo> selection = MftOrderModTimeUtils.selectsToBillAndSelectRowMapList(jsonRows,
                new ExtendedDataEntity[]{new ExtendedDataEntity(MftOrderData.order(), 0, 0)});
        assertEquals(1, selection.size());
        assertArrayEquals(new Long[]{1L}, selection.get(0).getSelectRowIds());

        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        // Only main-product entry 1 was selected, yet by-product entry 2 joins the handle rows.
        // Both rows have no error text and both carry bill number MO-001.
        assertEquals(new TreeSet<>(Arrays.asList("1:null", "2:null")), rows(map.get("modTimeHandleRows")));
        assertTrue(map.get("modTimeFilterRows").isEmpty());
        map.get("modTimeHandleRows").forEach(r -> assertEquals("MO-001", r.getBillNo()));
    }

    @Test
    void aByProductSelectedWithoutItsMainProductIsFiltered() {
        // Entry 2 alone is a by-product selected without its main product. It lands in the filter
        // rows with its error text and stays in the handle rows as well.
        Map<String, Set<ModTimeRowInfo>> map = handle(select(2L));
        assertEquals(Collections.singleton("2:产品类型不为主产品。"), rows(map.get("modTimeFilterRows")));
        assertEquals(Collections.singleton("2:产品类型不为主产品。"), rows(map.get("modTimeHandleRows")));
        // Selected together with entry 1, the by-product is not filtered.
        assertTrue(rows(handle(select(1L, 2L)).get("modTimeFilterRows")).isEmpty());
    }

    @Test
    void aFilteredByProductIsFoundInTheHandleSetAfterItsErrorTextIsSet() {
        Map<String, Set<ModTimeRowInfo>> map = handle(select(2L));
        Set<ModTimeRowInfo> handleRows = map.get("modTimeHandleRows");
        // The filtered row is still found in the handle set after its error text has changed, so
        // the sets match rows without regard to that text. Removing the filtered rows therefore
        // empties the handle set.
        assertTrue(handleRows.containsAll(map.get("modTimeFilterRows")));
        handleRows.removeAll(map.get("modTimeFilterRows"));
        assertTrue(handleRows.isEmpty());
    }

    @Test
    void closeTimeNeedsClosedRowsAndNoEarlierThanTransmitStartAndEnd() {
        // Only entry 2 is closed. Entry 1, the selected row, is not closed, so it alone fails the
        // status check.
        MftOrderData.setEntry(2L, "bizstatus", "C");
        List<FormMapInfo> selection = select(1L);
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        MftOrderModTimeUtils.checkCloseBizStatusFails(map, selection);
        assertEquals(Collections.singleton("1:业务状态须为关闭状态。"), rows(map.get("bizStatusFailsRows")));

        // A fresh row with the same bill, entry and bill number is enough to look up entry 1's
        // errors in the map.
        ModTimeRowInfo row1 = new ModTimeRowInfo("100", "1", 0, "MO-001", null, false);
        String[] keys = {"closeTimeBeforeTransmitTimeRows", "closeTimeBeforeStartworktimeRows", "closeTimeBeforeEndworktimeRows"};
        // Each call replaces the three keys, so later calls report fewer errors rather than adding
        // to earlier ones. The three dates show that entry 1 has its transmit and start times at
        // or before 2024-01-14, and its end time after 2024-01-14 and no later than 2024-01-15
        // 18:00.
        MftOrderModTimeUtils.checkCloseTime(map, map.get("modTimeHandleRows"), bills(selection), d("2024-01-09 00:00:00"));
        assertEquals("关闭时间不允许早于下达时间。关闭时间不允许早于开工时间。关闭时间不允许早于完工时间。",
                MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(row1, map, keys));
        MftOrderModTimeUtils.checkCloseTime(map, map.get("modTimeHandleRows"), bills(selection), d("2024-01-14 00:00:00"));
        assertEquals("关闭时间不允许早于完工时间。", MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(row1, map, keys));
        MftOrderModTimeUtils.checkCloseTime(map, map.get("modTimeHandleRows"), bills(selection), d("2024-01-15 18:00:00"));
        assertEquals("", MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(row1, map, keys));
    }

    @Test
    void transmitTimeNoLaterThanStartEndOrADownstreamDocumentsDay() {
        MftOrderData.invBill("im_mdc_mftproorder", "PO-1", "C", 1L, "2024-01-05");
        MftOrderData.report("sfc_processreportbill", "PR-1", "C", "manufactureentryid", 1L, "2024-01-06");
        List<FormMapInfo> selection = select(1L);
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        // Entry 2, dragged in by the main product, does not meet the audited, transmitted and
        // normal status rule and is the only failure.
        MftOrderModTimeUtils.checkTransmitBizStatusFails(map, selection);
        assertEquals(Collections.singleton("2:不符合以下条件：生产工单的单据状态为“已审核”，计划状态为“下达”，业务状态为“正常”。"),
                rows(map.get("bizStatusFailsRows")));

        ModTimeRowInfo row1 = new ModTimeRowInfo("100", "1", 0, "MO-001", null, false);
        // 2024-01-13 10:00 is after entry 1's start time and after both audited downstream bills,
        // dated 2024-01-05 and 2024-01-06. The three messages therefore join in TRANSMIT_KEYS
        // order.
        MftOrderModTimeUtils.checkTransmitTime(map, map.get("modTimeHandleRows"), bills(selection), d("2024-01-13 10:00:00"), "pom_mftorder");
        assertEquals("下达时间不允许晚于开工时间。"
                        + "下达日期不允许晚于其下游单据：生产领料单（PO-1）的业务日期。"
                        + "下达日期不允许晚于其下游单据：工序汇报单（PR-1）的业务日期。",
                MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(row1, map, TRANSMIT_KEYS));

        // the same day as the document, a time of day with milliseconds: compared by day, it passes
        Date sameDay = new Date(d("2024-01-05 10:00:00").getTime() + 500);
        // The same day as PO-1, and before PR-1 and the start time, so every key comes back empty.
        // This also shows that the earlier failures were cleared by this call.
        MftOrderModTimeUtils.checkTransmitTime(map, map.get("modTimeHandleRows"), bills(selection), sameDay, "pom_mftorder");
        assertEquals("", MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(row1, map, TRANSMIT_KEYS));
    }

    @Test
    void anOutsourcingOrdersTransmitTimeIsCheckedAgainstItsOutsourcingDocuments() {
        // PF-1 is a production feed order. For an outsourcing order only the outsourcing feed and
        // return bills are compared, so PF-1 never appears in the expected text.
        MftOrderData.invBill("im_mdc_omfeedbill", "OF-1", "C", 1L, "2024-01-05");
        MftOrderData.invBill("im_mdc_omreturnbill", "OR-1", "C", 1L, "2024-01-06");
        MftOrderData.invBill("im_mdc_mftfeedorder", "PF-1", "C", 1L, "2024-01-05");
        List<FormMapInfo> selection = select(MftOrderData.seedOrder("om_mftorder", false), 1L);
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        // 2024-01-11 10:00 is after OR-1 (2024-01-06) and OF-1 (2024-01-05) but raises no
        // start-time error. The return bill message comes first because its key precedes the feed
        // order key.
        MftOrderModTimeUtils.checkTransmitTime(map, map.get("modTimeHandleRows"), bills(selection), d("2024-01-11 10:00:00"), "om_mftorder");
        assertEquals("下达日期不允许晚于其下游单据：委外退料单（OR-1）的业务日期。下达日期不允许晚于其下游单据：委外补料单（OF-1）的业务日期。",
                MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(new ModTimeRowInfo("100", "1", 0, "MO-001", null, false), map, TRANSMIT_KEYS));
    }

    @Test
    void transmitBeginWorkSkipsTheStartCheckButNotTheEndCheck() {
        // Marks transaction type 10 as transmitbeginwork, which the test shows turns off the check
        // against the start time.
        MftOrderData.save("mpdm_transactiontype", "id", 10L, "transmitbeginwork", true);
        List<FormMapInfo> selection = select(1L);
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        // 2024-01-16 10:00 is after entry 1's end time, so only the end message remains. The
        // entity name other brings no downstream bill checks.
        MftOrderModTimeUtils.checkTransmitTime(map, map.get("modTimeHandleRows"), bills(selection), d("2024-01-16 10:00:00"), "other");
        assertEquals("下达时间不允许晚于完工时间。", MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(
                new ModTimeRowInfo("100", "1", 0, "MO-001", null, true), map, TRANSMIT_KEYS));
        // With entity name other the downstream keys are never created, not merely left empty.
        assertFalse(map.containsKey("transmitAfterPushProorderBillDateRows"));
    }

    /** The production and inventory close dates of the order's orgs, as the callers make them. */
    private static Map<String, Map<Long, Date>> closeDates() {
        // Returns the production and inventory close dates of orgs 1 and 2 for the order, under
        // productOrgAndBookDateMap and maxInvOrgAndBookDateMap.
        return OrderBookDateService.makeupOrgDates(new HashSet<>(Arrays.asList(1L, 2L)), new DynamicObject[]{MftOrderData.order()});
    }

    @Test
    void beginBookDateChecksCloseBookDateAndTheLaterOfBothCloses() {
        // Plan status B is not transmitted, so the row fails the status check. The close book date
        // 2024-03-03 is the upper bound for the new begin date.
        MftOrderData.setEntry(1L, "planstatus", "B", "closebookdate", "2024-03-03");
        List<FormMapInfo> selection = select(1L);
        Map<String, Map<Long, Date>> closes = closeDates();
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        // 2024-02-10 is before 2024-03-01, the day after the later of the two closes. It fails
        // that check but not the close book date check.
        MftOrderModTimeUtils.checkBeginBookTimeFails(map, selection, d("2024-02-10"),
                closes.get("productOrgAndBookDateMap"), closes.get("maxInvOrgAndBookDateMap"));
        assertEquals(Collections.singleton("1:计划状态不为“下达”，不允许修改开工记账日期。"), rows(map.get("bizStatusFailsRows")));
        assertEquals(Collections.singleton("1:当前修改后的开工记账日期2024-02-10小于关账日期的后一天2024-03-01，修改失败。"),
                rows(map.get("afterMaxBookDateRows")));
        assertTrue(map.get("afterCloseBookDateRows").isEmpty());

        // 2024-03-05 passes the close check but lies after the close book date 2024-03-03. The
        // second call rebuilt afterMaxBookDateRows, which is now empty.
        MftOrderModTimeUtils.checkBeginBookTimeFails(map, selection, d("2024-03-05"),
                closes.get("productOrgAndBookDateMap"), closes.get("maxInvOrgAndBookDateMap"));
        assertEquals(Collections.singleton("1:不满足要求：关闭记账日期（2024-03-03）必须大于等于开工记账日期（2024-03-05）。"),
                rows(map.get("afterCloseBookDateRows")));
        assertTrue(map.get("afterMaxBookDateRows").isEmpty());
    }

    @Test
    void closeBookDateNeedsAClosedRowWithACloseBookDateNotBeforeTheBeginBookDate() {
        MftOrderData.setEntry(1L, "beginbookdate", "2024-03-10");
        List<FormMapInfo> selection = select(1L);
        Map<String, Map<Long, Date>> closes = closeDates();
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        MftOrderModTimeUtils.checkCloseBookTimeFails(map, selection, d("2024-03-05"),
                closes.get("productOrgAndBookDateMap"), closes.get("maxInvOrgAndBookDateMap"));
        // The seeded entry 1 is not closed and has no close book date, so two messages are
        // recorded for the same entry. The TreeSet keeps both because their texts differ.
        assertEquals(new TreeSet<>(Arrays.asList("1:业务状态不等于“关闭”，不允许修改关闭记账日期。", "1:关闭记账日期为空，不允许修改关闭记账日期。")),
                rows(map.get("bizStatusFailsRows")));
        // 2024-03-05 is after 2024-03-01 and passes the close check, but it is earlier than the
        // begin book date 2024-03-10.
        assertEquals(Collections.singleton("1:不满足要求：关闭记账日期（2024-03-05）必须大于等于开工记账日期（2024-03-10）。"),
                rows(map.get("beforeBeginBookDateRows")));
        assertTrue(map.get("afterMaxBookDateRows").isEmpty());
    }

    @Test
    void clearingTheBeginBookDateIsRefusedBeforeTheCloseOrWithAnAuditedDownstreamDocument() {
        List<FormMapInfo> selection = select(1L);
        Map<String, Map<Long, Date>> closes = closeDates();
        // An empty downstream map, used at the end to show that the third refusal comes only from
        // the downstream dates.
        Map<Long, Date> noDownstream = new HashMap<>();
        String[] expected = {"1:工单记账日期为空，不允许清空工单记账日期。",
                "1:工单记账日期“2024-02-20”小于存货关账日期的后一天“2024-03-01”，不允许清空工单记账日期。",
                "1:下游存在已执行的相关业务单据，不允许清空工单记账日期。"};
        // One begin date per expected message: empty; before the day after the close; and after
        // it, but with audited PO-1 of 2024-03-06 downstream.
        String[] beginDates = {null, "2024-02-20", "2024-03-05"};
        MftOrderData.invBill("im_mdc_mftproorder", "PO-1", "C", 1L, "2024-03-06");
        for (int i = 0; i < expected.length; i++) {
            MftOrderData.setEntry(1L, "beginbookdate", beginDates[i]);
            // The selection is rebuilt after each setEntry, so its bill carries the new begin
            // date.
            selection = select(1L);
            Map<String, Set<ModTimeRowInfo>> map = handle(selection);
            // false asks for the earliest audited downstream book date of each entry.
            Map<Long, Date> downstream = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(false, "pom_mftorder", Collections.singleton(1L));
            MftOrderModTimeUtils.checkBlankBeginBookTimeFails(map, selection, null,
                    closes.get("productOrgAndBookDateMap"), closes.get("maxInvOrgAndBookDateMap"), downstream);
            assertEquals(Collections.singleton(expected[i]), rows(map.get("setBookBlankfailRows")));
        }
        // selection still holds begin date 2024-03-05 from the last pass of the loop. Without
        // downstream dates nothing blocks clearing it.
        Map<String, Set<ModTimeRowInfo>> map = handle(selection);
        MftOrderModTimeUtils.checkBlankBeginBookTimeFails(map, selection, null,
                closes.get("productOrgAndBookDateMap"), closes.get("maxInvOrgAndBookDateMap"), noDownstream);
        assertTrue(map.get("setBookBlankfailRows").isEmpty());
    }

    @Test
    void downstreamBookDatesAndAuditedDocumentsPerOrderEntity() {
        // Entry 1 gets three audited bills across inventory and report documents. The report is
        // keyed by mftentryid as a string.
        MftOrderData.invBill("im_mdc_mftproorder", "PO-1", "C", 1L, "2024-02-03");
        MftOrderData.invBill("im_mdc_mftmanuinbill", "IN-1", "C", 1L, "2024-02-07");
        MftOrderData.report("pom_mftorderreport", "RP-1", "C", "mftentryid", "1", "2024-02-09");
        // Status B, so its later date 2024-02-20 is ignored. The maximum for entry 1 is
        // 2024-02-09, from the report, and the minimum is 2024-02-03.
        MftOrderData.invBill("im_mdc_mftproorder", "PO-2", "B", 1L, "2024-02-20");
        MftOrderData.report("sfc_reportresource_adjust", "AD-1", "C", "manufactureentryid", 2L, "2024-02-11");
        Set<Long> ids = new HashSet<>(Arrays.asList(1L, 2L, 3L));
        Map<Long, Date> max = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(true, "pom_mftorder", ids);
        Map<Long, Date> min = MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(false, "pom_mftorder", ids);
        assertEquals(d("2024-02-09"), max.get(1L));
        assertEquals(d("2024-02-03"), min.get(1L));
        assertEquals(d("2024-02-11"), max.get(2L));
        // An entry with no downstream bill has no key rather than a null value.
        assertFalse(max.containsKey(3L));
        assertTrue(OrderBookDateService.hasAuditedDownStreamBill("pom_mftorder", 1L));
        // Entry 2's only bill is an audited resource adjustment. It counts towards the book dates
        // but not towards hasAuditedDownStreamBill.
        assertFalse(OrderBookDateService.hasAuditedDownStreamBill("pom_mftorder", 2L));

        // Outsourcing orders read their own process report and out bills, and the later date,
        // 2024-02-13, wins.
        MftOrderData.report("om_processreport", "OP-1", "C", "manufactureentryid", 5L, "2024-02-12");
        MftOrderData.invBill("im_mdc_omoutbill", "OO-1", "C", 5L, "2024-02-13");
        assertEquals(d("2024-02-13"), MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(true, "om_mftorder", Collections.singleton(5L)).get(5L));
        assertTrue(OrderBookDateService.hasAuditedDownStreamBill("om_mftorder", 5L));

        // prop_mftorder likewise has its own order report and process report bills; the maximum is
        // 2024-02-15.
        MftOrderData.report("prop_mftorderreport", "PP-1", "C", "mftentryid", "6", "2024-02-14");
        MftOrderData.report("prop_processreportbill", "PQ-1", "C", "manufactureentryid", 6L, "2024-02-15");
        assertEquals(d("2024-02-15"), MftOrderModTimeUtils.getMaxOrMinInvBookDateMap(true, "prop_mftorder", Collections.singleton(6L)).get(6L));
        assertTrue(OrderBookDateService.hasAuditedDownStreamBill("prop_mftorder", 6L));
        // An unknown entity name has no downstream bills, so even entry 1, which has audited
        // bills, gives false.
        assertFalse(OrderBookDateService.hasAuditedDownStreamBill("other", 1L));
    }
}
