/*
 * Runs the init checks of a split-and-restructure run over the example rows that Host.loadExample
 * writes. Each test edits those rows with Database.update, calls run with a type code, and reads
 * the response's per-entry result and message maps. A failed check shows as Boolean.FALSE, with a
 * list of messages under the same key. Type "A" keys results by bill rather than by order entry,
 * and it advances the bill's fsegresstatus.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import standin.Database;
import standin.Host;

class SplitAndRestructInitServiceTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Host.loadExample();
    }

    @Test
    void segmentsAboveTheSeparableQuantityAndAbnormalEntriesFail() {
        // entry 3001: 10 - 4 in stock = 6 separable against 4 + 3; entry 3002 is not normal
        Database.update("UPDATE t_pom_mftorderentry SET fstockinbaseqty = 4 WHERE fentryid = 3001");
        // A business status of 'B' makes entry 3002 fail the normal-status check, independently of
        // 3001's quantity failure.
        Database.update("UPDATE t_pom_mftorderentry SET fbizstatus = 'B' WHERE fentryid = 3002");

        SplitAndRestructResponse response = run("C");

        // Entry 3001 fails because the two segments need 4 + 3 = 7, but only 10 - 4 = 6 is
        // separable.
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3001L));
        assertEquals(Collections.singletonList("可分割改制数量不足。"), response.getEntryMessageMap().get(3001L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3002L));
        assertEquals(Collections.singletonList("业务状态不为正常。"), response.getEntryMessageMap().get(3002L));
    }

    @Test
    void anEntryWhoseBillsDisagreeOnSourceExecutionIsCheckedNoFurther() {
        // 1001, 1002 and 1003 on entry 3001, whose 6 separable are short of 4 + 3 + 2; only 1002, not
        // the last, has the source executed
        Database.update("UPDATE t_pom_mftorderentry SET fstockinbaseqty = 4 WHERE fentryid = 3001");
        // Of the three bills now on 3001, only 1002 is marked as having its source executed. The
        // bills therefore disagree.
        Database.update("UPDATE t_pom_segresbill SET fsourceorderexecute = true WHERE fid = 1002");
        Database.update("UPDATE t_pom_segresbill SET fpborderentryid = 3001 WHERE fid = 1003");

        SplitAndRestructResponse response = run("C");

        // The entry carries only the disagreement message, even though 4 + 3 + 2 = 9 also exceeds
        // the 6 separable. The quantity check is never reached.
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(3001L));
        assertEquals(Collections.singletonList("生产工单分录3001配置不统一，是否继续执行？"), response.getEntryMessageMap().get(3001L));
    }

    @Test
    void unauditedChangeBillsFail() {
        // Component list change bill 7002 in status 'A', attached directly to entry 3001.
        Database.update("INSERT INTO t_pom_xmftstock (fid, fbillstatus, forderentryid) VALUES (7002, 'A', 3001)");
        // Order change bill 7001 in status 'B', whose entry 7101 points back at order entry 3002
        // through fsrcbillentryid. Status 'B' is still treated as unaudited here.
        Database.update("INSERT INTO t_pom_xmftorder (fid, fbillstatus) VALUES (7001, 'B')");
        Database.update("INSERT INTO t_pom_xmftorderentry (fentryid, fid, fsrcbillentryid) VALUES (7101, 7001, 3002)");

        SplitAndRestructResponse response = run("C");

        assertEquals(Arrays.asList("存在未审核的组件清单变更单。"), response.getEntryMessageMap().get(3001L));
        assertEquals(Arrays.asList("存在未审核的生产工单变更单。"), response.getEntryMessageMap().get(3002L));
    }

    @Test
    void inventoryRestructureTakesEachBillAsItsOwnEntry() {
        SplitAndRestructResponse response = run("A");

        // Three results come back because type "A" treats each bill as its own entry, so the map
        // is keyed by bill ids such as 1003.
        assertEquals(3, response.getEntryResultMap().size());
        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(1003L));
        // A successful inventory restructure moves the bill's fsegresstatus to "B".
        assertEquals("B", Database.query("SELECT fsegresstatus FROM t_pom_segresbill WHERE fid = 1003").get(0).get("fsegresstatus"));
    }
}
