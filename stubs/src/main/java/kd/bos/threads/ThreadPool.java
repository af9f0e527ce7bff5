// Stand-in for the host platform's thread pool: daemon threads that run each task under the
// request context of the thread that handed it over.
package kd.bos.threads;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(coreSize, maxSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public void execute(Runnable task) {
        RequestContext context = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(context);
            task.run();
        });
    }
}
