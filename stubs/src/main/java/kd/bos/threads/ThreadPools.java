// Stand-in for the host platform's thread pools.
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, coreSize, maxSize);
    }
}
