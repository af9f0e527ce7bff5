/*
 * Checks that an event on pct_costobject closes, through the financialclosure_s operation, the
 * projects and WBS that the named cost objects refer to, and that the event's id comes back as the
 * result. The seed links cost object 100 to project 200 and WBS 300, and 101 to project 201 with
 * no WBS. It also links 102 to project 202, for which no pmpd_project bill is saved. Each test
 * compares the recorded operation calls.
 */
package kd.bd.mpdm.business.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Recorder;

class ProjectWbsStateUpdateEventPluginTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Cost objects 101 and 102 carry wbs_id 0, and the tests show such ids are left out of the
        // WBS closure.
        SaveServiceHelper.save(new DynamicObject[]{costObject(100L, 200L, 300L), costObject(101L, 201L, 0L),
                costObject(102L, 202L, 0L), bill("pmpd_project", 200L), bill("pmpd_project", 201L), bill("pmts_wbs", 300L)});
    }

    private static DynamicObject bill(String entity, long id) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", id);
        return bill;
    }

    /**
     * Sets the two reference ids the plugin reads to find what to close.
     */
    private static DynamicObject costObject(long id, long project, long wbs) {
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("pct_costobject");
        costObject.set("id", id);
        costObject.set("projectnumber_id", project);
        costObject.set("wbs_id", wbs);
        return costObject;
    }

    @Test
    void costObjectEventClosesItsProjectsAndWbs() {
        Object result = new ProjectWbsStateUpdateEventPlugin()
                .handleEvent(new EntityEvent(7L, "pct_costobject", Arrays.asList("100", "101")));
        assertEquals(7L, result);
        // Projects are closed before WBS, each entity in one call with its ids in key order, and
        // the WBS id 0 of cost object 101 is dropped.
        assertEquals(Arrays.asList("operation financialclosure_s on pmpd_project [200, 201]",
                "operation financialclosure_s on pmts_wbs [300]"), Recorder.calls());
    }

    @Test
    void aClosureThatFailsFailsTheEventAfterTheWbsAreClosed() {
        KDBizException error = assertThrows(KDBizException.class, () -> new ProjectWbsStateUpdateEventPlugin()
                .handleEvent(new EntityEvent(7L, "pct_costobject", Arrays.asList("100", "102"))));
        // Project 202 has no saved bill, so its closure fails, yet the error arrives only after
        // the WBS closure was recorded as the second call.
        assertEquals("No pmpd_project 202", error.getMessage());
        assertEquals("operation financialclosure_s on pmts_wbs [300]", Recorder.calls().get(1));
    }

    @Test
    void otherEntityOrNoKeysChangesNothing() {
        ProjectWbsStateUpdateEventPlugin plugin = new ProjectWbsStateUpdateEventPlugin();
        assertEquals(8L, plugin.handleEvent(new EntityEvent(8L, "pmpd_project", Collections.singletonList("100"))));
        // An entity other than pct_costobject, or an empty key list, returns the event id without
        // running any operation.
        assertEquals(9L, plugin.handleEvent(new EntityEvent(9L, "pct_costobject", Collections.emptyList())));
        assertTrue(Recorder.calls().isEmpty());
    }
}
