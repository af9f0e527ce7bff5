/*
 * Tests how the route of a restructured order entry is built from a process route and the entry's
 * existing operation plan. build() creates a route whose rows 10 to 40 are cut, weld, paint and
 * pack, with row 30 lacking an operation. It also creates an sfc_manftech plan tied to order entry
 * 9 through mftentryseq, and a form with two endrestrucorder rows, only the second carrying
 * orderentryid 9. setToEntryentity writes the route rows of one form row, starting from a given
 * operation number, and genProcessEntry keys route rows so plan rows and route rows can be
 * matched.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.load;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class RestructurManftechRouteForEntryUtilsTest {

    private DynamicObject route;
    private DynamicObject manftech;
    private DynamicObject form;

    @BeforeEach
    void build() {
        Host.reset();
        // Operations 501, 502 and 504 are saved so operation() can load them; id 0 stands for no
        // operation and gives null.
        for (long id : new long[]{501L, 502L, 504L}) {
            save("standin_operation", "id", id);
        }
        route = BusinessDataServiceHelper.newDynamicObject("test_route");
        routeRow("10", 501L, "cut");
        routeRow("20", 502L, "weld");
        // With no operation on this row, its key uses the description "paint" in place of an
        // operation id.
        routeRow("30", 0L, "paint");
        routeRow("40", 504L, "pack");
        manftech = set(BusinessDataServiceHelper.newDynamicObject("sfc_manftech"), "mftentryseq", 9L);
        form = BusinessDataServiceHelper.newDynamicObject("test_restructure");
        // The first form row is left blank, so the test can check that only the row at the given
        // index is filled.
        form.getDynamicObjectCollection("endrestrucorder").addNew();
        set(form.getDynamicObjectCollection("endrestrucorder").addNew(), "orderentryid", 9L);
    }

    private static DynamicObject operation(long id) {
        // Route, plan and target rows all refer to operations loaded here, so the same id yields
        // the same record everywhere.
        return id == 0L ? null : load("standin_operation", id);
    }

    private void routeRow(String no, long operation, String desc) {
        set(route.getDynamicObjectCollection("processentry").addNew(), "operationno", no, "parent", "p",
                "operation", operation(operation), "operationdesc", desc, "workcenter", "route-" + no);
    }

    private void sourceRow(String no, long operation, String status, boolean invalid) {
        set(manftech.getDynamicObjectCollection("oprentryentity").addNew(), "oprno", no, "oprparent", "p",
                "oproperation", operation(operation), "oprstatus", status, "oprinvalid", invalid, "oprworkcenter", "source-" + no);
    }

    private List<String> rows(DynamicObjectCollection rows, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    void routeFromTheRestructureOperationOnKeepsLiveSourceRowsAndAddsTheRest() {
        // Plan rows are added out of order, and row 40 has status "F"; the result below still
        // follows route order.
        sourceRow("20", 502L, "A", false);
        sourceRow("10", 501L, "A", false);
        sourceRow("40", 504L, "F", false);
        DynamicObjectCollection targetRows = form.getDynamicObjectCollection("endrestrucorder").get(1)
                .getDynamicObjectCollection("endrestrucroute");
        set(targetRows.addNew(), "tooprno", "20", "tooprparent", "p", "tooproperation", operation(502L), "tooprworkcenter", "old");

        SaveServiceHelper.save(new DynamicObject[]{manftech});
        // Index 1 picks the form row with order entry 9, and "20" starts the route there, so row
        // 10 is left out.
        RestructurManftechRouteForEntryUtils.setToEntryentity(new AbstractFormDataModel(form) { },
                RestructurManftechRouteForEntryUtils.getManftechByOrderEntryId(9L), route, "20", 1);

        // Row 20 matches a live plan row and keeps the plan's workcenter "source-20"; row 30 has
        // no plan row and comes from the route with its description; row 40, whose plan row has
        // status "F", does not appear.
        assertEquals(Arrays.asList("20", "30"), rows(targetRows, "tooprno"));
        assertEquals(Arrays.asList("source-20", "route-30"), rows(targetRows, "tooprworkcenter"));
        assertEquals("paint", targetRows.get(1).getString("tooprdescription"));
        assertEquals(502L, targetRows.get(0).getLong("tooproperation.id"));
        assertEquals(Arrays.asList("C", "C"), rows(targetRows, "toroutesourcetype"));
        assertEquals(0, form.getDynamicObjectCollection("endrestrucorder").get(0).getDynamicObjectCollection("endrestrucroute").size());
    }

    @Test
    void withoutASourcePlanTheNewRouteFromTheOperationOnIsTakenInRouteOrder() {
        // With no plan, keys are operation number, parent and then operation id or description, in
        // route order from "20", so row 10 is skipped.
        assertEquals(Arrays.asList("20-p-502", "30-p-paint", "40-p-504"),
                new ArrayList<>(RestructurManftechRouteForEntryUtils.genProcessEntry(null, route, "20").keySet()));
    }
}
