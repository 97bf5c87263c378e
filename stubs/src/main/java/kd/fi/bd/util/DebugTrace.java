// Stand-in for the sibling module's kd.fi.bd.util.DebugTrace.
package kd.fi.bd.util;

public class DebugTrace {

    /** Extra trace logging is off. */
    public static boolean enable() {
        return false;
    }
}
