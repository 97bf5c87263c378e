// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDataEntityProperty {
    String getName();

    ILocaleString getDisplayName();
}
