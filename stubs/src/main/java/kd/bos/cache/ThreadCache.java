// Stand-in for the host platform's kd.bos.cache.ThreadCache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) VALUES.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<?> supplier) {
        Map<Object, Object> values = VALUES.get();
        Object value = values.get(key);
        if (value == null) {
            value = supplier.get();
            if (value != null) {
                values.put(key, value);
            }
        }
        return (T) value;
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }

    /** Drops every value of the current thread; the pipeline calls it when an outermost operation ends. */
    public static void clear() {
        VALUES.remove();
    }
}
