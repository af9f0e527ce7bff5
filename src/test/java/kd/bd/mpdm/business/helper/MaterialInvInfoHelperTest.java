/*
 * Checks how MaterialInvInfoHelper finds a material's inventory-info record for an org, one at a
 * time and in batches keyed by org id. Every test starts from the same seed. Records 5001 and 5003
 * are audited (status C) records of material 1001, created by orgs 100 and 200. Record 5002 is an
 * unaudited (status A) record of material 1002 for org 100.
 */
package kd.bd.mpdm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class MaterialInvInfoHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        SaveServiceHelper.save(new DynamicObject[] {info(5001, 1001, 100, "C"), info(5002, 1002, 100, "A"),
            info(5003, 1001, 200, "C"), ref("bd_material", 1001), ref("bd_material", 1002)});
    }

    private static DynamicObject info(long id, long master, long org, String status) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
        info.set("id", id);
        info.set("masterid_id", master);
        info.set("createorg_id", org);
        info.set("status", status);
        info.set("enable", "1");
        info.set("enablelot", Boolean.TRUE);
        return info;
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        return object;
    }

    @Test
    void inventoryInfoOfOneMaterialForOneOrg() {
        DynamicObject info = MaterialInvInfoHelper.getMaterialInvInfo(ref("bos_org", 100), ref("bd_material", 1001));
        assertEquals(5001L, info.getPkValue());
        assertTrue(info.getBoolean("enablelot"));
        // The same material under org 200 yields 5003, so the lookup depends on the org as well as
        // on the material.
        assertEquals(5003L, MaterialInvInfoHelper.getMaterialInvInfo(ref("bos_org", 200), ref("bd_material", 1001))
            .getPkValue());
        // A null org gives null rather than an exception.
        assertNull(MaterialInvInfoHelper.getMaterialInvInfo(null, ref("bd_material", 1001)));
    }

    @Test
    void batchKeepsOnlyAuditedInfoTheOrgMayUseAndGivesEveryOrgAMap() {
        Map<Long, List<Long>> request = new HashMap<>();
        request.put(100L, Arrays.asList(1001L, 1002L));
        request.put(300L, Collections.singletonList(1001L));
        Map<Long, Map<Long, DynamicObject>> res = MaterialInvInfoHelper.batchGetMaterialInvInfo(request);
        // Material 1002 is left out for org 100 because its only record, 5002, has status A. The
        // inner map is keyed by material master id.
        assertEquals("[1001]", res.get(100L).keySet().toString());
        assertEquals(5001L, MaterialInvInfoHelper.getMaterialByRes(res, 100L, 1001L).getPkValue());
        // Org 300 created no record, so neither 5001 nor 5003 comes back for it. It still gets an
        // empty map rather than a missing key.
        assertTrue(res.get(300L).isEmpty());
        // A null request yields an empty map.
        assertTrue(MaterialInvInfoHelper.batchGetMaterialInvInfo(null).isEmpty());
    }
}
