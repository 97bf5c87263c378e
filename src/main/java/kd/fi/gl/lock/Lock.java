package kd.fi.gl.lock;

import kd.bos.dlock.DLock;

/**
 * Locks of an org and book type. A lock is held by one caller at a time; a second attempt,
 * from any thread, fails until the holder releases it.
 */
public class Lock {

    /**
     * Takes the lock without waiting and runs the action while holding it. Returns false, without
     * running the action, when the lock is held already. The lock is released when the action
     * ends, also when it throws.
     */
    public static boolean tryLock(long orgId, long bookTypeId, LockKey key, Runnable action) {
        // The org, book type and key together name one lock. For example, BalanceCal with org 100
        // and book type 1 gives "gl_BalanceCal_100_1".
        String name = "gl_" + key.name() + "_" + orgId + "_" + bookTypeId;
        // Try-with-resources closes the lock on every exit: after the action, when it throws, and
        // when tryLock fails.
        try (DLock lock = DLock.create(name).fastMode()) {
            if (!lock.tryLock()) {
                return false;
            }
            action.run();
            return true;
        }
    }
}
