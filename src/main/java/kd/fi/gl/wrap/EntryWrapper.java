package kd.fi.gl.wrap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wrapper over an entry row.
 */
public class EntryWrapper extends DynWrapper {

    public EntryWrapper(DynamicObject entryRow) {
        super(entryRow);
    }

    public DynamicObject getEntryDyn() {
        return getDyn();
    }

    /**
     * The row id; 0 for a row not saved yet.
     */
    public long getEntryId() {
        // Turns the missing key into 0 so callers get a primitive.
        Long id = getId();
        return id == null ? 0L : id;
    }
}
