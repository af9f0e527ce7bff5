/*
 * Maps organisations to their accounting organisation, taken as the company the org service
 * returns. The batch method calls the single lookup for each org and keeps only orgs that have
 * one.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 核算组织工具：组织所属的核算组织（法人公司）
 */
public class AcctOrgUtil {

    /**
     * 生产组织对应的核算组织，没有时返回0
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        Object companyId = OrgUnitServiceHelper.getCompanyByOrg(mftOrgId, true, true).get("id");
        // The id is read through its text, so any numeric type converts: an Integer 12 gives 12L.
        return companyId == null ? 0L : Long.valueOf(companyId.toString());
    }

    /**
     * <组织, 核算组织>，没有核算组织的组织不在结果中
     */
    public static Map<Long, Long> getBatchCompanyByOrgAndCorporation(Set<Long> orgIds) {
        Map<Long, Long> companies = new HashMap<>(16);
        for (Long orgId : orgIds) {
            Long companyId = getAcctOrgByMftOrg(orgId);
            // 0 stands for no company, so {3, 4} where only 3 has company 9 gives {3:9}.
            if (companyId > 0) {
                companies.put(orgId, companyId);
            }
        }
        return companies;
    }
}
