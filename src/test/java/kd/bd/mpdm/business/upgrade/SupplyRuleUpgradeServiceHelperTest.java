/*
 * Checks upgradeSupplyRule on pom_mftorder. A blank supply rule, either a space or null, becomes C
 * when the entry's inward department is an org that the order's entrusting accounting org is
 * related to, and B otherwise. Rules already set stay as they are, and so does the blank rule of
 * the order with entrusting department 0.
 */
package kd.bd.mpdm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Database;
import standin.Host;

class SupplyRuleUpgradeServiceHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // accounting org 800 delegates inventory org 100
        Database.update("INSERT INTO t_org_org (fid, ffisaccounting) VALUES (800, TRUE)");
        // This relation links org 800 to org 100, so inward department 100 counts as inside and
        // 300 as outside.
        Database.update("INSERT INTO t_standin_orgrelation (fid, ffromview, ffromorg, ftoview, ftoorg) VALUES (1, '10', 800, '05', 100)");
        order(1, 800, 11, " ", 100);
        order(2, 800, 12, null, 300);
        order(3, 800, 13, "A", 300);
        // Order 4 has entrusting department 0, and its entry 14 keeps its blank rule.
        order(4, 0, 14, " ", 300);
        // a second entry of order 3, whose blank rule leaves entry 13's rule as it is
        Database.update("INSERT INTO t_pom_mftorderentry (fentryid, fid, fsupplyrule) VALUES (15, 3, ' ')");
        Database.update("INSERT INTO t_pom_mftorderentry_e (fentryid, fid, finwardept) VALUES (15, 3, 100)");
    }

    private static void order(long id, long entrustDept, long entryId, String supplyRule, long inwardDept) {
        Database.update("INSERT INTO t_pom_mftorder (fid, forgid, fentrustdept) VALUES (?, 100, ?)", id, entrustDept);
        Database.update("INSERT INTO t_pom_mftorderentry (fentryid, fid, fsupplyrule) VALUES (?, ?, ?)", entryId, id, supplyRule);
        Database.update("INSERT INTO t_pom_mftorderentry_e (fentryid, fid, finwardept) VALUES (?, ?, ?)", entryId, id, inwardDept);
    }

    private static Object rule(long entryId) {
        return Database.query("SELECT fsupplyrule FROM t_pom_mftorderentry WHERE fentryid = ?", entryId).get(0).get("fsupplyrule");
    }

    @Test
    void blankRulesOfEntrustedOrdersBecomeCInsideTheInwardOrgsAndBOutside() {
        SupplyRuleUpgradeServiceHelper.upgradeSupplyRule("pom_mftorder");
        assertEquals("C", rule(11));
        assertEquals("B", rule(12));
        assertEquals("A", rule(13));
        // The untouched blank stays a single space and is not cleared to null.
        assertEquals(" ", rule(14));
        assertEquals("C", rule(15));
    }
}
