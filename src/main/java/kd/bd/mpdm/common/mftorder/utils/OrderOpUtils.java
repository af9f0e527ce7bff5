/*
 * Turns an operation result into its error text, and gives an empty string rather than failing
 * when there is no result.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 工单操作工具
 */
public class OrderOpUtils {

    /** What went wrong in an operation: its message and each error (OperateUtil.getErrMsg). */
    public static String getErrDetail(OperationResult result) {
        return result == null ? "" : OperateUtil.getErrMsg(result);
    }
}
