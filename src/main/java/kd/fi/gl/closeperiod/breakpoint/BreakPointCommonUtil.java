package kd.fi.gl.closeperiod.breakpoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Break-point records (gl_voucherbreakpoint): one per voucher whose number is adjusted, with the
 * voucher's org, book type, book, period, voucher type, id and old number. The caller adds who
 * adjusted it, when, and the new number.
 */
public class BreakPointCommonUtil {

    private static final String VOUCHER_SELECT = "id,billno,org,booktype,book,period,vouchertype";

    /**
     * The vouchers by id, with the fields a break-point record takes from them.
     */
    public static Map<Long, DynamicObject> getVoucherMap(List<Long> voucherIds) {
        // Ids with no stored voucher are left out of the map, and duplicate ids end up under one
        // key.
        Map<Long, DynamicObject> result = new HashMap<>(voucherIds.size());
        for (DynamicObject voucher : BusinessDataServiceHelper.load("gl_voucher", VOUCHER_SELECT,
                new QFilter[] { new QFilter("id", "in", voucherIds) })) {
            result.put(voucher.getLong("id"), voucher);
        }
        return result;
    }

    /**
     * A new break-point record for a loaded voucher.
     */
    public static DynamicObject buildVoucherBreakPoint(DynamicObject voucher, MainEntityType breakPointType) {
        // A loaded voucher exposes its references through the "_id" fields. A query row carries
        // them under the bare column names, as the method below reads them.
        return build(breakPointType, voucher.getLong("org_id"), voucher.getLong("booktype_id"),
                voucher.getLong("book_id"), voucher.getLong("period_id"), voucher.getLong("vouchertype_id"),
                voucher.getLong("id"), voucher.getString("billno"));
    }

    /**
     * A new break-point record for a voucher row with the columns id, billno, org, booktype, book,
     * period and vouchertype.
     */
    public static DynamicObject buildVoucherBreakPointFromRow(Row voucherRow, MainEntityType breakPointType) {
        // A null column becomes 0 here, so a row missing a reference still yields a record.
        return build(breakPointType, value(voucherRow.getLong("org")), value(voucherRow.getLong("booktype")),
                value(voucherRow.getLong("book")), value(voucherRow.getLong("period")),
                value(voucherRow.getLong("vouchertype")), value(voucherRow.getLong("id")),
                voucherRow.getString("billno"));
    }

    private static DynamicObject build(MainEntityType breakPointType, long orgId, long bookTypeId, long bookId,
            long periodId, long voucherTypeId, long voucherId, String number) {
        DynamicObject breakPoint = BusinessDataServiceHelper.newDynamicObject(breakPointType.getName());
        breakPoint.set("org", orgId);
        breakPoint.set("booktype", bookTypeId);
        breakPoint.set("book", bookId);
        breakPoint.set("period", periodId);
        breakPoint.set("vouchertype", voucherTypeId);
        breakPoint.set("voucherid", voucherId);
        // This is the number before adjustment. The caller sets the new number.
        breakPoint.set("oldvoucherno", number);
        return breakPoint;
    }

    /**
     * Unboxing a null Long directly would throw, so null is mapped to 0.
     */
    private static long value(Long value) {
        return value == null ? 0L : value;
    }
}
