// Stand-in for the host platform's kd.bos.ext.fi.accountref.AssGrpDefaultVal.
package kd.bos.ext.fi.accountref;

import java.util.Map;

/** Default assist values of an account (flex field key -> base-data id or text), from gl_assgrpdefval. */
public class AssGrpDefaultVal {
    final Map<String, Object> values;

    AssGrpDefaultVal(Map<String, Object> values) {
        this.values = values;
    }
}
