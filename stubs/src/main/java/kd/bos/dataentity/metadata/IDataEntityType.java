// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
