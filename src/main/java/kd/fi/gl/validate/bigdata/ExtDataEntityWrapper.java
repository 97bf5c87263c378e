/*
 * Wraps one ExtendedDataEntity together with its entry wrappers, split the same way bills are: all
 * entries in order, stored ones by id and new ones in a list. The data entity and the fromDb flag
 * are captured at construction and stay fixed, while the entry collections are filled by
 * AbstractBigEntryValidator as it loops over entities.
 */
package kd.fi.gl.validate.bigdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.wrap.EntryWrapper;

public class ExtDataEntityWrapper {

    private final ExtendedDataEntity extendedDataEntity;
    private final boolean fromDb;
    private final DynamicObject dyn;

    /**
     * Not filled by the constructor; it must be set before the validator's loop reads it, or the
     * bill is treated as having no entries.
     */
    private DynamicObjectCollection entries;

    private List<EntryWrapper> entryWrappers;
    private Map<Long, EntryWrapper> entryWrapperMap;
    private List<EntryWrapper> newEntryWrappers;

    /**
     * 记录整行dyn是否校验错误
     */
    private boolean error = false;

    public ExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
        dyn = extendedDataEntity.getDataEntity();
        // Read once here, so later changes to the entity's state do not change how it is routed.
        fromDb = dyn.getDataEntityState().getFromDatabase();
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public boolean isFromDb() {
        return fromDb;
    }

    public long getId() {
        // Read from the entity on every call, not cached.
        return getDyn().getLong("id");
    }

    public DynamicObjectCollection getEntries() {
        return entries;
    }

    public void setEntries(DynamicObjectCollection entries) {
        this.entries = entries;
    }

    public List<EntryWrapper> getEntryWrappers() {
        return entryWrappers;
    }

    public void setEntryWrappers(List<EntryWrapper> entryWrappers) {
        this.entryWrappers = entryWrappers;
    }

    public Map<Long, EntryWrapper> getEntryWrapperMap() {
        return entryWrapperMap;
    }

    public void setEntryWrapperMap(Map<Long, EntryWrapper> entryWrapperMap) {
        this.entryWrapperMap = entryWrapperMap;
    }

    public List<EntryWrapper> getNewEntryWrappers() {
        return newEntryWrappers;
    }

    public void setNewEntryWrappers(List<EntryWrapper> newEntryWrappers) {
        this.newEntryWrappers = newEntryWrappers;
    }

    /**
     * Stays false unless a hook calls setError.
     */
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
