/*
 * Works out which department ids count as production departments for one business unit. It reads
 * every row of bos_org_dutyrelation and keeps the org of each row whose duty value is 4. It then
 * narrows that set to the unit's administrative departments from OrgUnitServiceHelper. When the
 * duty relation table has no rows at all, the unit's department set is returned instead.
 */
package kd.bd.mpdm.business.productdept;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ProductDeptQueryHelper {
    /**
     * 生产部门范围
     * @param orgId 业务单元（组织范围）
     * @return 部门ID集合
     */
    public static Set<Long> getProductDeptIds(Long orgId) {
        // isExist is true when the table holds any row, whatever its duty value. It picks the
        // return branch, not whether dutyRelids is empty.
        boolean isExist = false;
        Set<Long> dutyRelids = new HashSet<>(4);
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_t_org_dutyrelation",
                "bos_org_dutyrelation", "id,org,orgduty", new QFilter[0], null)) {
            for (Row row : ds) {
                isExist = true;
                // 设置生产部门设置表有内容
                Long orgduty = row.getLong("orgduty");
                // 只有生产部门才需要求出生产部门范围内的部门集合并集
                if (orgduty.longValue() == 4L) {
                    dutyRelids.add(row.getLong("org"));
                }
            }
        }
        // 获取当前业务单元下的部门集合
        Set<Long> org2Dept = Sets.newHashSet(OrgUnitServiceHelper
                .getAdminOrgRelation(Collections.singletonList(orgId),
                        true));
        //bos_org_dutyrelation有数据
        if (isExist) {
            // When the unit has no departments, the intersection is skipped and all duty-4 orgs
            // are returned. Example: duty orgs {10,11} and unit departments {11,12} give {11};
            // with no unit departments the result is {10,11}.
            if (org2Dept != null && !org2Dept.isEmpty()) {
                // 求生产部门范围与业务单元下部门范围的交集
                dutyRelids.retainAll(org2Dept);
            }
            if (dutyRelids.isEmpty()) {
                // 交集为空的时候添加一个默认值0，否则不过滤
                dutyRelids.add(0L);
            }
            // The set returned here is never empty, since at least the placeholder 0 is in it.
            return dutyRelids;
        } else {
            // With an empty duty relation table, the unit's departments are returned unfiltered.
            if (org2Dept == null) {
                return Collections.EMPTY_SET;
            } else {
                return org2Dept;
            }
        }
    }
}
