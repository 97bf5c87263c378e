// Stand-in for the host platform's kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix.
package kd.bos.ext.fi.ai.dap.cache;

/** Prefixes of local cache keys. */
public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION
}
