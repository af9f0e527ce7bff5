/*
 * Records the state of a long task in a shared cache under its task id, so a progress screen can
 * read it. Each call replaces the whole entry with JSON holding status, progress and message.
 * Begin sets 0, complete 100 and error -1, and the last call wins.
 */
package kd.bd.mpdm.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 大任务进度：按任务id记录状态、进度与提示，供进度界面读取
 */
public class BigTaskProcessHelper {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("BigTaskProcess");

    public static void hasBeginning(String taskId, String message) {
        put(taskId, "BEGIN", 0, message);
    }

    public static void hasRunning(String taskId, int progress, String message) {
        put(taskId, "RUNNING", progress, message);
    }

    public static void hasComplete(String taskId, String message) {
        put(taskId, "COMPLETE", 100, message);
    }

    public static void hasError(String taskId, String message) {
        put(taskId, "ERROR", -1, message);
    }

    private static void put(String taskId, String status, int progress, String message) {
        JSONObject state = new JSONObject();
        state.put("status", status);
        state.put("progress", progress);
        state.put("message", message);
        // Stored as text, for example {"status":"RUNNING","progress":40,"message":"..."}; the
        // helper enforces no order between the states.
        cache.put(taskId, state.toJSONString());
    }
}
