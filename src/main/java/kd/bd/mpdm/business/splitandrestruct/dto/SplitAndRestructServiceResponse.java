/*
 * Records one service's results per order entry, as success flags and message lists keyed by
 * order-entry id; SplitAndRestructResponse.mergeResponse folds these into the batch result.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单个分割改制服务的处理结果，按工单分录记录
 */
public class SplitAndRestructServiceResponse {

    /* 工单分录id -> 是否成功 */
    private Map<Long, Boolean> entryResultMap = new HashMap<>(16);
    /* 工单分录id -> 提示信息 */
    private Map<Long, List<String>> entryMessageMap = new HashMap<>(16);

    public SplitAndRestructServiceResponse() {
    }

    /**
     * 给定的工单分录默认处理成功
     */
    public SplitAndRestructServiceResponse(Set<Long> orderEntryIds) {
        // Seeding each given entry with true lets a service record only its failures. A null set
        // throws on iteration.
        for (Long orderEntryId : orderEntryIds) {
            entryResultMap.put(orderEntryId, Boolean.TRUE);
        }
    }

    public Map<Long, Boolean> getEntryResultMap() {
        return entryResultMap;
    }

    public Map<Long, List<String>> getEntryMessageMap() {
        return entryMessageMap;
    }
}
