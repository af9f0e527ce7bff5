/*
 * Carries the request, business data, arguments and configuration of one run, so services can
 * reach shared objects such as the configuration through their context. Every field is null until
 * its setter runs. The request and business data have setters here but no getters.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

/**
 * 分割改制上下文：一次执行的请求、业务数据、参数与配置
 */
public class SplitAndRestructContext {

    private SplitAndRestructRequest splitAndRestructRequest;
    private SplitAndRestructBizData splitAndRestructBizData;
    private SplitAndRestructArgs splitAndRestructArgs;
    private SplitAndRestructConfig splitAndRestructConfig;

    public void setSplitAndRestructRequest(SplitAndRestructRequest splitAndRestructRequest) {
        this.splitAndRestructRequest = splitAndRestructRequest;
    }

    public void setSplitAndRestructBizData(SplitAndRestructBizData splitAndRestructBizData) {
        this.splitAndRestructBizData = splitAndRestructBizData;
    }

    public SplitAndRestructArgs getSplitAndRestructArgs() {
        return splitAndRestructArgs;
    }

    public void setSplitAndRestructArgs(SplitAndRestructArgs splitAndRestructArgs) {
        this.splitAndRestructArgs = splitAndRestructArgs;
    }

    public SplitAndRestructConfig getSplitAndRestructConfig() {
        return splitAndRestructConfig;
    }

    public void setSplitAndRestructConfig(SplitAndRestructConfig splitAndRestructConfig) {
        this.splitAndRestructConfig = splitAndRestructConfig;
    }
}
