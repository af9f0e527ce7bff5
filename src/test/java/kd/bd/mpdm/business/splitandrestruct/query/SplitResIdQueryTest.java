/*
 * Checks the static lookups of SplitResIdQuery against seeded organisations, org relation rows and
 * material inventory info. Every test starts from Host.reset() and the seed rows, adds the
 * inventory rows it needs, and then compares the returned sets, flags, ids and lists with what the
 * seed implies.
 */
package kd.bd.mpdm.business.splitandrestruct.query;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class SplitResIdQueryTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Org 100 is the only one flagged fisaccounting. That flag is why checkOrgFunction accepts
        // 100 and rejects 110 in the last test.
        save("bos_org", "id", 100L, "fisaccounting", true);
        save("bos_org", "id", 110L);
        // Org 120 has no relation of its own; it reaches view "05" only through its company 130,
        // which relates to 310.
        save("bos_org", "id", 120L, "company", 130L);
        // Orgs 100 and 101 both relate to 300 from view "10" to view "05", but only 101's row is
        // default. So looking up the fromorg of 300 yields 101, not 100.
        relation("10", 100L, "05", 300L, false);
        relation("10", 101L, "05", 300L, true);
        // 100 is the source of 110 under view "04", which is how 110 also resolves to 300.
        relation("10", 100L, "04", 110L, false);
        relation("10", 130L, "05", 310L, false);
    }

    private static void relation(String fromView, long from, String toView, long to, boolean isDefault) {
        save("standin_orgrelation", "fromview", fromView, "fromorg", from, "toview", toView, "toorg", to, "isdefault", isDefault);
    }

    /**
     * Every row gets the same status and enable values, so only masterid, enablelot and createorg
     * tell the materials apart.
     */
    private static void inventoryInfo(long master, boolean lot, long org) {
        save("bd_materialinventoryinfo", "masterid", master, "enablelot", lot, "createorg", org, "status", "C", "enable", "1");
    }

    @Test
    void lotEnabledMaterialsOfAnOrgAndNoneForOrgZero() {
        inventoryInfo(200L, true, 100L);
        inventoryInfo(201L, false, 100L);
        inventoryInfo(202L, true, 101L);

        // Only 200 qualifies for org 100. 201 has no lot, and 202 belongs to org 101.
        assertEquals(Collections.singleton(200L), SplitResIdQuery.getCostMaterialInfoSet(100L));
        assertTrue(SplitResIdQuery.getCostMaterialInfo(100L, 200L));
        assertFalse(SplitResIdQuery.getCostMaterialInfo(100L, 201L));
        assertEquals(202L, SplitResIdQuery.getCostMaterialInfo(101L));

        // Nothing is seeded for org 0, and every overload answers with its empty form: 0, an empty
        // set and false.
        assertEquals(0L, SplitResIdQuery.getCostMaterialInfo(0L));
        assertTrue(SplitResIdQuery.getCostMaterialInfoSet(0L).isEmpty());
        assertFalse(SplitResIdQuery.getCostMaterialInfo(0L, 200L));
    }

    @Test
    void inboundOrgsComeFromTheAccountingOrgItsSourceOrItsCompany() {
        assertEquals(Collections.singletonList(300L), SplitResIdQuery.getInWareOrgFilter(100L));
        assertEquals(Collections.singletonList(300L), SplitResIdQuery.getInWareOrgFilter(110L));
        assertEquals(Collections.singletonList(310L), SplitResIdQuery.getInWareOrgFilter(120L));
    }

    @Test
    void defaultOrgByRelationAndOrgFunction() {
        assertEquals(101L, SplitResIdQuery.getOrgForFormDefValue(300L, "10", "05", "fromorg"));
        assertEquals(300L, SplitResIdQuery.getOrgForFormDefValue(100L, "10", "05", "toorg"));
        // A null org gives a null default rather than an exception.
        assertNull(SplitResIdQuery.getOrgForFormDefValue(null, "10", "05", "fromorg"));
        assertTrue(SplitResIdQuery.checkOrgFunction(100L, SplitResIdQuery.ACCOUNT_FUNCTION));
        assertFalse(SplitResIdQuery.checkOrgFunction(110L, SplitResIdQuery.ACCOUNT_FUNCTION));
    }
}
