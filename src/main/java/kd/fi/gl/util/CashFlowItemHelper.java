package kd.fi.gl.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cash-flow statuses of a voucher, decided from its entries.
 * <p>
 * Main status: "0" not entered, "1" design incomplete, "2" entered, "3" entered in full.
 * Supplementary status: "0" not entered, "1" design incomplete, "2" designed, "3" designed in
 * full, "a" not needed.
 */
public class CashFlowItemHelper {

    private CashFlowItemHelper() {
    }

    /**
     * Recomputes mainstatus and suppstatus of a gl_voucher from its entries. Vouchers of source
     * type "1" (profit and loss transfer) are always "0" and "0".
     */
    public static void calculateEntry(DynamicObject voucher) {
        // Collects the flags and sums of every entry of the voucher; setCFStatus decides both
        // statuses from it alone.
        VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject account = entry.getDynamicObject("account");
            // An entry without an account adds nothing to any total or flag.
            if (account == null) {
                continue;
            }
            sumEntry(cp, entry, account);
        }
        // Layout {mainstatus, suppstatus, voucher id}. The current statuses only fill the array:
        // both branches below overwrite them.
        Object[] param = {voucher.getString("mainstatus"), voucher.getString("suppstatus"), voucher.getPkValue()};
        if ("1".equals(voucher.getString("sourcetype"))) {
            param[0] = "0";
            param[1] = "0";
        } else {
            setCFStatus(param, cp);
        }
        voucher.set("mainstatus", param[0]);
        voucher.set("suppstatus", param[1]);
    }

    private static void sumEntry(VoucherSaveValidatorParam cp, DynamicObject entry, DynamicObject account) {
        BigDecimal debitLoc = nz(entry.getBigDecimal("debitlocal"));
        BigDecimal creditLoc = nz(entry.getBigDecimal("creditlocal"));
        boolean isPLAcct = GLUtil.isPLAcct(account);
        // Keeps the first non-null entry description; a null description leaves it open for the
        // next entry.
        if (cp.getVdesc() == null) {
            cp.setVdesc(entry.getString("edescription"));
        }
        // The debit and credit totals take every entry with an account, cash ones included,
        // because they are added before the cash return.
        cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
        cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);

        // cash accounts only add to the cash net; items on them do not count
        if (GLUtil.isCashAcct(account)) {
            cp.setHashCash(true);
            // The cash net is debit less credit: debit 100 and credit 30 give 70.
            cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
            return;
        }
        if (!isPLAcct) {
            cp.setNotC_NotPL(true);
        } else {
            cp.setHasPL(true);
        }

        DynamicObject mainItem = entry.getDynamicObject("maincfitem");
        if (mainItem != null) {
            BigDecimal mainCfAmt = nz(entry.getBigDecimal("maincfamount"));
            cp.setHashMainCf(true);
            // Any direction other than "o", null included, counts as an inflow.
            boolean in = !"o".equals(mainItem.getString("direction"));
            // The used amount is signed so that it can be compared with the cash net. An outflow
            // item of 70 against a cash credit of 70 gives -70 on both sides.
            cp.setCashtotalused(in ? cp.getCashtotalused().add(mainCfAmt) : cp.getCashtotalused().subtract(mainCfAmt));
            boolean isDealActivity = mainItem.getBoolean("isdealactivity");
            // non-operating items on profit and loss accounts and operating items on other accounts
            // need supplementary items
            if ((isPLAcct && !isDealActivity) || (!isPLAcct && isDealActivity)) {
                cp.setNeedDesign(true);
            }
            if (isDealActivity) {
                cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCfAmt) : cp.getCashAmt()[0].subtract(mainCfAmt);
            }
            if (isPLAcct) {
                cp.setPlMainCf(true);
            }
        }
        if (isPLAcct) {
            // The profit and loss net is credit less debit, the opposite sign to the cash net.
            cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
        }
        if (entry.getDynamicObject("suppcfitem") != null) {
            // Supplementary amounts are added as they stand, with no direction.
            cp.getCashAmt()[2] = cp.getCashAmt()[2].add(nz(entry.getBigDecimal("suppcfamount")));
        }
    }

    /**
     * Decides the statuses from the totals of a voucher's entries and writes them into the voucher
     * parameter {mainstatus, suppstatus, voucher id}. Both start from "0".
     */
    public static void setCFStatus(Object[] voucherParam, VoucherSaveValidatorParam cp) {
        voucherParam[0] = "0";
        voucherParam[1] = "0";
        if (cp.isHashCash()) {
            if (cp.isHasPL()) {
                if (cp.isHashMainCf()) {
                    // "3" needs the signed main amounts to equal the cash net exactly. compareTo
                    // ignores scale, so 70.00 equals 70.
                    voucherParam[0] = cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0 ? "3" : "2";
                    if (cp.isNeedDesign()) {
                        setDesignStatus(voucherParam, cp.getCashAmt(), true, cp.isPlMainCf());
                    }
                } else {
                    voucherParam[0] = "1";
                    voucherParam[1] = "0";
                }
            } else if (cp.isNotC_NotPL()) {
                if (cp.isHashMainCf()) {
                    voucherParam[0] = cp.getCashtotalused().compareTo(cp.getCashtotalamt()) == 0 ? "3" : "2";
                } else {
                    voucherParam[0] = "1";
                }
                if (cp.isNeedDesign()) {
                    setDesignStatus(voucherParam, cp.getCashAmt(), true, cp.isPlMainCf());
                }
            }
        } else {
            // Without cash there is no main status. The supplementary status is checked only when
            // profit and loss meets other accounts, and is "a" when there is no profit and loss
            // account.
            if (cp.isHasPL()) {
                voucherParam[0] = "0";
                if (cp.isNotC_NotPL()) {
                    setDesignStatus(voucherParam, cp.getCashAmt(), false, cp.isPlMainCf());
                } else {
                    voucherParam[1] = "0";
                }
            } else {
                voucherParam[1] = "a";
            }
        }
    }

    /**
     * The supplementary amount to design is the operating main amount less the profit and loss
     * net (only the operating amount when there is cash and no main item on a profit and loss
     * account): "3" when the supplementary items match it, "1" when there are none, else "2".
     */
    private static void setDesignStatus(Object[] voucherParam, BigDecimal[] cashAmt, boolean hasCash, boolean isPlMainCf) {
        // Operating main amount 100 less profit and loss net 40 gives 60 to design.
        BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
        // With cash and no main item on a profit and loss account, the profit and loss net is left
        // out.
        if (hasCash && !isPlMainCf) {
            suppAmt = cashAmt[0];
        }
        if (suppAmt.compareTo(cashAmt[2]) != 0) {
            // "1" when no supplementary amount was entered at all, "2" when one was entered but
            // does not match.
            voucherParam[1] = cashAmt[2].signum() == 0 ? "1" : "2";
        } else {
            voucherParam[1] = "3";
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
