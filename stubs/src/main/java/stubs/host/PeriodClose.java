// Stand-in machinery: the host's period-close operation (closeperiod of gl_autocloseperiod), whose objects are
// account books. The plug-ins check; this closes the period of every book they passed.
package stubs.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;

public class PeriodClose extends EntityOperateService {

    /** A request built with an org (and a book type) and no pk stands for the book of that org and type. */
    @Override
    public OperationResult invokeOperation(String opKey, MainEntityType type, Object[] pksOrObjects, JSONObject opMeta,
            OperateOption opOption) {
        if (pksOrObjects instanceof DynamicObject[]) {
            for (DynamicObject o : (DynamicObject[]) pksOrObjects) {
                Object pk = o.getPkValue();
                if (pk == null || "0".equals(pk.toString())) {
                    List<DynamicObject> books = books(o.getLong("org_id"), o.getLong("bookstype_id"));
                    if (!books.isEmpty()) {
                        o.set("id", books.get(0).getPkValue());
                    }
                }
            }
        }
        return super.invokeOperation(opKey, type, pksOrObjects, opMeta, opOption);
    }

    /**
     * Each book of the org and book type of an object, unless the plug-ins failed it, leaves its period: the
     * current period moves to the next one, or a reopened period named by the option openedperiod is closed
     * again (its gl_openedperiod row goes).
     */
    @Override
    protected void executeOperate(DynamicObject[] objects) {
        OperationResult result = getOperationResult();
        Set<String> failed = new HashSet<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            if (error.getPkValue() != null) {
                failed.add(error.getPkValue().toString());
            }
        }
        if (!result.isSuccess() && failed.isEmpty()) {
            return;
        }
        long opened = Long.parseLong(getOption().getVariableValue("openedperiod", "0"));
        for (DynamicObject o : objects) {
            DynamicObject request = Store.loadRef("gl_accountbook", o.getPkValue());
            if (request == null) {
                continue;
            }
            for (DynamicObject book : books(request.getLong("org_id"), request.getLong("bookstype_id"))) {
                if (!failed.contains(book.getPkValue().toString())) {
                    close(book, opened);
                }
            }
        }
    }

    private static void close(DynamicObject book, long opened) {
        QFilter[] reopened = { new QFilter("org", "=", book.getLong("org_id")),
                new QFilter("booktype", "=", book.getLong("bookstype_id")), new QFilter("period", "=", opened) };
        List<DynamicObject> rows = Query.objects("gl_openedperiod", reopened, null);
        if (!rows.isEmpty()) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : rows) {
                pks.add(row.getPkValue());
            }
            Store.delete(Metadata.type("gl_openedperiod"), pks);
            return;
        }
        DynamicObject next = next(book.getDynamicObject("curperiod"));
        if (next != null) {
            book.set("curperiod", next.getPkValue());
            Store.save(new DynamicObject[] { book });
        }
    }

    /** The period after the given one in its period type, by year and number; null when there is none. */
    private static DynamicObject next(DynamicObject period) {
        if (period == null) {
            return null;
        }
        DynamicObject next = null;
        QFilter[] sameType = { new QFilter("periodtype", "=", period.getLong("periodtype_id")),
                new QFilter("isadjustperiod", "=", Boolean.FALSE) };
        for (DynamicObject p : Query.objects("bd_period", sameType, null)) {
            if (order(p, period) > 0 && (next == null || order(p, next) < 0)) {
                next = p;
            }
        }
        return next;
    }

    private static int order(DynamicObject a, DynamicObject b) {
        int c = Integer.compare(a.getInt("periodyear"), b.getInt("periodyear"));
        return c != 0 ? c : Integer.compare(a.getInt("periodnumber"), b.getInt("periodnumber"));
    }

    private static List<DynamicObject> books(long org, long bookType) {
        QFilter filter = new QFilter("org", "=", org);
        if (bookType != 0) {
            filter.and(new QFilter("bookstype", "=", bookType));
        }
        return Query.objects("gl_accountbook", new QFilter[] { filter }, "id");
    }
}
