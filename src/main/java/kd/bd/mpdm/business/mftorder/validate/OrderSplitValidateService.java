/*
 * Finds order entries that still have a change bill that is not yet audited, both for order
 * changes and for component-list changes. Both cases share one query that differs only in entity
 * and linking field.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单分割校验
 */
public class OrderSplitValidateService {

    /**
     * 存在未审核的生产工单变更单的工单分录
     */
    public static Set<Long> queryUnAuditXmftorderBill(List<Long> orderEntryIds, String xOrderEntityKey) {
        return queryUnAudit(xOrderEntityKey, "treeentryentity.srcbillentryid", orderEntryIds);
    }

    /**
     * 存在未审核的组件清单变更单的工单分录
     */
    public static Set<Long> queryUnAuditXmftstockBill(List<Long> orderEntryIds, String xStockEntityKey) {
        return queryUnAudit(xStockEntityKey, "orderentryid", orderEntryIds);
    }

    private static Set<Long> queryUnAudit(String entityKey, String orderEntryField, List<Long> orderEntryIds) {
        Set<Long> unAuditEntryIds = new HashSet<>(16);
        // Empty ids skip the query.
        if (orderEntryIds.isEmpty()) {
            return unAuditEntryIds;
        }
        // Any status other than C counts as unaudited; e.g. entries [1, 2] with a change bill for
        // 1 in status A give {1}, and several such bills on one entry still give one id.
        QFilter filter = new QFilter(orderEntryField, "in", orderEntryIds).and("billstatus", "!=", "C");
        for (DynamicObject row : QueryServiceHelper.query(entityKey, orderEntryField, filter.toArray())) {
            unAuditEntryIds.add(row.getLong(orderEntryField));
        }
        return unAuditEntryIds;
    }
}
