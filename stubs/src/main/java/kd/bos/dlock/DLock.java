// Stand-in for the host platform's kd.bos.dlock.DLock.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public interface DLock extends AutoCloseable {

    static DLock create(String key) {
        return new HeldKeyLock(key);
    }

    DLock fastMode();

    boolean tryLock();

    /** Releases the lock if this instance holds it. */
    @Override
    void close();
}

/** A lock on a key within this process: the key is held until the holder closes it. */
final class HeldKeyLock implements DLock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean holding;

    HeldKeyLock(String key) {
        this.key = key;
    }

    @Override
    public DLock fastMode() {
        return this;
    }

    @Override
    public boolean tryLock() {
        if (!holding) {
            holding = HELD.add(key);
        }
        return holding;
    }

    @Override
    public void close() {
        if (holding) {
            HELD.remove(key);
            holding = false;
        }
    }
}
