// Stand-in for the host platform's kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    @SafeVarargs
    public static <T> T[] addAll(T[] first, T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
