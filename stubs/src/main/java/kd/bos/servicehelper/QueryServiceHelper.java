// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubs.host.Query;
import stubs.host.RowsDataSet;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Query.rows(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.rows(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
            int top) {
        DynamicObjectCollection rows = Query.rows(entity, select, filters, orderBy, top);
        List<String> columns = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.get(columns.get(i));
            }
            data.add(values);
        }
        return new RowsDataSet(columns.toArray(new String[0]), data);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.objects(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Query.objects(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }
}
