// Stand-in for the host platform's BOTP tracker: the downstream bills of bills, followed through
// every level of the recorded links (rows of the stand-in entity standin_botplink), by entity.
// Links to bills that no longer exist are left out.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Metadata;
import standin.Orm;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        Deque<Object[]> sources = new ArrayDeque<>();
        for (Long billId : billIds) {
            sources.add(new Object[] {entityNumber, billId});
        }
        while (!sources.isEmpty()) {
            Object[] source = sources.poll();
            QFilter filter = new QFilter("sbillentity", "=", source[0]).and("sbillid", "=", source[1]);
            try (DataSet links = Orm.queryDataSet("standin_botplink", "tbillentity, tbillid", filter.toArray(), null, -1)) {
                for (Row link : links) {
                    String target = link.getString("tbillentity");
                    Long targetId = link.getLong("tbillid");
                    boolean exists = Metadata.exists(target) && QueryServiceHelper.exists(target, new QFilter("id", "=", targetId).toArray());
                    if (exists && targets.computeIfAbsent(target, k -> new HashSet<>()).add(targetId)) {
                        sources.add(new Object[] {target, targetId});
                    }
                }
            }
        }
        return targets;
    }
}
