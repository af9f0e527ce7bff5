// Stand-in for the host platform's organisation service: the delegation between organisations
// of two function views (e.g. "10" accounting to "05" inventory) are the rows of the stand-in
// entity standin_orgrelation (fromview, fromorg, toview, toorg, isdefault); organisations are bos_org, whose
// parent field gives the administrative tree.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The organisations of view toViewType that organisation fromOrgId of view fromViewType delegates to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long fromOrgId) {
        QFilter filter = new QFilter("fromview", "=", fromViewType).and("toview", "=", toViewType).and("fromorg", "=", fromOrgId);
        return orgs(filter, "toorg");
    }

    /** The organisations of view fromViewType that delegate to organisation toOrgId of view toViewType. */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType) {
        QFilter filter = new QFilter("toview", "=", toViewType).and("toorg", "=", toOrgId).and("fromview", "=", fromViewType);
        return orgs(filter, "fromorg");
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

    private static List<Long> orgs(QFilter filter, String field) {
        List<Long> orgs = new ArrayList<>();
        try (DataSet dataSet = Orm.queryDataSet("standin_orgrelation", field, filter.toArray(), "id", -1)) {
            for (Row row : dataSet) {
                orgs.add(row.getLong(field));
            }
        }
        return orgs;
    }

    /**
     * The administrative organisations below the given ones (bos_org parent); with
     * includeSub true their descendants too.
     */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
        List<Long> result = new ArrayList<>();
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            try (DataSet dataSet = Orm.queryDataSet("bos_org", "id", new QFilter("parent", "in", parents).toArray(), "id", -1)) {
                for (Row row : dataSet) {
                    if (!result.contains(row.getLong("id"))) {
                        result.add(row.getLong("id"));
                        children.add(row.getLong("id"));
                    }
                }
            }
            parents = includeSub ? children : new ArrayList<>();
        }
        return result;
    }

    /**
     * Per given organisation, its related organisations in relation order, each with "isDefault"
     * ("true" or "false"); "fromorg" asks for the delegating side, otherwise the delegated one.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getMultiOrgRelation(OrgRelationParam param) {
        boolean fromSide = "fromorg".equals(param.getDirectViewType());
        Map<Long, Map<Long, Map<String, Object>>> relations = new LinkedHashMap<>();
        for (Long orgId : param.getOrgIds()) {
            QFilter filter = new QFilter("fromview", "=", param.getFromViewType()).and("toview", "=", param.getToViewType())
                    .and(fromSide ? "toorg" : "fromorg", "=", orgId);
            Map<Long, Map<String, Object>> related = new LinkedHashMap<>();
            try (DataSet dataSet = Orm.queryDataSet("standin_orgrelation", "fromorg, toorg, isdefault", filter.toArray(), "id", -1)) {
                for (Row row : dataSet) {
                    related.put(row.getLong(fromSide ? "fromorg" : "toorg"),
                            Collections.singletonMap("isDefault", String.valueOf(Boolean.TRUE.equals(row.getBoolean("isdefault")))));
                }
            }
            relations.put(orgId, related);
        }
        return relations;
    }
}
