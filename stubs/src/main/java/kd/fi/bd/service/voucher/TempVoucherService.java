// Stand-in for the sibling module's kd.fi.bd.service.voucher.TempVoucherService.
package kd.fi.bd.service.voucher;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;

public class TempVoucherService {

    /** Index of unposted vouchers: voucher id -> ({org id, period id}, account ids). */
    private static final Map<Long, Tuple<Long[], Set<Long>>> INDEX = new ConcurrentHashMap<>();

    public static void updateOrInsert(Map<Long, Tuple<Long[], Set<Long>>> rows) {
        INDEX.putAll(rows);
    }

    public static void deleteByIds(Long[] voucherIds) {
        for (Long id : voucherIds) {
            INDEX.remove(id);
        }
    }
}
