/*
 * Builds the option used to run operations unattended and joins all messages of an OperationResult
 * into one string.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作执行工具
 */
public class OperateUtil {

    /**
     * Option for an operation run in the background, with no user to grant rights or confirm
     * warnings: it counts as permitted and ignores warnings.
     */
    public static OperateOption createOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        return option;
    }

    /**
     * 操作结果的错误信息：整体信息加上每条错误
     */
    public static String getErrMsg(OperationResult result) {
        // A null overall message becomes empty, so the error messages follow without a leading
        // "null".
        StringBuilder errMsg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Messages are joined with no separator, so errors "a" and "b" read as "ab".
            errMsg.append(info.getMessage());
        }
        return errMsg.toString();
    }
}
