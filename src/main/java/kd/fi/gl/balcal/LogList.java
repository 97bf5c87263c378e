package kd.fi.gl.balcal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs by key. A log added under a key already held is merged into the held one, so entries that
 * add and entries that reverse the same key cancel out. Keys keep the order of their first add.
 */
public class LogList {

    private final Map<Key, Log> data = new LinkedHashMap<>();

    public LogList() {
    }

    public void add(Key key, Log log) {
        Log held = data.get(key);
        if (held == null) {
            // The first log under a key is held itself, and later adds change it in place through
            // merge.
            data.put(key, log);
        } else {
            held.merge(log);
        }
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void clear() {
        data.clear();
    }

    public Map<? extends Key, Log> getData() {
        // This is the live map; changes to it change the list.
        return data;
    }
}
