// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.EntityOperateService;
import stubs.host.Metadata;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return run(opKey, entity, pks, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects,
            OperateOption option) {
        return run(opKey, entity, objects, option);
    }

    private static OperationResult run(String opKey, String entity, Object[] items, OperateOption option) {
        JSONObject meta = Metadata.operation(entity, opKey);
        if (meta == null) {
            throw new KDBizException("entity " + entity + " has no operation " + opKey);
        }
        if (meta.containsKey("operate")) {
            EntityOperateService.create(meta.getString("operate"));
        }
        EntityOperateService service = meta.containsKey("service")
                ? (EntityOperateService) EntityOperateService.create(meta.getString("service"))
                : new EntityOperateService();
        return service.invokeOperation(opKey, Metadata.type(entity), items, (JSONObject) meta.clone(), option);
    }
}
