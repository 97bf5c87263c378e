// Stand-in for the host platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.Metadata;
import stubs.host.Query;

public class BaseDataServiceHelper {
    /**
     * The rows the org may use: those whose createorg or useorg is the org or one of its ancestors in
     * the org structure. An entity with neither field is not restricted.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        List<Long> todo = new ArrayList<>();
        todo.add(orgId == null ? 0L : orgId);
        while (!todo.isEmpty()) {
            Long org = todo.remove(0);
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
                for (DynamicObject node : QueryServiceHelper.query("bos_org_structure", "parent",
                        new QFilter[] {new QFilter("org", "=", org)})) {
                    todo.add(node.getLong("parent"));
                }
            }
        }
        QFilter filter = null;
        for (String field : new String[] {"createorg", "useorg"}) {
            if (Metadata.type(entity).findProp(field) != null) {
                QFilter f = new QFilter(field, "in", orgs);
                filter = filter == null ? f : filter.or(f);
            }
        }
        return filter == null ? QFilter.of("1=1") : filter;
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
