/*
 * Tests the InvBillBotpHelper lookups: an org's accounting org, the base currency and
 * exchange-rate table behind it, and which inventory schemes exist. Setup saves orgs 100 and 101
 * under companies 200 and 210, a relation from view 10 to view 05 that delegates org 100 to 200,
 * and scheme 7.
 */
package kd.bd.mpdm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class InvBillBotpHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // Org 100 is delegated to by accounting org 200; org 101 has none but belongs to company 210.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("standin_orgrelation");
        relation.set("fromview", "10");
        relation.set("fromorg", 200L);
        relation.set("toview", "05");
        relation.set("toorg", 100L);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invscheme");
        scheme.set("id", 7L);
        SaveServiceHelper.save(new DynamicObject[]{org(100, 200, 0), org(101, 210, 0), org(200, 200, 1),
            org(210, 210, 0), relation, scheme});
    }

    /**
     * Each org stores its company id; the currency, 0 or 1, also sets the rate table to ten times
     * its value, so org 200 has currency 1 and table 10.
     */
    private static DynamicObject org(long id, long company, long currency) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("company", company);
        org.set("basecurrency", currency);
        org.set("exratetable", currency * 10);
        return org;
    }

    @Test
    void accountingOrgComesFromTheDelegationElseFromTheCompany() {
        // For org 100 the view-05 relation wins; org 101 has no relation and falls back to its
        // company 210; an unknown or null org gives null.
        assertEquals(200L, InvBillBotpHelper.getAccountByOrg(100L, "05").getPkValue());
        assertEquals(210L, InvBillBotpHelper.getAccountByOrg(101L, "05").getPkValue());
        assertNull(InvBillBotpHelper.getAccountByOrg(999L, "05"));
        assertNull(InvBillBotpHelper.getAccountByOrg(null, "05"));
    }

    @Test
    void currencyAndRateTableOfTheCompanyAndInventorySchemes() {
        // Org 100 resolves to 200, which has currency 1 and table 10; org 101 resolves to 210,
        // whose currency is 0, and gets an empty map, as does org 0.
        Map<String, Long> info = InvBillBotpHelper.getCurrencyAndExRateTable(100L);
        // The TreeMap sorts the keys, so the text does not depend on map order.
        assertEquals("{baseCurrencyID=1, exchangeRateTableID=10}", new TreeMap<>(info).toString());
        assertTrue(InvBillBotpHelper.getCurrencyAndExRateTable(101L).isEmpty());
        assertTrue(InvBillBotpHelper.getCurrencyAndExRateTable(0L).isEmpty());
        // Only ids that exist as im_invscheme keep a key, so 8 is dropped.
        assertEquals("[7]", InvBillBotpHelper.getInvScheme(new HashSet<>(Arrays.asList(7L, 8L))).keySet().toString());
    }
}
