/*
 * Calls a public static method, found by class and method name, once for each argument array. The
 * calls run in order on the calling thread, and every outcome is wrapped as a result. The class,
 * and the method for each argument count, are resolved when first needed and reused within one
 * batch. A failure in one call is recorded and does not stop the rest.
 */
package kd.bd.mpdm.common.service.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.ExceptionUtils;

/**
 * 分布式批量调用：每组参数调用一次类的静态方法，按顺序同步执行并收集结果
 */
public class HighPerformanceInvokeHelper {

    public static List<EndPointInvokerResult> batchTaskSyncDistributeInvoker(String appId, String className,
                                                                              String methodName, List<Object[]> argsList) {
        // Results match argsList in size and order, so result i belongs to argument array i. A
        // null argsList throws before any call.
        List<EndPointInvokerResult> results = new ArrayList<>(argsList.size());
        Class<?> type = null;
        Map<Integer, Method> methods = new HashMap<>(4);
        for (Object[] args : argsList) {
            try {
                // Class and method (per argument count) are looked up once; a failed lookup is tried again for the next set
                if (type == null) {
                    type = Class.forName(className);
                }
                Method method = methods.get(args.length);
                if (method == null) {
                    method = findMethod(type, methodName, args.length);
                    methods.put(args.length, method);
                }
                results.add(new EndPointInvokerResult(true, method.invoke(null, args), null));
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the target throws, so the cause is reported to show
                // the target's own error.
                results.add(new EndPointInvokerResult(false, null, ExceptionUtils.getExceptionStackTraceMessage(e.getCause())));
            } catch (Exception e) {
                // Covers a missing class or method and arguments invoke rejects. It also covers a
                // null argument array, whose length check throws inside the try.
                results.add(new EndPointInvokerResult(false, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
        return results;
    }

    private static Method findMethod(Class<?> type, String methodName, int argCount) throws NoSuchMethodException {
        // getMethods includes inherited public methods. Matching is by name and argument count
        // only, so among overloads with the same count the first one returned is used, and
        // arguments of another type then fail at invoke.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName);
    }
}
