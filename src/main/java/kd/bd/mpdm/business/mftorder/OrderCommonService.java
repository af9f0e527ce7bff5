package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单公共服务
 */
public class OrderCommonService {

    /**
     * 工单分录可分割改制的基本数量：基本数量减去已入库基本数量
     */
    public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntityKey, Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> separableBaseQty = new HashMap<>(16);
        if (orderEntryIds.isEmpty()) {
            return separableBaseQty;
        }
        for (DynamicObject row : QueryServiceHelper.query(orderEntityKey,
                "treeentryentity.id, treeentryentity.baseqty, treeentryentity.stockinbaseqty",
                new QFilter("treeentryentity.id", "in", orderEntryIds).toArray())) {
            separableBaseQty.put(row.getLong("treeentryentity.id"), row.getBigDecimal("treeentryentity.baseqty")
                    .subtract(row.getBigDecimal("treeentryentity.stockinbaseqty")));
        }
        return separableBaseQty;
    }
}
