// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import stubs.host.Metadata;
import stubs.host.Query;
import stubs.host.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Query.objects(entity, filters, null)) {
            pks.add(o.getPkValue());
        }
        return Store.delete(Metadata.type(entity), pks);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Store.delete(Metadata.type(type.getName()), Arrays.asList(pks));
    }
}
