package kd.bd.mpdm.common.utils;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Accounting organisation of a production organisation.
 */
public class AcctOrgUtil {

    private AcctOrgUtil() {
    }

    /**
     * The legal-entity accounting organisation (company) the production organisation belongs to,
     * or 0 when it has none.
     */
    public static Long getAcctOrgByMftOrg(Long mftOrgId) {
        if (mftOrgId == null || mftOrgId <= 0L) {
            return 0L;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(mftOrgId, false, true);
        Object companyId = company == null ? null : company.get("id");
        return companyId == null ? 0L : (Long) companyId;
    }
}
