// Stand-in for the host platform's cross-app service call: runs the handler that the stand-in
// registers for (app, service, method), see standin.Services.
package kd.bos.servicehelper;

import standin.Services;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.call(appId, serviceName, methodName, params);
    }
}
