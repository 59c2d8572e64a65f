// Stand-in for the host platform's distributed lock: a named lock shared by all threads of this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    /** Holds taken through this handle; unlock and close release only these. */
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    /** A handle on the lock of this name; every handle of the same name guards the same lock. */
    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, key -> new ReentrantLock()));
    }

    /** Waits up to the given milliseconds for the lock; false when it was not obtained. */
    public boolean tryLock(long waitMillis) {
        try {
            if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                holds++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases one hold taken through this handle; does nothing when there is none. */
    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    /** Releases the holds still taken through this handle. */
    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }
}
