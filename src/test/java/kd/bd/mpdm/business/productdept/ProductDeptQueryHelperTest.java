/*
 * Checks how ProductDeptQueryHelper.getProductDeptIds picks production departments out of an org
 * tree that is saved through SaveServiceHelper. Each test resets the host and saves units 300 and
 * 310 with their child departments. The first test then saves duty-relation rows, which decide
 * which of a unit's departments count. Results are copied into a TreeSet so that their string form
 * is sorted and can be compared whatever the order of the returned set.
 */
package kd.bd.mpdm.business.productdept;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class ProductDeptQueryHelperTest {

    @BeforeEach
    void setUp() {
        // Reset before seeding so that duty rows saved by one test never reach the other, which
        // expects none.
        Host.reset();
        // Business unit 300 has departments 301 and 303; 302 belongs to unit 310.
        save(org(300, 0), org(301, 300), org(303, 300), org(310, 0), org(302, 310));
    }

    /**
     * Builds a bos_org row with the given parent; the units themselves are saved with parent 0.
     */
    private static DynamicObject org(long id, long parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("parent", parent);
        return org;
    }

    /**
     * Links an org to an orgduty value; the first test treats 4 as the production duty and uses 1
     * as a duty that does not qualify.
     */
    private static DynamicObject duty(long org, long orgduty) {
        DynamicObject duty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
        duty.set("org_id", org);
        duty.set("orgduty", orgduty);
        return duty;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    @Test
    void productionDepartmentsAreTheUnitsDepartmentsWithDuty4() {
        // Department 302 has duty 4 but belongs to unit 310, and 303 has duty 1, so only 301
        // should survive for unit 300.
        save(duty(301, 4), duty(302, 4), duty(303, 1));
        assertEquals("[301]", new TreeSet<>(ProductDeptQueryHelper.getProductDeptIds(300L)).toString());
        // A unit whose departments have no production duty gets 0 alone.
        save(org(320, 0), org(321, 320));
        assertEquals(Collections.singleton(0L), ProductDeptQueryHelper.getProductDeptIds(320L));
        // A unit without departments is not narrowed: every production department counts.
        assertEquals("[301, 302]", new TreeSet<>(ProductDeptQueryHelper.getProductDeptIds(303L)).toString());
    }

    @Test
    void withoutDutyRowsEveryDepartmentOfTheUnitCounts() {
        // No duty rows exist here, so every child of 300 (301 and 303) is returned and 302 of unit
        // 310 is still left out.
        assertEquals("[301, 303]", new TreeSet<>(ProductDeptQueryHelper.getProductDeptIds(300L)).toString());
    }
}
