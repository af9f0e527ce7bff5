/*
 * Tests OrderFillDataDealer.autoFillData, which completes new pom_mftorder entries from seeded
 * master data. The entry's material 300 is a production info row that points at material 400, unit
 * 500, department org 700 and warehouse 600. The transaction type decides whether a version or a
 * BOM must be found. Each test builds orders in memory with order(), fills them and reads the
 * first entry back, and failures surface as a KDBizException naming the bill or the material.
 */
package kd.bd.mpdm.business.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class OrderFillDataDealerTest {

    /**
     * All seeded rows in creation order. Tests reach the version row as the last element and the
     * inventory info row as the one before it, so rows added at the end of seed would shift those
     * lookups.
     */
    private final List<DynamicObject> rows = new ArrayList<>();

    @BeforeEach
    void seed() {
        Host.reset();
        rows.clear();
        row("bos_user", 1L);
        row("bos_org", 100L);
        row("bos_org", 700L);
        row("bd_warehouse", 600L);
        row("bd_material", 400L).set("number", "M400");
        // Precision 2 is why the filled inward limits come back as 210.00 and 194.00.
        row("bd_measureunits", 500L).set("precision", 2);
        // Types 200 and 201 have stock materials B, and 201 also requires a version. Type 202 has
        // stock materials A and so needs a BOM.
        row("mpdm_transactiontype", 200L).set("stockmaterials", "B");
        DynamicObject versionType = row("mpdm_transactiontype", 201L);
        versionType.set("stockmaterials", "B");
        versionType.set("versionreq", true);
        DynamicObject bomType = row("mpdm_transactiontype", 202L);
        bomType.set("stockmaterials", "A");
        // Production info 300 ties material 400 to its create org, unit, department, inward org
        // and warehouse. It allows 5 percent over and 3 percent under on receipt.
        DynamicObject mft = row("bd_materialmftinfo", 300L);
        mft.set("masterid_id", 400L);
        mft.set("createorg_id", 100L);
        mft.set("mftunit_id", 500L);
        mft.set("departmentorgid_id", 700L);
        mft.set("inwarorg_id", 100L);
        mft.set("inwarehouse_id", 600L);
        mft.set("rcvinhighlimit", new BigDecimal(5));
        mft.set("rcvinlowlimit", new BigDecimal(3));
        mft.set("isstoragelimit", true);
        DynamicObject workshop = row("mpdm_workshopsetup", 1L);
        workshop.set("createorg_id", 100L);
        workshop.set("workshoporg_id", 700L);
        workshop.set("status", "C");
        workshop.set("enable", "1");
        DynamicObject inv = row("bd_materialinventoryinfo", 800L);
        inv.set("masterid_id", 400L);
        inv.set("createorg_id", 100L);
        inv.set("status", "C");
        inv.set("enable", "1");
        DynamicObject version = row("pdm_manuversion", 900L);
        version.set("createorg_id", 100L);
        version.set("material_id", 400L);
        version.set("enable", "1");
        // Saved in one call, so every lookup the dealer makes sees the whole seed.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private DynamicObject row(String entity, long id) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        rows.add(row);
        return row;
    }

    /** A new order of org 100 with one main-product entry of production info 300, base qty 200. */
    private static DynamicObject order(long id, long type) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("id", id);
        order.set("billno", "MO" + id);
        order.set("org_id", 100L);
        order.set("transactiontype_id", type);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("seq", 1);
        // material_id holds the production info id 300, not the material 400; the filled
        // materielmasterid_id shows the dealer resolves 400 from it.
        entry.set("material_id", 300L);
        entry.set("baseqty", new BigDecimal(200));
        entry.set("baseunit_id", 500L);
        entry.set("producttype", "C");
        entry.set("batchno", "B1");
        return order;
    }

    private static DynamicObject fill(DynamicObject... orders) {
        // A new empty argument map on every call. fill returns only the first entry of the first
        // order.
        new OrderFillDataDealer().autoFillData(orders, new HashMap<>());
        return orders[0].getDynamicObjectCollection("treeentryentity").get(0);
    }

    @Test
    void fillsANewOrderFromProductionInfoWorkshopAndInventoryInfo() {
        DynamicObject order = order(1001L, 200L);
        // Set before filling and still B afterwards, while plan, task and pick status come out as
        // A.
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bizstatus", "B");
        DynamicObject entry = fill(order);
        assertEquals("A/A/B/A", entry.getString("planstatus") + "/" + entry.getString("taskstatus") + "/"
            + entry.getString("bizstatus") + "/" + entry.getString("pickstatus"));
        assertEquals(500L, entry.get("unit_id"));
        assertEquals(0, new BigDecimal(200).compareTo(entry.getBigDecimal("qty")));
        assertEquals(700L, entry.get("producedept_id"));
        assertEquals(400L, entry.get("materielmasterid_id"));
        assertEquals(100L, entry.get("inwardept_id"));
        assertEquals(600L, entry.get("warehouse_id"));
        assertTrue(entry.getBoolean("iscontrolqty"));
        // 200 with the 5 percent upper limit is 210, and with the 3 percent lower limit 194, both
        // at the unit's precision of 2.
        assertEquals(new BigDecimal("210.00"), entry.getBigDecimal("inwarmax"));
        assertEquals(new BigDecimal("194.00"), entry.getBigDecimal("inwarmin"));
        // Without a BOM the yield rate is 1, so no scrap is estimated and the planned base
        // quantity equals the base quantity of 200.
        assertEquals(0, BigDecimal.ONE.compareTo(entry.getBigDecimal("yieldrate")));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry.getBigDecimal("estscrapqty")));
        assertEquals(0, new BigDecimal(200).compareTo(entry.getBigDecimal("planbaseqty")));
        assertNotNull(entry.getDate("planbegintime"));
        assertEquals(800L, entry.get("materielinv_id"));
        // Lots are not enabled on inventory info 800, so the batch number B1 is cleared.
        assertEquals("", entry.getString("batchno"));
        assertEquals(1L, order.get("creator_id"));
        assertNotNull(order.getDate("billdate"));
        assertNull(entry.get("manuversion"));
    }

    @Test
    void aVersionRequiredTypeTakesTheVersionServicesVersionAlsoAfterAnOrderOfAnotherType() {
        DynamicObject other = order(1001L, 200L);
        DynamicObject order = order(1002L, 201L);
        // Both orders go through one call, with the type 200 order first. The second order must
        // still get version 900 from its own type 201.
        fill(other, order);
        assertEquals(900L, order.getDynamicObjectCollection("treeentryentity").get(0).get("manuversion_id"));
    }

    @Test
    void aVersionRequiredMainProductWithoutVersionFails() {
        // Disables version 900, the last seeded row, so the version-required type finds no
        // version.
        rows.get(rows.size() - 1).set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{rows.get(rows.size() - 1)});
        KDBizException e = assertThrows(KDBizException.class, () -> fill(order(1002L, 201L)));
        assertTrue(e.getMessage().contains("MO1002"));
    }

    @Test
    void anEntryWithoutMaterialFails() {
        DynamicObject order = order(1001L, 200L);
        order.getDynamicObjectCollection("treeentryentity").get(0).set("material_id", null);
        // An entry whose material is cleared cannot be filled, and the whole call fails.
        KDBizException e = assertThrows(KDBizException.class, () -> fill(order));
        assertTrue(e.getMessage().contains("1"));
    }

    @Test
    void anOrderWithoutTransactionTypeFailsWithItsErrorAndOneWithoutOrgOrArgumentsIsFilled() {
        DynamicObject noType = order(1001L, 200L);
        noType.set("transactiontype_id", null);
        // A missing transaction type fails, and the message names bill MO1001.
        KDBizException e = assertThrows(KDBizException.class, () -> fill(noType));
        assertTrue(e.getMessage().contains("MO1001对应的生产事务类型为空"));
        DynamicObject noOrg = order(1002L, 200L);
        noOrg.set("org_id", null);
        // With no org and a null argument map, the dealer still fills material master 400 and
        // inward department 100 from production info 300.
        new OrderFillDataDealer().autoFillData(new DynamicObject[]{noOrg}, null);
        DynamicObject entry = noOrg.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(400L, entry.get("materielmasterid_id"));
        assertEquals(100L, entry.get("inwardept_id"));
    }

    @Test
    void aStockMaterialsATypeTakesTheMaterialsBomOrFailsWithoutOne() {
        // Type 202 needs a BOM, and none is seeded for material 400, so the error names M400.
        KDBizException e = assertThrows(KDBizException.class, () -> fill(order(1001L, 202L)));
        assertTrue(e.getMessage().contains("M400"));
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("id", 950L);
        bom.set("material_id", 400L);
        bom.set("createorg_id", 100L);
        bom.set("status", "C");
        bom.set("enable", "1");
        bom.set("yieldrate", new BigDecimal("0.9"));
        SaveServiceHelper.save(new DynamicObject[]{bom});
        DynamicObject entry = fill(order(1001L, 202L));
        assertEquals(950L, entry.get("bomid_id"));
        // With the BOM's yield rate of 0.9 the estimated scrap is 20, that is 200 × (1 − 0.9).
        assertEquals(0, new BigDecimal(20).compareTo(entry.getBigDecimal("estscrapqty")));
    }

    @Test
    void setInvKeepsTheBatchNumberOnlyWhereLotsAreEnabled() {
        // The second-to-last seeded row, inventory info 800, now with lots enabled.
        DynamicObject inv = rows.get(rows.size() - 2);
        inv.set("enablelot", true);
        SaveServiceHelper.save(new DynamicObject[]{inv});
        DynamicObject order = order(1001L, 200L);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").get(0);
        // setInv is called here without autoFillData, so the material master and inward org it
        // matches on are set by hand.
        entry.set("materielmasterid_id", 400L);
        entry.set("inwardept_id", 100L);
        // A second entry with no material finds no inventory info, so its batch B2 is cleared
        // while entry 1 keeps B1.
        DynamicObject noInv = order.getDynamicObjectCollection("treeentryentity").addNew();
        noInv.set("batchno", "B2");
        OrderFillDataDealer.setInv(new DynamicObject[]{order});
        assertEquals(800L, entry.get("materielinv_id"));
        assertEquals("B1", entry.getString("batchno"));
        assertEquals("", noInv.getString("batchno"));
    }
}
