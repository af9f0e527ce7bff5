/*
 * Reads manufacturing settings from two sources. The first is merged properties files on the class
 * path, cached per file name in a static map. The second is app custom parameters from the system
 * parameter service. The entry-key lookup builds a "key.orderEntity" property name over the cached
 * file, and the parameter lookups fall back to a default when a value is blank.
 */
package kd.bd.mpdm.common.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 制造系统参数工具
 */
public class ManuSysParameterUtil {

    private static final String ANOTHER_ENTRY_KEYS = "anotherentrykey.properties";

    /**
     * A concurrent map, so threads asking for the same file share one load rather than each
     * reading it.
     */
    private static final Map<String, Properties> CLASS_PATH_PROPERTIES = new ConcurrentHashMap<>();

    /**
     * The properties of every file of that name on the class path merged (later files win), read once;
     * the result is shared and must not be changed.
     */
    public static Properties getClassPathProperties(String fileName) {
        return CLASS_PATH_PROPERTIES.computeIfAbsent(fileName, name -> {
            Properties properties = new Properties();
            try {
                for (URL url : Collections.list(ManuSysParameterUtil.class.getClassLoader().getResources(name))) {
                    // Read as UTF-8 so non-Latin text loads as written, unlike Properties.load on
                    // a raw stream, which assumes ISO-8859-1.
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        properties.load(reader);
                    }
                }
            } catch (IOException e) {
                // When loading throws, computeIfAbsent stores nothing, so a later call tries the
                // files again.
                throw new UncheckedIOException(e);
            }
            return properties;
        });
    }

    /**
     * 工单实体对应的关联单据标识（xorderlog 解锁日志，sorderlog 自关账日志，segresbill 生换料记录），没有配置时返回空串
     */
    public static String getAnotherEntryKey(String key, String orderEntity) {
        // The key xorderlog with entity X reads property "xorderlog.X" and gives "" when it is
        // absent.
        return getClassPathProperties(ANOTHER_ENTRY_KEYS).getProperty(key + "." + orderEntity, "");
    }

    /**
     * The custom parameter key of the app group, or defaultValue when it is not set.
     */
    public static String getParamCacheVal(String group, String key, String defaultValue) {
        String value = getQmcSystemProp(group, key);
        // A value that is only whitespace counts as unset, so "  " also gives the default.
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * 系统参数：分组下某个参数的值，未设置时为null
     */
    public static String getQmcSystemProp(String group, String key) {
        Map<String, String> values = SystemParamServiceHelper
            .loadAppCustomParameterFromCache(new AppCustomParam(group, Collections.singleton(key)));
        return values == null ? null : values.get(key);
    }
}
