package kd.bd.mpdm.common.utils;

import java.util.Collections;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 制造系统参数
 */
public class ManuSysParameterUtil {

    /**
     * 系统参数：分组下某个参数的值，未设置时为null
     */
    public static String getQmcSystemProp(String group, String key) {
        return SystemParamServiceHelper.loadAppCustomParameterFromCache(new AppCustomParam(group, Collections.singleton(key)))
                .get(key);
    }
}
