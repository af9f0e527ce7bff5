/*
 * Immutable outcome of one invoked call: a success flag with the returned value, or a failure with
 * its error text. On success the message is null, and a void method leaves the value null too.
 */
package kd.bd.mpdm.common.service.endpoint;

/**
 * 一次分布式调用的结果
 */
public class EndPointInvokerResult {

    private final boolean success;
    private final Object returnResult;
    private final String errorMsg;

    public EndPointInvokerResult(boolean success, Object returnResult, String errorMsg) {
        this.success = success;
        this.returnResult = returnResult;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getReturnResult() {
        return returnResult;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
