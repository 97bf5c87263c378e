/*
 * Levels of ValidateArg nesting, from the whole run down to one bill.
 */
package kd.fi.gl.validate.bigdata;

public enum ValidateScope {
    /**
     * 所有的数据
     */
    ALL,
    /**
     * dataEntities
     */
    DATAENTITIES,
    /**
     * 一个dataEntity
     */
    DATAENTITY
}
