// Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String join(Object[] items, char sep) {
        return join(items, String.valueOf(sep));
    }
}
