package kd.fi.gl.cache;

import java.util.Map;
import java.util.function.Function;

/**
 * Values by key, loaded on first use and kept in the given map. A null value is kept too.
 */
public class MapCache<K, V> {

    private final Map<K, V> store;

    private final Function<K, V> loader;

    public MapCache(Map<K, V> store, Function<K, V> loader) {
        this.store = store;
        this.loader = loader;
    }

    public V get(K key) {
        // containsKey keeps null values cached. Thread safety is that of the map the caller passes
        // in.
        if (store.containsKey(key)) {
            return store.get(key);
        }
        V value = loader.apply(key);
        store.put(key, value);
        return value;
    }
}
