/*
 * Checks how OrderBomHelper and ProcessRouteHelper turn the entries of a manufacturing order into
 * BOM and process-route requests, a limited number of entries per call. It also checks what each
 * helper records about every entry it handles. The seed holds order 1 of org 100 with entries 11,
 * 12 and 13. Its transaction type 50 allows only BOM type 901. The helpers keep state between
 * calls, so the order of calls inside each test matters.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.splitandrestruct.SplitResTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class OrderBomAndRouteHelperTest {

    /**
     * Filter selecting order 1, shared by both tests.
     */
    private static final QFilter[] ORDER_1 = new QFilter("id", "=", 1L).toArray();

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("mpdm_transactiontype");
        type.set("id", 50L);
        type.getDynamicObjectCollection("bomtypes").addNew().set("fbasedataid_id", 901L);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("id", 1L);
        order.set("org_id", 100L);
        order.set("transactiontype_id", 50L);
        // Entry 12 has no BOM and is never sent.
        long[][] entries = {{11, 1001, 900, 700}, {12, 1002, 0, 0}, {13, 1003, 902, 702}};
        for (long[] e : entries) {
            DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("id", e[0]);
            row.set("materielmasterid_id", e[1]);
            row.set("material_id", e[1]);
            row.set("bomid_id", e[2]);
            row.set("processroute_id", e[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {type, order, ref("bos_org", 100), ref("bd_material", 1001),
            ref("bd_material", 1003)});
        // BOM 900 is of another type; route 701 is disabled, route 703 belongs to another org.
        long[][] boms = {{900, 1001, 999}, {910, 1001, 901}, {902, 1003, 901}};
        for (long[] b : boms) {
            save("pdm_mftbom", "id", b[0], "material", b[1], "type", b[2], "createorg", 100L, "status", "C", "enable", "1");
        }
        long[][] routes = {{700, 1001, 1, 100}, {701, 1001, 0, 100}, {703, 1003, 1, 200}};
        for (long[] r : routes) {
            save("mpdm_processroute", "id", r[0], "material", r[1], "enable", String.valueOf(r[2]), "createorg", r[3]);
        }
        save("bd_materialmftinfo", "id", 1001L, "masterid", 1001L);
        save("bd_materialmftinfo", "id", 1003L, "masterid", 1003L);
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        return object;
    }

    /**
     * Turns an answer into sorted text for the string asserts. A Map value becomes its key set;
     * any other value must be a DynamicObject and becomes its pk.
     */
    private static String pks(Map<String, ?> answer) {
        Map<String, Object> pks = new TreeMap<>();
        answer.forEach((key, value) -> pks.put(key, value instanceof Map ? ((Map<?, ?>) value).keySet() : ((DynamicObject) value).getPkValue()));
        return pks.toString();
    }

    @Test
    void bomRequestsAreBuiltInBatchesFromOrderEntriesWithABom() {
        // With 1 as the second argument, the first call handles only entry 11.
        OrderBomHelper helper = new OrderBomHelper("pom_mftorder", 1);
        DynamicObject[] orders = helper.getOrderList(ORDER_1);
        // Entry 11's own BOM 900 has type 999, which type 50 does not allow. The answer is
        // therefore BOM 910, the type-901 BOM of material 1001, under key "0".
        assertEquals("{0=910}", pks(helper.getBomsFromCacheBatch(orders)));
        assertEquals("{11=1}", helper.getEntryToMainId().toString());
        assertEquals("{11=900}", helper.getEntryOriginBomId().toString());
        // Only the valid entries are sent; the records keep the earlier batch.
        assertEquals("[11, 12, 13]", new java.util.TreeSet<>(helper.getValidEntryIds(ORDER_1)).toString());
        // Restricting the call to entry 13 yields BOM 902, the type-901 BOM of material 1003.
        assertEquals("{0=902}", pks(helper.getBomsFromCacheBatch(orders, Collections.singleton(13L))));
        assertEquals("[11, 13]", helper.getEntryIdRequestList().toString());
    }

    @Test
    void routeRequestsTakeAtMostTheBatchFromTheDataSet() {
        // With a batch of 2, the first call takes entries 11 and 12 and the second takes entry 13.
        // The third finds the data set used up and returns an empty map.
        ProcessRouteHelper helper = new ProcessRouteHelper("pom_mftorder", 2);
        try (DataSet orders = helper.getOrderDataSet(ORDER_1)) {
            Map<String, Map<Object, DynamicObject>> first = helper.callProcessRouteService("id", orders);
            // Route 701 is disabled, so material 1001 gets only route 700. Material 1002 has no
            // route and gets an empty set.
            assertEquals("{1001-100-0-0-0-0-0-0=[700], 1002-100-0-0-0-0-0-0=[]}", pks(first));
            // Route 703 of material 1003 belongs to org 200, so the order's org 100 gets none.
            assertEquals("{1003-100-0-0-0-0-0-0=[]}", pks(helper.callProcessRouteService("id", orders)));
            assertEquals(0, helper.callProcessRouteService("id", orders).size());
        }
        // After the data set is closed, the helper still holds what it recorded, such as entry
        // 11's response key.
        assertEquals("1001-100-0-0-0-0-0-0", helper.getEntryToRespKey().get(11L));
        assertEquals("{11=1, 12=1, 13=1}", new TreeMap<>(helper.getEntryToMainId()).toString());
        // Entry 12 was sent, so it has an origin route, which is 0 because it has no route.
        assertEquals("{11=700, 12=0, 13=702}", new TreeMap<>(helper.getEntryOriginProcessRoute()).toString());
    }
}
