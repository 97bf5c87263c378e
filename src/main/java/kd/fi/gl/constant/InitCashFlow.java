package kd.fi.gl.constant;

/**
 * Property keys of the initial cash flow entity (gl_initcashflow).
 */
public class InitCashFlow extends GLField {
}
