// Stand-in for the host platform's kd.bos.dataentity.entity.DataEntityState.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private boolean fromDatabase;
    private final List<IDataEntityProperty> changed = new ArrayList<>();
    private PkSnapshotSet pkSnapshot;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return changed;
    }

    void markChanged(IDataEntityProperty p) {
        if (!changed.contains(p)) {
            changed.add(p);
        }
    }

    public PkSnapshotSet getPkSnapshot() {
        return pkSnapshot;
    }

    /** Set by the store when the object is loaded or saved. */
    public void setPkSnapshot(PkSnapshotSet pkSnapshot) {
        this.pkSnapshot = pkSnapshot;
        changed.clear();
    }
}
