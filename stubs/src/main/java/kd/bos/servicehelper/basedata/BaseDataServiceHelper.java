// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.host.Metadata;
import stubs.host.Query;

public class BaseDataServiceHelper {
    /** Every org sees all base data here: the filter selects every row. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return QFilter.of("1=1");
    }

    /** True when another record of the entity (other id) has the same values and the same create org. */
    public static Boolean chectDuplicate(String entity, Map<String, String> values, long createOrgId, long id) {
        QFilter filter = new QFilter("id", "!=", id);
        for (Map.Entry<String, String> e : values.entrySet()) {
            filter.and(new QFilter(e.getKey(), "=", e.getValue()));
        }
        if (Metadata.type(entity).findProp("createorg") != null) {
            filter.and(new QFilter("createorg", "=", createOrgId));
        }
        for (DynamicObject ignored : Query.objects(entity, new QFilter[] {filter}, null)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
