// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] list = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            list[i] = (DynamicObject) objects[i];
        }
        Store.save(list);
        return objects;
    }

    public static void update(DynamicObject object) {
        Store.update(new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects) {
        Store.update(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
