// Stand-in for the host platform's serialization helpers (login package): JSON text to objects.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
