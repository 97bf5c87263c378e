package kd.fi.gl.cache;

/**
 * Prefixes of the general ledger's cache keys.
 */
public enum CacheKeyPrefix {
    /**
     * The constant's name is the text of the key, so renaming one changes every key made with it.
     */
    SYS_PARAM,
    GL_ACCOUNT_REPLACE,
    GL_ASSGRP_REPLACE,
    GL_ACCOUNT_ORGUSE,
    REVERSE_INFO,
    REVERSEVOU_DYN,
    VOUCHER_TYPE_CONTROL,
    GL_ASSGRP_DISABLE,
    ACCOUNT_INFO
}
