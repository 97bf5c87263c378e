package kd.fi.gl.lock;

/**
 * Names of the locks taken per org and book type.
 */
public enum LockKey {
    /**
     * The constant's name is part of the lock name, so renaming a constant changes which lock
     * callers take.
     */
    BalanceCal,
    CashflowCal,
    ClosePeriod
}
