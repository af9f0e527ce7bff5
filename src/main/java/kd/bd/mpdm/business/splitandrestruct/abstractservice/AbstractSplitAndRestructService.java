/*
 * Base of one step in a split-and-restructure run. Steps share state through the context that init
 * sets and through the SplitAndRestructBizData passed to every call, which they change in place.
 * dealForwardException turns one exception into a failed result for every entry still pending.
 */
package kd.bd.mpdm.business.splitandrestruct.abstractservice;

import java.util.ArrayList;
import java.util.LinkedList;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;

/**
 * 分割改制服务基类：引擎按配置顺序正向执行，失败后逆序执行反向处理
 */
public abstract class AbstractSplitAndRestructService {

    /**
     * Null until init is called; subclasses read it through the getter.
     */
    private SplitAndRestructContext splitAndRestructContext;

    public void init(SplitAndRestructContext splitAndRestructContext) {
        this.splitAndRestructContext = splitAndRestructContext;
    }

    public SplitAndRestructContext getSplitAndRestructContext() {
        return splitAndRestructContext;
    }

    /**
     * 正向处理
     */
    public abstract SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                            SplitAndRestructArgs args);

    /**
     * 反向处理，默认无需处理
     */
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                    SplitAndRestructArgs args) {
        return null;
    }

    /**
     * 正向处理发生异常：待处理的工单分录均失败，转入回退
     */
    public SplitAndRestructServiceResponse dealForwardException(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                                SplitAndRestructArgs args, Exception e) {
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
        // The loop walks a copy because removeErrOrderEntryIds removes from the set being walked,
        // and without the copy it would throw ConcurrentModificationException; e.g. pending {7, 8}
        // ends up empty and the backward set gains 7 and 8.
        for (Long orderEntryId : new ArrayList<>(bizData.getOrderEntryIds())) {
            response.getEntryResultMap().put(orderEntryId, Boolean.FALSE);
            // String.valueOf turns an exception without a message into the text "null" rather than
            // failing; each entry gets its own list, created on first use.
            response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>()).add(String.valueOf(e.getMessage()));
            bizData.removeErrOrderEntryIds(orderEntryId);
        }
        return response;
    }
}
