// Stand-in for the host platform's kd.bos.ext.fi.ai.DapVoucherUtil.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import stubs.host.Database;

/**
 * Write-back to the source bills of generated vouchers, found in the tracker t_ai_daptracker. There is
 * no business-bill module behind the stand-in, so the write-back is recorded in the log.
 */
public class DapVoucherUtil {
    private static final Logger LOG = Logger.getLogger(DapVoucherUtil.class.getName());

    /** The source bills of the vouchers, by bill type: one {voucher id -> voucher} per tracked bill. */
    public static Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher(Map<Long, String> vchID2BillNo) {
        Map<String, List<Map<Long, Voucher>>> result = new LinkedHashMap<>();
        if (vchID2BillNo.isEmpty()) {
            return result;
        }
        List<Object> ids = new ArrayList<>(vchID2BillNo.keySet());
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        for (Object[] row : Database.query("select fbilltype, fsourcebillid, fvoucherid from t_ai_daptracker where fvoucherid in (" + marks + ")",
                ids.toArray())) {
            long voucherId = ((Number) row[2]).longValue();
            Map<Long, Voucher> one = new HashMap<>();
            one.put(voucherId, new Voucher(voucherId, vchID2BillNo.get(voucherId), row[1] == null ? 0L : ((Number) row[1]).longValue()));
            result.computeIfAbsent(String.valueOf(row[0]), k -> new ArrayList<>()).add(one);
        }
        return result;
    }

    public static void dapWriteBack(VoucherOperation operation, Map<Long, String> vchID2BillNo) {
        dapWriteBackFromDelete(operation, getBilltypeAndVoucher(vchID2BillNo));
    }

    public static void dapWriteBackFromDelete(VoucherOperation operation, Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
        for (Map.Entry<String, List<Map<Long, Voucher>>> e : billtypeAndVoucher.entrySet()) {
            for (Map<Long, Voucher> one : e.getValue()) {
                for (Voucher v : one.values()) {
                    LOG.info("dap write-back " + operation + ": bill " + e.getKey() + "#" + v.sourceBillId + " voucher " + v.voucherId);
                }
            }
        }
    }
}
