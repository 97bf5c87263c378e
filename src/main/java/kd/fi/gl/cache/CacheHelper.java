package kd.fi.gl.cache;

/**
 * Entry point to the general ledger's shared caches.
 */
public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {
        // A new wrapper on each call; the module picks the region.
        return new DistributeCache(module);
    }
}
