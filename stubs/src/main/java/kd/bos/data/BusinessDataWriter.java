// Stand-in for the host platform's kd.bos.data.BusinessDataWriter.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }
}
