/*
 * Builds error codes for tree queries. The maximum-level message is loaded through ResManager and
 * has one %s placeholder for the limit.
 */
package kd.bd.mpdm.business.tree.support;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 树形查询错误码
 */
public class TreeQueryErrors {

    /**
     * 超出系统最大层级，参数为最大层级
     */
    public static ErrorCode maxLevelExceededException() {
        return new ErrorCode("TreeQuery_MaxLevelExceeded",
                ResManager.loadKDString("查询层级超出系统最大层级%s。", "TreeQueryErrors_0", "bd-mpdm-business"));
    }
}
