/*
 * Feature switch whose only method returns true unconditionally, so callers always take the
 * enabled path.
 */
package kd.fi.gl.util;

public class TccUtil {
    
    public static boolean isDtxEnable() {
        return true;
    }
}
