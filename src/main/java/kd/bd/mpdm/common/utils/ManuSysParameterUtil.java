package kd.bd.mpdm.common.utils;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Manufacturing system parameters.
 */
public class ManuSysParameterUtil {

    private ManuSysParameterUtil() {
    }

    /**
     * The custom parameter key of the app group, or defaultValue when it is not set.
     */
    public static String getParamCacheVal(String group, String key, String defaultValue) {
        Map<String, String> values = SystemParamServiceHelper
            .loadAppCustomParameterFromCache(new AppCustomParam(group, Collections.singleton(key)));
        String value = values == null ? null : values.get(key);
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }
}
