package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 工单操作工具
 */
public class OrderOpUtils {

    /** What went wrong in an operation, as the operation reports it. */
    public static String getErrDetail(OperationResult result) {
        return result == null ? "" : result.getMessage();
    }
}
