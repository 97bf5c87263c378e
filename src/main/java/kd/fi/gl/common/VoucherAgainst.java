package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.util.GLApp;

/**
 * Red-ink reversal of vouchers. A reversal voucher (isreverse) points at its source voucher through
 * sourcebill, and its entry n takes off part or all of entry n of the source with negative
 * amounts. What is left of each source entry is the source amount plus the amounts of every
 * reversal voucher of it that is not cancelled.
 */
public class VoucherAgainst {

    private static final String ENTITY = "gl_voucher";

    private VoucherAgainst() {
    }

    /**
     * What is left to reverse of each entry of the source vouchers, by voucher id and entry seq
     * (from 1). Reversal vouchers in the store count unless cancelled or among the excluded ids
     * (the reversal vouchers being saved, whose stored amounts are about to be replaced).
     */
    public static Map<Long, Map<Integer, WriteOffBalance>> judgeBalanceBatch(Map<Long, DynamicObject> srcVouchers,
            Set<Long> excludeReverseIds) {
        Map<Long, Map<Integer, WriteOffBalance>> result = new HashMap<>(srcVouchers.size() * 2);
        for (Map.Entry<Long, DynamicObject> src : srcVouchers.entrySet()) {
            Map<Integer, WriteOffBalance> rows = new LinkedHashMap<>();
            // The key is the entry's position in the collection, from 1, not its stored seq.
            // Reversal rows are matched by their entries.seq, so a source entry whose seq differs
            // from its position is matched wrongly.
            int seq = 1;
            for (DynamicObject entry : src.getValue().getDynamicObjectCollection("entries")) {
                rows.put(seq++, sourceBalance(entry));
            }
            result.put(src.getKey(), rows);
        }
        if (result.isEmpty()) {
            return result;
        }

        QFilter filter = new QFilter("isreverse", "=", true);
        filter.and(new QFilter("sourcebill", "in", result.keySet()));
        // Vouchers with bill status D take nothing off the balance.
        filter.and(new QFilter("billstatus", "!=", "D"));
        // With a null or empty set no "not in" condition is added.
        if (excludeReverseIds != null && !excludeReverseIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", excludeReverseIds));
        }
        // This returns one row per entry of each matching reversal voucher.
        DynamicObjectCollection reverseRows = QueryServiceHelper.query(ENTITY,
                "id,sourcebill,entries.seq seq,entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
                        + "entries.debitori debitori,entries.creditori creditori,entries.quantity quantity",
                new QFilter[]{filter});
        for (DynamicObject row : reverseRows) {
            Map<Integer, WriteOffBalance> rows = result.get(row.getLong("sourcebill"));
            // A reversal row whose seq has no source entry lowers no balance.
            WriteOffBalance balance = rows == null ? null : rows.get(row.getInt("seq"));
            if (balance == null) {
                continue;
            }
            // Amounts are turned to the source entry's side, so a negative reversal takes off the
            // balance. For example, a source debit of 100 with a reversal debit of -30 leaves 70.
            // Quantity is passed with its own sign.
            balance.writeOff(onSide(balance, row.getBigDecimal("debitlocal"), row.getBigDecimal("creditlocal")),
                    onSide(balance, row.getBigDecimal("debitori"), row.getBigDecimal("creditori")),
                    row.getBigDecimal("quantity"));
        }
        return result;
    }

    /**
     * Error text when nothing is left to reverse of the voucher (every entry is reversed in full or
     * beyond); blank otherwise.
     */
    public static String judgeBalance(DynamicObject srcVoucher) {
        long srcId = srcVoucher.getLong("id");
        // Nothing is excluded, so every stored reversal voucher that is not cancelled counts.
        Map<Integer, WriteOffBalance> balances = judgeBalanceBatch(Collections.singletonMap(srcId, srcVoucher),
                Collections.emptySet()).get(srcId);
        // A source voucher without entries gives an empty map, so it always gets the error text.
        boolean canReverse = balances.values().stream().anyMatch(x -> !x.isLocBeyongOrZero());
        if (canReverse) {
            return "";
        }
        return ResManager.loadKDString("原凭证未冲销金额为零或为负，不可再冲销。", "VoucherAgainst_0", GLApp.instance.oppluginModule());
    }

    /**
     * Checks a reversal voucher against its source voucher: the source must exist, every entry
     * must match a source entry with the same account, and its amounts and quantity must go
     * against the source entry and not beyond what is left of it. Returns the error text, blank
     * when the voucher passes.
     *
     * @param reverseVoucher the reversal voucher
     * @param useBatchResult whether the balances computed for the whole batch being saved (kept in
     *            the thread cache by the save check) may be used
     */
    @SuppressWarnings("unchecked")
    public static String saveValidator(DynamicObject reverseVoucher, boolean useBatchResult) {
        long srcId = reverseVoucher.getLong("sourcebill");
        // A sourcebill of 0 means no source was set.
        if (srcId == 0L) {
            return ResManager.loadKDString("冲销凭证没有对应的原凭证。", "VoucherAgainst_1", GLApp.instance.oppluginModule());
        }
        Map<Integer, WriteOffBalance> balances = null;
        DynamicObject srcVoucher = null;
        if (useBatchResult) {
            // The batch result is used only when both caches hold this source id. Otherwise the
            // balance is computed from the store.
            Map<Long, Map<Integer, WriteOffBalance>> cachedBalances = ThreadCache
                    .get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString());
            Map<Long, DynamicObject> cachedVouchers = ThreadCache
                    .get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString());
            if (cachedBalances != null && cachedVouchers != null && cachedBalances.containsKey(srcId)
                    && cachedVouchers.containsKey(srcId)) {
                balances = cachedBalances.get(srcId);
                srcVoucher = cachedVouchers.get(srcId);
            }
        }
        if (balances == null) {
            srcVoucher = BusinessDataServiceHelper.loadSingle(srcId, ENTITY);
            if (srcVoucher == null) {
                return ResManager.loadKDString("冲销凭证对应的原凭证不存在，可能已被删除。", "VoucherAgainst_2",
                        GLApp.instance.oppluginModule());
            }
            long selfId = reverseVoucher.getLong("id");
            // This voucher's own stored amounts are excluded, because the amounts checked below
            // replace them. A new voucher (id 0) has nothing stored to exclude.
            Set<Long> exclude = selfId == 0L ? Collections.emptySet() : Collections.singleton(selfId);
            balances = judgeBalanceBatch(Collections.singletonMap(srcId, srcVoucher), exclude).get(srcId);
        }

        DynamicObjectCollection srcEntries = srcVoucher.getDynamicObjectCollection("entries");
        StringBuilder msg = new StringBuilder();
        int position = 0;
        for (DynamicObject entry : reverseVoucher.getDynamicObjectCollection("entries")) {
            position++;
            // An entry without a seq is matched by its position, from 1.
            int seq = entry.getInt("seq") > 0 ? entry.getInt("seq") : position;
            DynamicObject account = entry.getDynamicObject("account");
            BigDecimal debitLoc = nz(entry.getBigDecimal("debitlocal"));
            BigDecimal creditLoc = nz(entry.getBigDecimal("creditlocal"));
            BigDecimal debitOri = nz(entry.getBigDecimal("debitori"));
            BigDecimal creditOri = nz(entry.getBigDecimal("creditori"));
            BigDecimal qty = nz(entry.getBigDecimal("quantity"));
            if (account == null && debitLoc.signum() == 0 && creditLoc.signum() == 0 && debitOri.signum() == 0
                    && creditOri.signum() == 0 && qty.signum() == 0) {
                // blank line
                continue;
            }
            String accNumber = account == null ? null : account.getString("number");
            WriteOffBalance balance = balances.get(seq);
            // The entry must have a balance and a source entry at the same position. The balance
            // may come from the cache while the entries come from the loaded voucher.
            if (balance == null || seq > srcEntries.size()) {
                append(msg, seq, accNumber, ResManager.loadKDString("原凭证没有对应的分录", "VoucherAgainst_3",
                        GLApp.instance.oppluginModule()));
                continue;
            }
            // seq starts at 1 and the list index at 0.
            DynamicObject srcAccount = srcEntries.get(seq - 1).getDynamicObject("account");
            if (!sameAccount(account, srcAccount)) {
                append(msg, seq, accNumber, ResManager.loadKDString("科目与原凭证对应分录的科目不一致", "VoucherAgainst_4",
                        GLApp.instance.oppluginModule()));
                continue;
            }
            BigDecimal loc = onSide(balance, debitLoc, creditLoc);
            BigDecimal ori = onSide(balance, debitOri, creditOri);
            // Local amount, original amount and quantity must each be zero or of the opposite sign
            // to the source. For example, against a source debit of 100, a reversal debit of 30
            // fails and -30 passes. Quantity is compared with its raw sign.
            if (sameDirection(loc, balance.getSrcLoc()) || sameDirection(ori, balance.getSrcOri())
                    || sameDirection(qty, balance.getSrcQty())) {
                append(msg, seq, accNumber, ResManager.loadKDString("冲销金额或数量的方向须与原凭证相反", "VoucherAgainst_5",
                        GLApp.instance.oppluginModule()));
                continue;
            }
            // Example: a local balance of 70 with a reversal of -80 leaves -10, which fails. A
            // reversal of -70 leaves 0, which passes.
            if (beyond(balance.getLocBal(), loc, balance.getSrcLoc())
                    || beyond(balance.getOriBal(), ori, balance.getSrcOri())) {
                append(msg, seq, accNumber, ResManager.loadKDString("冲销金额超出原凭证未冲销金额", "VoucherAgainst_6",
                        GLApp.instance.oppluginModule()));
                continue;
            }
            if (beyond(balance.getQty(), qty, balance.getSrcQty())) {
                append(msg, seq, accNumber, ResManager.loadKDString("冲销数量超出原凭证未冲销数量", "VoucherAgainst_7",
                        GLApp.instance.oppluginModule()));
            }
        }
        // Every failing entry adds its own sentence. The result is empty only when every entry
        // passes.
        return msg.toString();
    }

    /**
     * The balance of a source entry before any reversal. The side is the side of its local amount
     * (debit when the local debit is not zero), or of its original amount when it has no local
     * amount.
     */
    private static WriteOffBalance sourceBalance(DynamicObject entry) {
        BigDecimal debitLoc = nz(entry.getBigDecimal("debitlocal"));
        BigDecimal creditLoc = nz(entry.getBigDecimal("creditlocal"));
        BigDecimal debitOri = nz(entry.getBigDecimal("debitori"));
        BigDecimal creditOri = nz(entry.getBigDecimal("creditori"));
        String dc;
        // The side is taken from the first nonzero amount in this order: local debit, local
        // credit, original debit, original credit.
        if (debitLoc.signum() != 0) {
            dc = "1";
        } else if (creditLoc.signum() != 0) {
            dc = "-1";
        } else if (debitOri.signum() != 0) {
            dc = "1";
        } else if (creditOri.signum() != 0) {
            dc = "-1";
        } else {
            // An entry with every amount zero falls back to entrydc. Any value other than "-1"
            // counts as debit.
            dc = "-1".equals(entry.getString("entrydc")) ? "-1" : "1";
        }
        boolean debit = "1".equals(dc);
        // Balances are net on the chosen side, so they are positive for an ordinary entry. For
        // example, creditlocal 50 gives side "-1" and a local balance of 50.
        return new WriteOffBalance(dc, debit ? debitLoc.subtract(creditLoc) : creditLoc.subtract(debitLoc),
                debit ? debitOri.subtract(creditOri) : creditOri.subtract(debitOri), entry.getBigDecimal("quantity"));
    }

    /**
     * A debit and credit pair as one amount on the side of the source entry.
     */
    private static BigDecimal onSide(WriteOffBalance balance, BigDecimal debit, BigDecimal credit) {
        BigDecimal net = nz(debit).subtract(nz(credit));
        // Debit minus credit, negated for a credit-side source. For example, a reversal credit of
        // -20 against a credit source gives -20.
        return "1".equals(balance.getSrcLocEntryDc()) ? net : net.negate();
    }

    private static boolean sameDirection(BigDecimal amount, BigDecimal source) {
        // Zero never counts as the same direction, so a blank amount passes.
        return amount.signum() != 0 && amount.signum() == source.signum();
    }

    /**
     * Whether taking the amount off the balance reverses more than the source amount.
     */
    private static boolean beyond(BigDecimal balance, BigDecimal amount, BigDecimal source) {
        // A zero amount never goes beyond, even when the balance already has.
        if (amount.signum() == 0) {
            return false;
        }
        BigDecimal left = balance.add(amount);
        // A left amount of exactly zero is a full reversal and is allowed.
        return left.signum() != 0 && left.signum() != source.signum();
    }

    private static boolean sameAccount(DynamicObject account, DynamicObject srcAccount) {
        if (account == null || srcAccount == null) {
            // Two missing accounts count as the same. One missing account does not.
            return account == srcAccount;
        }
        if (account.getLong("id") == srcAccount.getLong("id")) {
            return true;
        }
        long masterId = account.getLong("masterid");
        // Accounts with different ids still match through a shared masterid, but a masterid of 0
        // never matches.
        return masterId != 0L && masterId == srcAccount.getLong("masterid");
    }

    private static void append(StringBuilder msg, int seq, String accNumber, String text) {
        // A blank account number gives the message without the account part.
        if (accNumber == null || accNumber.trim().isEmpty()) {
            msg.append(String.format(ResManager.loadKDString("第%1$s行：%2$s。", "VoucherAgainst_8",
                    GLApp.instance.oppluginModule()), seq, text));
        } else {
            msg.append(String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：%3$s。", "VoucherAgainst_9",
                    GLApp.instance.oppluginModule()), seq, accNumber, text));
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
