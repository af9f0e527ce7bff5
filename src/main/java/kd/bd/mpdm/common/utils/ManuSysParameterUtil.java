package kd.bd.mpdm.common.utils;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 制造系统参数工具
 */
public class ManuSysParameterUtil {

    /** A custom parameter of the app (group), or the default when it is not set. */
    public static String getParamCacheVal(String group, String key, String defaultValue) {
        Map<String, String> values = SystemParamServiceHelper.loadAppCustomParameterFromCache(
                new AppCustomParam(group, Collections.singleton(key)));
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
