package kd.fi.gl.cache;

/**
 * Regions of the shared cache, one per module.
 */
public enum CacheModule {
    /**
     * The region is named "gl_" plus the constant's name, so renaming one changes its region.
     */
    acnotice,
    periodClose,
    book
}
