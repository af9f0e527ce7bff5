/*
 * Collects the outcome of a batch: an overall flag and message, per order-entry success flags and
 * messages, and the new order made for each split-and-restructure bill. Service results are folded
 * in through mergeResponse, where a failure from any service wins over success and messages pile
 * up in arrival order. setErrorMessage marks either the whole batch or one entry as failed. The
 * maps are handed out live, so a caller that changes them changes the response.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分割改制批处理结果
 */
public class SplitAndRestructResponse {

    /* 整体处理结果 */
    private Boolean result = Boolean.TRUE;
    /* 整体提示信息 */
    private String message;
    /* 工单分录id -> 是否成功 */
    private Map<Long, Boolean> entryResultMap = new HashMap<>(16);
    /* 工单分录id -> 提示信息 */
    private Map<Long, List<String>> entryMessageMap = new HashMap<>(16);
    /* 分割改制单id -> 新工单 */
    private Map<Long, DynamicObject> segResNewOrderMap = new HashMap<>(16);

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<Long, Boolean> getEntryResultMap() {
        return entryResultMap;
    }

    public Map<Long, List<String>> getEntryMessageMap() {
        return entryMessageMap;
    }

    public Map<Long, DynamicObject> getSegResNewOrderMap() {
        return segResNewOrderMap;
    }

    /**
     * 整体失败，记录错误信息
     */
    public void setErrorMessage(String errorMessage) {
        this.result = Boolean.FALSE;
        this.message = errorMessage;
    }

    /**
     * 分录失败，记录错误信息
     */
    public void setErrorMessage(Long orderEntryId, String errorMessage) {
        // The entry is marked failed even when there is no text. A null or empty message adds
        // nothing to the list, and repeated calls append in order.
        entryResultMap.put(orderEntryId, Boolean.FALSE);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            entryMessageMap.computeIfAbsent(orderEntryId, x -> new LinkedList<>()).add(errorMessage);
        }
    }

    /**
     * 合并服务的处理结果：失败优先，信息累加
     */
    public void mergeResponse(SplitAndRestructServiceResponse serviceResponse) {
        if (serviceResponse == null) {
            return;
        }
        // Example: a stored true and a service false give false; a stored false and a service true
        // stay false, because putIfAbsent leaves the stored value; an entry not seen before takes
        // the service value.
        serviceResponse.getEntryResultMap().forEach((orderEntryId, entryResult) -> {
            if (Boolean.FALSE.equals(entryResult)) {
                entryResultMap.put(orderEntryId, Boolean.FALSE);
            } else {
                entryResultMap.putIfAbsent(orderEntryId, entryResult);
            }
        });
        serviceResponse.getEntryMessageMap().forEach((orderEntryId, messages) -> {
            if (messages != null && !messages.isEmpty()) {
                entryMessageMap.computeIfAbsent(orderEntryId, x -> new LinkedList<>()).addAll(messages);
            }
        });
    }
}
