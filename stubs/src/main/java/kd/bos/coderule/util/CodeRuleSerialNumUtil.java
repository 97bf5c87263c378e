// Stand-in for the host platform's kd.bos.coderule.util.CodeRuleSerialNumUtil.
package kd.bos.coderule.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.dataentity.entity.DynamicObject;

/** Text of one code-rule segment; number generation builds its numbers with the same methods. */
public class CodeRuleSerialNumUtil {

    /** Today's date in the segment's format (yyyyMMdd when none is given). */
    public static String getSystemDateEntry(CodeRuleEntryInfo entry) {
        return date(entry, new Date());
    }

    /** The object's date field named by the segment, in the segment's format; "" when unset. */
    public static String getDateEntry(CodeRuleEntryInfo entry, DynamicObject obj) {
        Date d = obj.getDate(entry.getValueAtribute());
        return d == null ? "" : date(entry, d);
    }

    /** The object's field named by the segment as text (a reference gives its id); "" when unset. */
    public static String getItemEntry(CodeRuleEntryInfo entry, DynamicObject obj) {
        String s = obj.getString(entry.getValueAtribute());
        return s == null ? "" : s;
    }

    /** A segment text cut to the segment's length when it has one; empty text stays empty. */
    public static String formatString(CodeRuleEntryInfo entry, String value) {
        if (value == null) {
            return "";
        }
        int len = entry.getLength();
        return len > 0 && value.length() > len ? value.substring(0, len) : value;
    }

    private static String date(CodeRuleEntryInfo entry, Date d) {
        String fmt = entry.getFormat();
        return new SimpleDateFormat(fmt == null || fmt.isEmpty() ? "yyyyMMdd" : fmt).format(d);
    }
}
