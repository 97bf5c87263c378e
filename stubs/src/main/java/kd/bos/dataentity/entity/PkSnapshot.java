// Stand-in for the host platform's kd.bos.dataentity.entity.PkSnapshot.
package kd.bos.dataentity.entity;

public class PkSnapshot {
    public String TableName;
    public Object[] Oids;

    public PkSnapshot(String tableName, Object[] oids) {
        this.TableName = tableName;
        this.Oids = oids;
    }
}
