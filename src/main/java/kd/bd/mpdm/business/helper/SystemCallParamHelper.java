/*
 * Reads on/off parameters as booleans.
 */
package kd.bd.mpdm.business.helper;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;

/**
 * 参数中心的开关参数
 */
public class SystemCallParamHelper {

    /**
     * 参数实体下的参数是否启用（值为 true 或 1）
     */
    public static boolean isEnable(String paramEntity, String paramNumber) {
        String value = ManuSysParameterUtil.getQmcSystemProp(paramEntity, paramNumber);
        // "TRUE" and "true" both count, but "1" must match exactly; a null value gives false,
        // since neither check throws on null.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
