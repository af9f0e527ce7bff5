// Host stand-in internals: the registry behind DispatchServiceHelper. Each service of another
// application (cloud, app, service, method) is a handler that the start or a test registers and
// that computes its answer from the arguments.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Dispatch {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    private Dispatch() {
    }

    public static void register(String cloud, String app, String service, String method, Function<Object[], Object> handler) {
        HANDLERS.put(key(cloud, app, service, method), handler);
    }

    public static Object invoke(String cloud, String app, String service, String method, Object[] args) {
        Function<Object[], Object> handler = HANDLERS.get(key(cloud, app, service, method));
        if (handler == null) {
            throw new IllegalStateException("No service " + key(cloud, app, service, method));
        }
        Recorder.record("invokeBizService " + key(cloud, app, service, method));
        return handler.apply(args);
    }

    public static void clear() {
        HANDLERS.clear();
    }

    private static String key(String cloud, String app, String service, String method) {
        return cloud + "." + app + "." + service + "." + method;
    }
}
