// Host stand-in internals: the cost accounting application's services (macc.cad), answered from
// the host database: StartCostAccountService.queryStartCostAccountInfoList from the stand-in entity
// standin_startcostaccount (org, orgviewtype, costaccount, startperiod), and
// costObjectService.getCostObjectBySrcBill from standin_costobject (srcbilltype, srcentryid,
// closed). Host.reset() registers them in Dispatch.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public final class MaccServices {

    private MaccServices() {
    }

    public static void register() {
        Dispatch.register("macc", "cad", "StartCostAccountService", "queryStartCostAccountInfoList", MaccServices::startCostAccountInfo);
        Dispatch.register("macc", "cad", "costObjectService", "getCostObjectBySrcBill", MaccServices::costObjectsBySrcBill);
    }

    /** args: org ids, org view type. One map {org, costaccount, startperiod} per row of those orgs in that view. */
    private static Object startCostAccountInfo(Object[] args) {
        List<Map<String, Object>> infos = new ArrayList<>();
        QFilter filter = new QFilter("org", "in", (Collection<?>) args[0]).and("orgviewtype", "=", args[1]);
        try (DataSet dataSet = Orm.queryDataSet("standin_startcostaccount", "org, costaccount, startperiod", filter.toArray(), "id", -1)) {
            for (Row row : dataSet) {
                Map<String, Object> info = new HashMap<>();
                for (String field : new String[]{"org", "costaccount", "startperiod"}) {
                    info.put(field, row.get(field));
                }
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * args: source entry ids, source bill type[, close state]. The cost object ids of each entry
     * that has any (only those whose closed flag is the close state, when one is given).
     */
    private static Object costObjectsBySrcBill(Object[] args) {
        QFilter filter = new QFilter("srcentryid", "in", (Collection<?>) args[0]).and("srcbilltype", "=", args[1]);
        if (args.length > 2 && args[2] != null) {
            filter.and("closed", "=", args[2]);
        }
        Map<Long, List<Long>> objects = new HashMap<>();
        try (DataSet dataSet = Orm.queryDataSet("standin_costobject", "id, srcentryid", filter.toArray(), "id", -1)) {
            for (Row row : dataSet) {
                objects.computeIfAbsent(row.getLong("srcentryid"), k -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        return objects;
    }
}
