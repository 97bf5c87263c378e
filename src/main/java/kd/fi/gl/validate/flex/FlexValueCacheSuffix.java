package kd.fi.gl.validate.flex;

/**
 * 核算维度校验缓存后缀
 *
 */
public enum FlexValueCacheSuffix {
    /**
     * 父数据
     */
    PARENT_DATA,
    /**
     * 禁用数据
     */
    DISABLE_DATA
}
