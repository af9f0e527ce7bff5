/*
 * Derives working id sets from the shared split-and-restructure business data. One method returns
 * a null-free copy of the pending source entries, the other the new entries descended from entries
 * still pending.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 从分割改制业务数据中取出待处理的数据
 */
public class BizDataExtractUtils {

    /**
     * 需处理的原工单分录：去掉空值后的副本，处理过程中移除出错分录不影响遍历
     */
    public static Set<Long> getNeedDealOrderEntryIds(Set<Long> orderEntryIds) {
        Set<Long> needDealOrderEntryIds = new HashSet<>(orderEntryIds.size());
        for (Long orderEntryId : orderEntryIds) {
            if (orderEntryId != null) {
                needDealOrderEntryIds.add(orderEntryId);
            }
        }
        return needDealOrderEntryIds;
    }

    /**
     * 仍待处理的原工单分录派生出的新工单分录id
     */
    public static Set<Long> getNewOrderEntryIds(SplitAndRestructBizData bizData) {
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        for (Map.Entry<Long, List<DynamicObject>> entry : bizData.getNewOrderEntryMap().entrySet()) {
            // A source entry absent from getOrderEntryIds adds nothing even if it produced new
            // entries. Example: new-entry map {1:[a,b], 2:[c]} with pending {1} gives the ids of a
            // and b.
            if (orderEntryIds.contains(entry.getKey())) {
                for (DynamicObject newOrderEntry : entry.getValue()) {
                    newOrderEntryIds.add(newOrderEntry.getLong("id"));
                }
            }
        }
        return newOrderEntryIds;
    }
}
