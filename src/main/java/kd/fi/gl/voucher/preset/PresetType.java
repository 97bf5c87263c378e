/*
 * Marks whether a key targets the main or supplementary cash flow item.
 */
package kd.fi.gl.voucher.preset;

public enum  PresetType {
    MAIN,
    SUPP
}
