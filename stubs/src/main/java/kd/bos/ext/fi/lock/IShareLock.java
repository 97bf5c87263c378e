// Stand-in for the host platform's kd.bos.ext.fi.lock.IShareLock.
package kd.bos.ext.fi.lock;

import java.util.HashMap;
import java.util.Map;

/** A lock on a key, shared (many holders) or exclusive, held until released; in-process only. */
public interface IShareLock {

    static IShareLock create() {
        return new ShareLock();
    }

    /** Takes the lock on the key, waiting up to the timeout in seconds; true when taken. */
    boolean requireLock(String key, boolean shared, int timeoutSeconds);

    void release();
}

/** The in-process lock table behind IShareLock: per key, the number of shared holders or one exclusive holder. */
class ShareLock implements IShareLock {
    private static final Map<String, int[]> HOLDERS = new HashMap<>();
    private String key;
    private boolean shared;

    @Override
    public boolean requireLock(String key, boolean shared, int timeoutSeconds) {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        synchronized (HOLDERS) {
            while (true) {
                // holders[0]: the number of shared holders; -1 when held exclusively.
                int[] holders = HOLDERS.computeIfAbsent(key, k -> new int[1]);
                if (shared ? holders[0] >= 0 : holders[0] == 0) {
                    holders[0] = shared ? holders[0] + 1 : -1;
                    this.key = key;
                    this.shared = shared;
                    return true;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    @Override
    public void release() {
        synchronized (HOLDERS) {
            if (key == null) {
                return;
            }
            int[] holders = HOLDERS.get(key);
            holders[0] = shared ? holders[0] - 1 : 0;
            if (holders[0] == 0) {
                HOLDERS.remove(key);
            }
            key = null;
            HOLDERS.notifyAll();
        }
    }
}
