/*
 * Checks the rollback that BotpLinkBillDealHelper.deleteAllDownLink runs for segment bill 1001,
 * with SegResExtImpl reversing order states first. The seed inserts order 2002 and links both it
 * and log record 5001 down from bill 1001. Each test adds order entries in different states and
 * compares the host operations that Recorder captured, in order. The log entity is passed in its
 * own list, and the first test shows its record survives while the order is deleted.
 */
package kd.bd.mpdm.business.splitandrestruct.ext;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.link;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import standin.Database;
import standin.Host;
import standin.Recorder;

class SegResExtImplTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.loadExample();
        // segres 1001 made order 2002 and is logged in 5001
        Database.update("INSERT INTO t_pom_mftorder (fid, fbillno, fbillstatus) VALUES (2002, 'MO-2002', 'C')");
        link("pom_segresbill", 1001L, "pom_mftorder", 2002L);
        link("pom_segresbill", 1001L, "pom_segres_log_order", 5001L);
    }

    /**
     * Entries go straight into the order's entry table under fid 2002. Only product type, task
     * status and plan status are set, because those are the fields that decide what is reversed.
     */
    private static void entry(long id, String productType, String taskStatus, String planStatus) {
        Database.update("INSERT INTO t_pom_mftorderentry (fentryid, fid, fproducttype, ftaskstatus, fplanstatus) VALUES (?, 2002, ?, ?, ?)",
                id, productType, taskStatus, planStatus);
    }

    private static String rollback() {
        // The first test expects an empty string back when every step succeeds.
        return BotpLinkBillDealHelper.deleteAllDownLink(true, true, "pom_segresbill", new Long[] {1001L},
                Collections.singletonList("pom_segres_log_order"), Collections.singletonMap("SegResLogId", ""));
    }

    @Test
    void startedCompositeOrderIsUnstartedAndUntransmittedBeforeItIsDeleted() {
        // A composite entry (product type C) with task status B counts as started, so unbeginwork
        // runs before untransmit, unaudit and delete.
        entry(3003L, "C", "B", "C");

        assertEquals("", rollback());

        assertEquals(Arrays.asList("operation unbeginwork on pom_mftorder [2002]", "operation untransmit on pom_mftorder [2002]",
                "operation unaudit on pom_mftorder [2002]", "operation delete on pom_mftorder [2002]"), Recorder.calls());
        // The order row is gone after the delete, while the log record linked from the same bill
        // is kept.
        assertEquals(0, Database.query("SELECT fid FROM t_pom_mftorder WHERE fid = 2002").size());
        assertEquals(1, Database.query("SELECT fid FROM t_pom_segres_log WHERE fid = 5001").size());
    }

    @Test
    void onlyCompositeEntriesAreReversed() {
        // Entry 3003 has task status B but product type A, and entry 3004 is composite but at task
        // status A. Neither one brings in unbeginwork.
        entry(3003L, "A", "B", "C");
        entry(3004L, "C", "A", "C");

        rollback();

        assertEquals(Arrays.asList("operation untransmit on pom_mftorder [2002]", "operation unaudit on pom_mftorder [2002]",
                "operation delete on pom_mftorder [2002]"), Recorder.calls());
    }
}
