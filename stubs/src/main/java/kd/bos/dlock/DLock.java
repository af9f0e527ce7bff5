// Stand-in for the host platform's distributed lock: a reentrant lock per key in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock createReentrant(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    /** Releases every hold this handle took. */
    @Override
    public void close() {
        for (; holds > 0 && lock.isHeldByCurrentThread(); holds--) {
            lock.unlock();
        }
    }

    public static DLock create(String key) {
        return createReentrant(key);
    }

    /** Takes the lock only when no other thread holds it, without waiting. */
    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }
}
