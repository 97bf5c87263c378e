/*
 * Keeps a log entity in step with carry-over vouchers. writeLog adds one row for each carry-over
 * voucher not yet logged. removeLog deletes rows by voucher id. isCarryOverVoucher checks the
 * source type first and the log second.
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The carry-over log (gl_balcarryoverlog): one row per submitted balance carry-over voucher
 * (source type "c"), kept until the voucher is deleted.
 */
public class BalanceCarryOverUtils {

    /**
     * The entity is both queried and written here, and it is keyed by its voucherid field.
     */
    private static final String LOG_ENTITY = "gl_balcarryoverlog";

    /**
     * This is the source-type value that marks a voucher for logging in writeLog.
     */
    private static final String CARRY_OVER = "c";

    /**
     * Records the carry-over vouchers among the given ones; a voucher already recorded keeps its
     * row.
     */
    public static void writeLog(DynamicObject[] vouchers, OperateOption option) {
        // Both collections are sized to the input, which is the most they can hold.
        List<DynamicObject> carryOvers = new ArrayList<>(vouchers.length);
        // A set, so a voucher passed twice adds a single id to the "in" filter below.
        Set<Long> ids = new HashSet<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            if (CARRY_OVER.equals(voucher.getString("sourcetype"))) {
                carryOvers.add(voucher);
                ids.add(voucher.getLong("id"));
            }
        }
        // Returning here skips the query and the save when no voucher qualifies.
        if (carryOvers.isEmpty()) {
            return;
        }
        // A single query fetches the ids that are already logged, instead of one lookup per
        // voucher.
        Set<Long> logged = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(LOG_ENTITY, "voucherid",
                new QFilter[] { new QFilter("voucherid", "in", ids) })) {
            logged.add(row.getLong("voucherid"));
        }
        // Every row written by one call shares this timestamp and user id.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> logs = new ArrayList<>(carryOvers.size());
        for (DynamicObject voucher : carryOvers) {
            long id = voucher.getLong("id");
            // add returns false both for an id already in the log and for a second copy of a
            // voucher in this same call. For example, with vouchers [7, 7, 9] and 9 already
            // logged, only one row, for 7, is written.
            if (!logged.add(id)) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            // The org, book type, book and period ids are read from the voucher's "_id"
            // properties.
            log.set("org", voucher.getLong("org_id"));
            log.set("booktype", voucher.getLong("booktype_id"));
            log.set("book", voucher.getLong("book_id"));
            log.set("period", voucher.getLong("period_id"));
            log.set("voucherid", id);
            log.set("voucherno", voucher.getString("billno"));
            log.set("creator", userId);
            log.set("createtime", now);
            logs.add(log);
        }
        // save is called only when at least one new row was built.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Removes the log rows of the given (deleted) vouchers.
     */
    public static void removeLog(DynamicObject[] vouchers) {
        // Unlike writeLog, this does not filter on source type, so a voucher id that has no log
        // row simply matches nothing in the delete.
        Set<Long> ids = new HashSet<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            ids.add(voucher.getLong("id"));
        }
        // An empty array skips the delete call entirely.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(LOG_ENTITY, new QFilter[] { new QFilter("voucherid", "in", ids) });
        }
    }

    /**
     * Whether the voucher carries balances over: its source type is "c" or the log holds it.
     */
    public static boolean isCarryOverVoucher(DynamicObject voucher) {
        // The "or" short-circuits, so the log query runs only when the source type is not "c". A
        // voucher whose source type no longer reads "c" still counts while its log row exists.
        return CARRY_OVER.equals(voucher.getString("sourcetype")) || QueryServiceHelper.exists(LOG_ENTITY,
                new QFilter[] { new QFilter("voucherid", "=", voucher.getLong("id")) });
    }
}
