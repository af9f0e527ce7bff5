/*
 * Narrows a set of order entry ids to those whose entry in the given order entity has planstatus
 * "C" and bizstatus "A". It does this by querying the ids that pass all three filters together.
 * Ids that are absent from the entity or fail a status test are dropped.
 */
package kd.bd.mpdm.business.movematerials;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryOrderHelper {

    public static Set<Long> filterOrderEntryIds(Set<Long> orderEntryIds, String orderEntityName) {
        Set<Long> entryIds = new HashSet<>(orderEntryIds.size());
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("treeentryentity.id", "in", orderEntryIds));
        filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        filters.add(new QFilter("treeentryentity.bizstatus", "=", "A"));
        // The DataSet is closed by try-with-resources once the matching ids are copied.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("filterOrderEntryIds", orderEntityName, "treeentryentity.id entryid", filters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                entryIds.add(row.getLong("entryid"));
            }
        }
        return entryIds;
    }
}
