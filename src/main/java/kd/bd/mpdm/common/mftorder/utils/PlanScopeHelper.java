/*
 * Finds which inventory organisations may receive an organisation's output. It first settles the
 * accounting organisation: from the org's own flag, then an org-relation lookup, then its company.
 * It then asks the org service for the organisations that accounting org delegates to.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 计划范围帮助类
 */
public class PlanScopeHelper {

    /**
     * The inventory organisations ("05") that may receive what the organisation produces: those the
     * accounting organisation ("10") delegates to. For an organisation that is not itself an
     * accounting one, the accounting organisation is the one it belongs to as a production
     * organisation ("04"), or else its company. Never null.
     */
    public static List<Long> getInwareOrgFilter(Long orgId) {
        List<Long> filterList = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "fisaccounting");
        Long accountOrg = orgId;
        // An org that is not found in the cache is treated like a non-accounting one, so it goes
        // through the lookups below instead of being used directly.
        if (org == null || !org.getBoolean("fisaccounting")) {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", orgId, "10");
            if (fromOrgs.isEmpty()) {
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
                // With no relation and no company, 0 is what gets passed to the delegation lookup
                // below.
                accountOrg = company != null && !company.isEmpty() ? (Long) company.get("id") : 0L;
            } else {
                // When several accounting orgs relate to this one, the first in the service's
                // order is taken.
                accountOrg = fromOrgs.get(0);
            }
        }
        // The service's ids are copied into a fresh list, so the caller owns and may change what
        // it gets back.
        filterList.addAll(OrgUnitServiceHelper.getAllToOrg("10", "05", accountOrg));
        return filterList;
    }
}
