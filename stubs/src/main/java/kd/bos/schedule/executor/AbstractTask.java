// Stand-in for the host platform's scheduler: a scheduled task, run with its parameters.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The id the scheduler gave this run. */
    protected String taskId = UUID.randomUUID().toString().replace("-", "");

    private volatile boolean stopped;

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
