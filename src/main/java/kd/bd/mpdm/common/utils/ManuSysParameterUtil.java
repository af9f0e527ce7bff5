package kd.bd.mpdm.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 制造系统参数工具
 */
public class ManuSysParameterUtil {

    private static final String ANOTHER_ENTRY_KEYS = "anotherentrykey.properties";

    /**
     * 工单实体对应的关联单据标识（xorderlog 解锁日志，sorderlog 自关账日志，segresbill 生换料记录），没有配置时返回空串
     */
    public static String getAnotherEntryKey(String key, String orderEntity) {
        Properties keys = new Properties();
        try (InputStream in = ManuSysParameterUtil.class.getClassLoader().getResourceAsStream(ANOTHER_ENTRY_KEYS)) {
            if (in != null) {
                keys.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return keys.getProperty(key + "." + orderEntity, "");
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

    /**
     * 系统参数：分组下某个参数的值，未设置时为null
     */
    public static String getQmcSystemProp(String group, String key) {
        return SystemParamServiceHelper.loadAppCustomParameterFromCache(new AppCustomParam(group, Collections.singleton(key)))
                .get(key);
    }
}
