/*
 * Tests InvBillHelper: which entries of inventory bills move stock in or out, virtual and initial
 * flags by bill type, filters for configure codes and track numbers, settlement orgs of
 * manufacturing orgs, and the close date an order gets against the close period of its accounting
 * org. The seed data gives org 200 company 201 with a period that has a start and a close, org 400
 * company 401 with a period that has only a start, and org 300 no company.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Recorder;

class InvBillHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        save("bos_org", "id", 200L, "company", 201L);
        save("bos_org", "id", 300L);
        save("bos_org", "id", 400L, "company", 401L);
        save("standin_calcloseperiod", "owner", 201L, "startdate", d("2024-01-01 00:00:00"), "closedate", d("2024-01-31 15:00:00"));
        save("standin_calcloseperiod", "owner", 401L, "startdate", d("2024-01-01 00:00:00"));
    }

    /**
     * Timestamp.valueOf reads the text in the JVM's default time zone.
     */
    private static Date d(String text) {
        return new Date(Timestamp.valueOf(text).getTime());
    }

    private static List<String> numbers(String entity, QFilter filter) {
        List<String> numbers = new ArrayList<>();
        // try-with-resources closes the data set even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("test", entity, "number", filter.toArray(), "number")) {
            for (Row row : dataSet) {
                numbers.add(row.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * Builds the close map from an order close time and an optional max book date, then passes it
     * to isCalCloseTime together with the last date.
     */
    private static Map<String, Object> close(Long org, String closeTime, String maxBookDate, String before) {
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closetime", d(closeTime));
        // A missing book date is stored as a null value, not left out of the map.
        closeMap.put("maxBookDate", maxBookDate == null ? null : d(maxBookDate));
        return InvBillHelper.isCalCloseTime(org, closeMap, d(before));
    }

    @Test
    void entryDirectionFollowsTheBillAndEntry() {
        // Assembly bills move stock out on afterentity and in on billentry; disassembly moves out
        // on billentry, adjustment moves in on afterentity, and the transfer bill's billentry
        // counts both ways.
        assertTrue(InvBillHelper.isOutEntry("im_assembbill", "afterentity"));
        assertFalse(InvBillHelper.isInEntry("im_assembbill", "afterentity"));
        assertTrue(InvBillHelper.isInEntry("im_assembbill", "billentry"));
        assertTrue(InvBillHelper.isOutEntry("im_disassemblebill", "billentry"));
        assertTrue(InvBillHelper.isInEntry("im_adjustbill", "afterentity"));
        assertTrue(InvBillHelper.isOutEntry("im_transdirbill", "billentry") && InvBillHelper.isInEntry("im_transdirbill", "billentry"));
        assertFalse(InvBillHelper.isOutEntry("im_purinbill", "billentry"));
        assertFalse(InvBillHelper.isInEntry("im_otheroutbill", "billentry"));
        // An empty bill name or a null entry name throws KDBizException instead of returning
        // false.
        assertThrows(KDBizException.class, () -> InvBillHelper.isOutEntry("", "billentry"));
        assertThrows(KDBizException.class, () -> InvBillHelper.isInEntry("im_purinbill", null));
    }

    @Test
    void virtualAndInitialFlagsAreReadOnlyForTheirBillTypes() {
        // A purchase-in bill reads both flags; a manufacturing order's isinitbill is ignored, and
        // both of its flags read false.
        DynamicObject purIn = save("im_purinbill", "isvirtualbill", true, "isinitbill", true);
        assertTrue(InvBillHelper.isVirtualBill(purIn));
        assertTrue(InvBillHelper.isInitBill(purIn));
        DynamicObject order = save("pom_mftorder", "isinitbill", true);
        assertFalse(InvBillHelper.isInitBill(order));
        assertFalse(InvBillHelper.isVirtualBill(order));
    }

    @Test
    void filtersKeepAuditedEnabledCodesOfTheMaterialAndOpenTrackNumbers() {
        // Only codes with status C, enable 1 and an enabled material pass, so C2 (status A) and C3
        // (of disabled material 501) are dropped.
        save("bd_material", "id", 500L, "status", "C", "enable", "1");
        save("bd_material", "id", 501L, "status", "C", "enable", "0");
        save("bd_configurecode", "number", "C1", "status", "C", "enable", "1", "material", 500L);
        save("bd_configurecode", "number", "C2", "status", "A", "enable", "1", "material", 500L);
        save("bd_configurecode", "number", "C3", "status", "C", "enable", "1", "material", 501L);
        // Only trackstatus 0 passes the track-number filter, so T2 is dropped.
        save("bd_tracknumber", "number", "T1", "status", "C", "enable", "1", "trackstatus", "0");
        save("bd_tracknumber", "number", "T2", "status", "C", "enable", "1", "trackstatus", "1");
        assertEquals(Collections.singletonList("C1"), numbers("bd_configurecode", InvBillHelper.getConfigureCodeFilter(500L)));
        assertTrue(numbers("bd_configurecode", InvBillHelper.getConfigureCodeFilter(501L)).isEmpty());
        assertEquals(Collections.singletonList("T1"), numbers("bd_tracknumber", InvBillHelper.getTrackNumberFilter()));
    }

    @Test
    void settleOrgsAreTheAccountingOrgsOfThoseThatHaveOne() {
        // Org 300 has no company and so gets no entry; null input gives an empty map.
        assertEquals(Collections.singletonMap(200L, 201L), InvBillHelper.getSettleOrgMapByMftOrg(new HashSet<>(Arrays.asList(200L, 300L))));
        assertTrue(InvBillHelper.getSettleOrgMapByMftOrg(null).isEmpty());
    }

    @Test
    void orderCloseDateIsTheLatestOfBookDateCloseTimeAndTheDayAfterTheClose() {
        Map<String, Object> expected = new HashMap<>();
        expected.put("isUpdateCloseDate", true);
        expected.put("orderClosedate", d("2024-02-10 00:00:00"));
        // The book date falls after the period close and is returned, even though the close time
        // is later still.
        assertEquals(expected, close(200L, "2024-02-20 00:00:00", "2024-02-10 00:00:00", "2024-02-05 00:00:00"));
        // A book date inside the closed period gives way to the close time, which falls after the
        // close.
        assertEquals(d("2024-02-20 00:00:00"), close(200L, "2024-02-20 00:00:00", "2024-01-20 00:00:00", "2024-02-05 00:00:00").get("orderClosedate"));
        // With the close time inside the period and no book date, the result is the period's close
        // moment plus one day, keeping its time of day.
        assertEquals(d("2024-02-01 15:00:00"), close(200L, "2024-01-25 00:00:00", null, "2024-02-05 00:00:00").get("orderClosedate"));
        // no close date for the accounting org: the later of book date and close time
        assertEquals(d("2024-01-20 00:00:00"), close(400L, "2024-01-10 00:00:00", "2024-01-20 00:00:00", "2024-02-05 00:00:00").get("orderClosedate"));
    }

    @Test
    void noUpdateBeforeThePeriodStartAndNoCallWithoutAnAccountingOrg() {
        // A last date before the period start turns the update off and puts no close date in the
        // map.
        assertEquals(Collections.singletonMap("isUpdateCloseDate", false),
                close(200L, "2024-02-20 00:00:00", "2024-02-10 00:00:00", "2023-12-15 00:00:00"));
        // Cleared so the check below sees only this call; org 300 has no accounting org, nothing
        // is recorded, and the update stays on with no date.
        Recorder.clear();
        assertEquals(Collections.singletonMap("isUpdateCloseDate", true),
                close(300L, "2024-02-20 00:00:00", "2024-02-10 00:00:00", "2024-02-05 00:00:00"));
        assertTrue(Recorder.calls().isEmpty());
    }
}
