// Stand-in for the host platform's request context: one per thread, with a trace id and the user.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getTraceId() {
        return traceId;
    }

    /** Makes the context the current thread's, as the host does on the threads it hands work to. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** The stand-in runs every request as one user, the administrator, id 1. */
    public long getCurrUserId() {
        return 1L;
    }
}
