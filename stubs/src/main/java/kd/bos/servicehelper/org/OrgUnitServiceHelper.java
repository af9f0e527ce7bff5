// Stand-in for the host platform's organisation service: organisations are bos_org, each with the
// company (accounting organisation) it belongs to.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The company (accounting organisation) that the organisation belongs to: "id" of bos_org's company field. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkAccount) {
        Map<String, Object> company = new HashMap<>();
        try (DataSet dataSet = Orm.queryDataSet("bos_org", "company", new QFilter("id", "=", orgId).toArray(), null, -1)) {
            for (Row row : dataSet) {
                if (row.getLong("company") != 0L) {
                    company.put("id", row.getLong("company"));
                }
            }
        }
        return company;
    }
}
