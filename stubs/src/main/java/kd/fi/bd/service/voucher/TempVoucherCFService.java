// Stand-in for the sibling module's kd.fi.bd.service.voucher.TempVoucherCFService.
package kd.fi.bd.service.voucher;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TempVoucherCFService {

    private record Row(Long orgId, Set<Long> cashFlowItemIds) {
    }

    /** Cash-flow index of unposted vouchers: voucher id -> org id and cash-flow item ids. */
    private static final Map<Long, Row> INDEX = new ConcurrentHashMap<>();

    /** Copies what it is given: callers reuse and clear their collections afterwards. */
    public static void updateOrInsert(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> voucher2Cashflow) {
        for (Long id : voucherIds) {
            Set<Long> items = voucher2Cashflow.get(id);
            INDEX.put(id, new Row(vId2orgId.get(id), items == null ? Set.of() : new HashSet<>(items)));
        }
    }

    public static void deleteByIds(Long[] voucherIds) {
        for (Long id : voucherIds) {
            INDEX.remove(id);
        }
    }
}
