/*
 * Maps production organizations to the close date of their accounting organization, using two
 * batch lookups.
 */
package kd.bd.mpdm.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.service.GetAcctCloseDate;
import kd.bd.mpdm.common.utils.AcctOrgUtil;

/**
 * 成本相关
 */
public class CostRelateHelper {

    /**
     * <生产组织, 其核算组织的关账日期>；核算组织没有关账日期的生产组织不在结果中
     */
    public static Map<Long, Date> getCostSubOneDateMap(Set<Long> mftOrgIds) {
        Map<Long, Date> result = new HashMap<>(16);
        Map<Long, Long> acctOrgs = AcctOrgUtil.getBatchCompanyByOrgAndCorporation(mftOrgIds);
        // Several production orgs may share one accounting org, and the set sends each accounting
        // org only once; e.g. orgs 1 and 2 under org 10 both get the close date of org 10.
        Map<Long, Date> closeDates = GetAcctCloseDate.getAcctOrgCloseDate(new HashSet<>(acctOrgs.values()));
        for (Map.Entry<Long, Long> entry : acctOrgs.entrySet()) {
            Date closeDate = closeDates.get(entry.getValue());
            if (closeDate != null) {
                result.put(entry.getKey(), closeDate);
            }
        }
        return result;
    }
}
