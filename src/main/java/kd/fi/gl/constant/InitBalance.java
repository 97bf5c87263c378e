package kd.fi.gl.constant;

/**
 * Property keys of the initial balance entity (gl_initbalance).
 */
public class InitBalance extends GLField {
}
