package kd.fi.gl.constant;

/**
 * Property keys of the cash flow balance entity (gl_cashflow).
 */
public class CashFlow extends GLField {
}
