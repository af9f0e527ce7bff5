// Stand-in for the host platform's dispatch service: calls a service of another application
// through the handler registered for it in standin.Dispatch.
package kd.bos.servicehelper;

import standin.Dispatch;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Dispatch.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
