/*
 * Checks RefreshRouteAttrHelper.refreshRouteAttr. The helper fills an empty routeattr on
 * mpdm_processroute rows from the production info of the row's material in its create org, and
 * returns only the rows it changed. The seed saves production info 300 for master material 400 in
 * org 100, with material attribute 10030.
 */
package kd.bd.mpdm.business.route;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class RefreshRouteAttrHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject mftInfo = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
        mftInfo.set("id", 300L);
        mftInfo.set("masterid_id", 400L);
        mftInfo.set("createorg_id", 100L);
        mftInfo.set("materialattr", "10030");
        SaveServiceHelper.save(new DynamicObject[]{mftInfo});
    }

    /** A process-route row: material, route attribute, process type, create org. */
    private static DynamicObject row(long material, String routeAttr, String processType, long org) {
        // The rows are only built here and passed to the helper in memory; none of them is saved.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mpdm_processroute");
        row.set("material_id", material);
        row.set("routeattr", routeAttr);
        row.set("processtype", processType);
        row.set("createorg_id", org);
        return row;
    }

    @Test
    void fillsEmptyRouteAttributesOfMaterialRowsFromTheOrgsProductionInfo() {
        // This row matches on every count: master material 400, org 100, process type A and an
        // empty attribute. So it gets 10030 and is returned.
        DynamicObject row = row(400L, "", "A", 100L);
        List<DynamicObject> filled = RefreshRouteAttrHelper.refreshRouteAttr(new DynamicObject[]{row});
        // The returned list holds the very instance that was passed in, so the attribute is set in
        // place.
        assertEquals(Collections.singletonList(row), filled);
        assertEquals("10030", row.getString("routeattr"));
    }

    @Test
    void skipsRowsOfOtherTypesWithoutMaterialWithAnAttributeOrOutsideTheOrg() {
        // Each row fails exactly one condition: process type B, material 0, an attribute already
        // set to 10040, and org 200, which has no production info.
        DynamicObject[] rows = {row(400L, "", "B", 100L), row(0L, "", "A", 100L), row(400L, "10040", "A", 100L),
                row(400L, "", "A", 200L)};
        assertEquals(Collections.emptyList(), RefreshRouteAttrHelper.refreshRouteAttr(rows));
        // Rows that are skipped keep their attribute: the preset 10040 stays, and the org-200 row
        // stays empty.
        assertEquals("10040", rows[2].getString("routeattr"));
        assertEquals("", rows[3].getString("routeattr"));
    }
}
