package kd.fi.gl.constant;

/**
 * Property keys of the account book entity (gl_accountbook).
 */
public class AccountBook extends GLField {
}
