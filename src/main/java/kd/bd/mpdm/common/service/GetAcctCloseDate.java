/*
 * Gets the latest inventory-costing close date of each accounting organisation. It calls the
 * finance costing service once for the whole set and unpacks the nested reply into a plain map.
 */
package kd.bd.mpdm.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 核算组织关账日期
 */
public class GetAcctCloseDate {

    /**
     * <核算组织, 最新关账日期>，取存货核算的结账日期；没有关账日期的核算组织不在结果中
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
        Map<Long, Date> closeDates = new HashMap<>(16);
        if (acctOrgIds == null || acctOrgIds.isEmpty()) {
            return closeDates;
        }
        Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper
                .invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", acctOrgIds);
        // The reply maps "closeDate" to org id and then to an array whose first element is the
        // date. A null reply or a missing key gives an empty result.
        Map<Long, Object[]> closeDateMap = ownerCloseDate == null ? null : ownerCloseDate.get("closeDate");
        if (closeDateMap != null) {
            for (Map.Entry<Long, Object[]> entry : closeDateMap.entrySet()) {
                // Entries without a usable first element are dropped: {5:[d], 6:[], 7:[null]}
                // gives {5:d}.
                if (entry.getValue() != null && entry.getValue().length > 0 && entry.getValue()[0] != null) {
                    closeDates.put(entry.getKey(), (Date) entry.getValue()[0]);
                }
            }
        }
        return closeDates;
    }
}
