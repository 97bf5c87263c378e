package kd.fi.gl.constant;

/**
 * Property keys of the balance entity (gl_balance).
 */
public class Balance extends GLField {
}
