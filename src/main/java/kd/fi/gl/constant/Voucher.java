package kd.fi.gl.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Property keys and queries of the voucher entity (gl_voucher).
 */
public class Voucher extends GLField {

    private static final String ENTITY = "gl_voucher";

    /**
     * True when a voucher of one of the orgs, the book type and the period exists that also
     * matches every extra filter.
     */
    public static boolean exists(long[] orgIds, long bookTypeId, long periodId, QFilter[] filters) {
        List<Long> orgIdList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // Sized for the three fixed filters plus the extra ones.
        List<QFilter> all = new ArrayList<>(3 + (filters == null ? 0 : filters.length));
        all.add(new QFilter("org", "in", orgIdList));
        all.add(new QFilter("booktype", "=", bookTypeId));
        all.add(new QFilter("period", "=", periodId));
        // A null filters array adds nothing. Any extra filters must all match along with the org,
        // book type and period filters.
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        return QueryServiceHelper.exists(ENTITY, all.toArray(new QFilter[0]));
    }
}
