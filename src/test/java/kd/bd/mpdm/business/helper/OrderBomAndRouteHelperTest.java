package kd.bd.mpdm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Dispatch;
import standin.Host;

class OrderBomAndRouteHelperTest {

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
            ref("bd_material", 1003), ref("pdm_mftbom", 900), ref("pdm_mftbom", 902)});
        // The BOM service answers, per request, the org and the BOM types it was asked for.
        Dispatch.register("mmc", "pdm", "MsBomQueryService", "getBomsFromCacheBatch", args -> {
            Map<String, Object> boms = new TreeMap<>();
            for (Object request : (List<?>) args[0]) {
                Map<?, ?> param = (Map<?, ?>) request;
                boms.put(((DynamicObject) param.get("material")).getPkValue() + "@" + param.get("orgID"),
                    param.get("bomTypeIDSet") + " " + args[1]);
            }
            return boms;
        });
        // The route service answers, per request, its key of the eight conditions.
        Dispatch.register("mmc", "fmm", "MsProcessRouteQueryService", "queryProcessRouteMapBatch", args -> {
            Map<String, Map<Object, DynamicObject>> routes = new TreeMap<>();
            for (Object request : (JSONArray) args[0]) {
                JSONObject p = (JSONObject) request;
                String key = p.get("mftmaterialid") + "-" + p.get("orgid") + "-" + p.get("manuversion") + "-"
                    + p.get("auxproperty") + "-" + p.get("requiretype") + "-" + p.get("wbs") + "-" + p.get("project")
                    + "-" + p.get("track");
                routes.put(key, new HashMap<Object, DynamicObject>());
            }
            return routes;
        });
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        return object;
    }

    @Test
    void bomRequestsAreBuiltInBatchesFromOrderEntriesWithABom() {
        OrderBomHelper helper = new OrderBomHelper("pom_mftorder", 1);
        DynamicObject[] orders = helper.getOrderList(ORDER_1);
        assertEquals("{1001@100=[901] id,auxproperty,configuredcode,wbs,version}",
            helper.getBomsFromCacheBatch(orders).toString());
        assertEquals("{11=1}", helper.getEntryToMainId().toString());
        assertEquals("{11=900}", helper.getEntryOriginBomId().toString());
        // Only the valid entries are sent; the records keep the earlier batch.
        assertEquals("[11, 12, 13]", new java.util.TreeSet<>(helper.getValidEntryIds(ORDER_1)).toString());
        assertEquals("[1003@100]",
            helper.getBomsFromCacheBatch(orders, Collections.singleton(13L)).keySet().toString());
        assertEquals("[11, 13]", helper.getEntryIdRequestList().toString());
    }

    @Test
    void routeRequestsTakeAtMostTheBatchFromTheDataSet() {
        ProcessRouteHelper helper = new ProcessRouteHelper("pom_mftorder", 2);
        try (DataSet orders = helper.getOrderDataSet(ORDER_1)) {
            Map<String, Map<Object, DynamicObject>> first = helper.callProcessRouteService("id", orders);
            assertEquals("[1001-100-0-0-0-0-0-0, 1002-100-0-0-0-0-0-0]", first.keySet().toString());
            assertEquals(1, helper.callProcessRouteService("id", orders).size());
            assertEquals(0, helper.callProcessRouteService("id", orders).size());
        }
        assertEquals("1001-100-0-0-0-0-0-0", helper.getEntryToRespKey().get(11L));
        assertEquals("{11=1, 12=1, 13=1}", new TreeMap<>(helper.getEntryToMainId()).toString());
        assertEquals("{11=700, 12=0, 13=702}", new TreeMap<>(helper.getEntryOriginProcessRoute()).toString());
    }
}
