package kd.fi.gl.voucher.preset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Buffers the cash-flow values of voucher entries and the cash-flow statuses of vouchers and
 * writes them in batches: once the entries of batchSize vouchers are buffered, and at the end.
 */
public class VoucherBatchProcessor {

    private static final String ENTRY_SQL = "update t_gl_voucherentry set fmaincfitemid = ?, fmaincfamount = ?, "
            + "fsuppcfitemid = ?, fsuppcfamount = ?, fmaincfassgrpid = ? where fentryid = ?";

    private static final String VOUCHER_SQL = "update t_gl_voucher set fmainstatus = ?, fsuppstatus = ? where fid = ?";

    /**
     * Counts vouchers, not entry rows.
     */
    private int batchSize;

    /**
     * A set, so a voucher with many entries counts once toward batchSize.
     */
    private final Set<Long> bufferedVoucherIds = new HashSet<>();

    private final List<Object[]> entryParams = new ArrayList<>();

    private final List<Object[]> voucherParams = new ArrayList<>();

    private VoucherBatchProcessor() {
    }

    public static VoucherBatchProcessor create(int batchSize) {
        VoucherBatchProcessor processor = new VoucherBatchProcessor();
        processor.batchSize = batchSize;
        return processor;
    }

    /**
     * @param param {main item id, main amount, supplementary item id, supplementary amount, main
     *            item assist group id, entry id}
     */
    public void addEntryParam(long voucherId, Object[] param) {
        bufferedVoucherIds.add(voucherId);
        // The order must match the ENTRY_SQL placeholders. A null id becomes 0 and a null amount
        // becomes zero, e.g. {"7", null, null, null, null, 42} becomes {7L, 0, 0L, 0, 0L, 42L}.
        entryParams.add(new Object[]{toLong(param[0]), toDecimal(param[1]), toLong(param[2]), toDecimal(param[3]),
                toLong(param[4]), toLong(param[5])});
    }

    /**
     * @param param {main status, supplementary status, voucher id}
     */
    public void addVoucherParam(long voucherId, Object[] param) {
        bufferedVoucherIds.add(voucherId);
        // Statuses are kept as given; only the id is converted.
        voucherParams.add(new Object[]{param[0], param[1], toLong(param[2])});
    }

    /**
     * Called when the rows move on to another voucher: writes what is buffered once it covers
     * batchSize vouchers.
     */
    public void processing() {
        // With batchSize 100 the write happens on the call made once 100 distinct vouchers are
        // buffered. A batchSize of 0 or less writes on every call.
        if (bufferedVoucherIds.size() >= batchSize) {
            flush();
        }
    }

    /**
     * Writes everything still buffered.
     */
    public void endProcess() {
        // When nothing is buffered, no statement runs.
        flush();
    }

    private void flush() {
        if (!entryParams.isEmpty()) {
            // A copy is passed because the list is cleared right after.
            DB.executeBatch(DBRoute.of("gl"), ENTRY_SQL, new ArrayList<>(entryParams));
            entryParams.clear();
        }
        if (!voucherParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), VOUCHER_SQL, new ArrayList<>(voucherParams));
            voucherParams.clear();
        }
        // Cleared even when both lists were empty, so the count restarts after every flush.
        bufferedVoucherIds.clear();
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        // Other values are parsed from their string form; a non-numeric string throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Using the string form keeps a Double's short decimal, e.g. 0.1 becomes 0.1, not its long
        // binary expansion.
        return new BigDecimal(value.toString());
    }
}
