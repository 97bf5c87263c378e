// Stand-in for the host platform's kd.bos.dataentity.entity.PkSnapshotSet.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
