/*
 * Turns a require type's inventory isolation dimensions into flags for the three trace fields of a
 * component-list row; CreateStockUtils copies order-entry values only into the flagged fields.
 */
package kd.bd.mpdm.common.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 需求类型
 */
public class RequireTypeUtil {

    /**
     * 需求类型按哪些维度隔离库存：键为组件清单分录上的跟踪字段（entrytracknumber、entrybdproject、entrywbs），
     * 需求类型的隔离维度（编码 tracknumber、bdproject、wbs）包含该维度时为true
     */
    public static Map<String, Boolean> getTraceWay(Long requireTypeId) {
        // All three keys always exist and start false; a null id or a missing require type leaves
        // them all false.
        Map<String, Boolean> traceWay = new HashMap<>(4);
        traceWay.put("entrytracknumber", Boolean.FALSE);
        traceWay.put("entrybdproject", Boolean.FALSE);
        traceWay.put("entrywbs", Boolean.FALSE);
        DynamicObject requireType = requireTypeId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(requireTypeId, "bd_requiretype");
        if (requireType != null) {
            for (DynamicObject isolation : requireType.getDynamicObjectCollection("invisolation")) {
                DynamicObject dimension = isolation.getDynamicObject("fbasedataid");
                // E.g. dimension number wbs gives entrywbs; a null dimension or any other number
                // misses the map and is ignored.
                String field = dimension == null ? null : "entry" + dimension.getString("number");
                if (traceWay.containsKey(field)) {
                    traceWay.put(field, Boolean.TRUE);
                }
            }
        }
        return traceWay;
    }
}
