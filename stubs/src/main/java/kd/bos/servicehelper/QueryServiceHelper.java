// Stand-in for the host platform's query service: selects over an entity's fields on the host
// database ("a, entry.b, ref.c as x"), one row per matching head, entry or sub-entry row.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBy, top);
    }

    /** Whether any row of the entity passes the filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.queryIds(entityName, filters, null, 1).isEmpty();
    }
}
