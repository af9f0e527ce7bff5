package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.OperateOption;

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
}
