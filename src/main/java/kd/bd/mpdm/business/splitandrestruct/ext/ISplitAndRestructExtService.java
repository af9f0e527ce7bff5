package kd.bd.mpdm.business.splitandrestruct.ext;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;

/**
 * @description 分批重组服务扩展
 */
public interface ISplitAndRestructExtService {
    /**
     * Description: 扩展正向处理
     *  @param splitAndRestructContext 分批重组上下文
     *  @param abstractSplitAndRestructService 分批重组基类
     *  @param splitAndRestructServiceResponse 分批重组返回结果
     */
    SplitAndRestructServiceResponse forward(SplitAndRestructContext splitAndRestructContext,
                                            AbstractSplitAndRestructService abstractSplitAndRestructService,
                                            SplitAndRestructServiceResponse splitAndRestructServiceResponse);

    /**
     * Description: 扩展逆向处理
     * @param splitAndRestructContext 分批重组上下文
     * @param abstractSplitAndRestructService 分批重组基类
     * @param splitAndRestructServiceResponse 分批重组返回结果
     */
    SplitAndRestructServiceResponse backward(SplitAndRestructContext splitAndRestructContext,
                                            AbstractSplitAndRestructService abstractSplitAndRestructService,
                                            SplitAndRestructServiceResponse splitAndRestructServiceResponse);

}
