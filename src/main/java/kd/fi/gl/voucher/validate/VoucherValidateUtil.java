/*
 * Rolls voucher entries into a running VoucherEntriesSummary, then turns that summary into the
 * voucher's cash-flow status codes, its description and its local-currency totals. Each sumEntry
 * overload adds one entry's debit and credit amounts to the summary. It also classifies the
 * entry's account as cash, profit-and-loss or neither, and accumulates main and supplementary
 * cash-flow amounts and net profit. setSummary only reads the summary, so every entry must first
 * be summed into the same summary. It then branches on the collected flags to write "mainstatus"
 * and "suppstatus", and setSuppStatus handles the supplementary comparison.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.wrap.DynWrapper;

public class VoucherValidateUtil {

    /**
     * The private constructor leaves the class as a holder of static helpers only.
     */
    private VoucherValidateUtil(){}

    /**
     * 累计分录合计
     *
     * @param summary 凭证分录合计
     * @param vchEntryWrapper 凭证分录
     */
    public static void sumEntry(VoucherEntriesSummary summary, VchEntryWrapper vchEntryWrapper) {
        // Mutates the given summary in place. None of the boolean flags set here is ever cleared,
        // so once one entry sets a flag it stays true for later entries; the `if (!flag)` guards
        // only skip setter calls that would change nothing.
        AccountWrapper account = vchEntryWrapper.getAccount();

        BigDecimal debitLoc = vchEntryWrapper.getDebitLocAmt();
        BigDecimal creditLoc = vchEntryWrapper.getCreditLocAmt();

        // 计算借贷合计
        summary.setDebitTotal(summary.getDebitTotal().add(debitLoc));
        summary.setCreditTotal(summary.getCreditTotal().add(creditLoc));
        summary.setDebitOriTotal(summary.getDebitOriTotal().add(vchEntryWrapper.getDebitOriAmt()));
        summary.setCreditOriTotal(summary.getCreditOriTotal().add(vchEntryWrapper.getCreditOriAmt()));

        // 取第一行摘要的值，用于设置凭证摘要
        if (1 == vchEntryWrapper.getSeq()) {
            // Only the entry with sequence 1 supplies the voucher description; if no entry has
            // that sequence, the summary's description is left unchanged.
            summary.setVchDesc(vchEntryWrapper.getString("edescription"));
        }

        // 科目是现金
        if (account.isCash()) {
            if (!summary.isExistsCashAccount()) {
                summary.setExistsCashAccount(true);
            }
            // Cash net is local debit minus credit across cash entries, e.g. one cash entry
            // debiting 100 and another crediting 30 leave 70.
            summary.setCashAccountDebitTotal(summary.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
        }
        // 科目不是现金
        else {
            boolean isPlAccount = account.isPl();
            // A non-cash account counts as either profit-and-loss or neither, so after this pair
            // at least one of the two existence flags is true.
            if (!summary.isExistsNotCachNotPlAccount() && !isPlAccount) {
                summary.setExistsNotCachNotPlAccount(true);
            }
            if (!summary.isExistsPlAccount() && isPlAccount) {
                summary.setExistsPlAccount(true);
            }

            // 科目指定现金流量
            DynWrapper mainItem = vchEntryWrapper.getMainCfItem();
            BigDecimal mainCfAmt = vchEntryWrapper.getMainCfAmt();

            DynWrapper suppItem = vchEntryWrapper.getSuppCfItem();
            BigDecimal suppCfAmt = vchEntryWrapper.getSuppCfAmt();

            if (mainItem != null) {
                if (!summary.isMainCfDesignated()) {
                    summary.setMainCfDesignated(true);
                }

                boolean in = true;

                if ("o".equals(mainItem.getString("direction"))) {
                    // Direction "o" subtracts the main cash-flow amount and any other direction
                    // adds it, e.g. an inflow of 100 followed by an "o" item of 40 leaves 60;
                    // setSummary compares this signed total with the cash net.
                    summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().subtract(mainCfAmt));
                    in = false;
                } else {
                    summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().add(mainCfAmt));
                }

                boolean isDealActivity = mainItem.getBoolean("isdealactivity");

                // 非业务流量+损益科目
                // OR 不是损益科目+业务流量
                if (!summary.isNeedDesign()) {
                    // The flag becomes true when exactly one of "profit-and-loss account" and
                    // "item marked isdealactivity" holds, e.g. a profit-and-loss entry whose item
                    // is not a deal activity; once true it is not recomputed.
                    summary.setNeedDesign((isPlAccount && !isDealActivity) || (!isPlAccount && isDealActivity));
                }

                // 损益科目指定了现金流量
                if (!summary.isMainCfDesignatedOnPlAcct() && isPlAccount) {
                    summary.setMainCfDesignatedOnPlAcct(true);
                }

                if (isDealActivity) {
                    BigDecimal amtOnActivities = summary.getAmtOnActivities();
                    // Only items marked isdealactivity feed this total, and they follow the same
                    // sign rule as the main amount: inflows add and direction "o" subtracts.
                    amtOnActivities = in ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
                    summary.setAmtOnActivities(amtOnActivities);
                }
            }

            // 损益科目
            if (isPlAccount) {
                // Net profit is credit minus debit on profit-and-loss accounts, so a credit of 500
                // and a debit of 200 give 300; it accumulates whether or not a cash-flow item is
                // set.
                summary.setNetProfit(summary.getNetProfit().add(creditLoc).subtract(debitLoc));
            }

            // 辅助现金流量
            if (suppItem != null) {
                // Supplementary amounts are always added with no direction check, unlike the main
                // amount.
                summary.setDesiginatedSuppAmt(summary.getDesiginatedSuppAmt().add(suppCfAmt));
                if (!summary.isSuppCfDesignated()) {
                    summary.setSuppCfDesignated(true);
                }
            }
        }
    }

    /**
     * 累计分录合计
     *
     * @param vchExtDataEntityWrapper 凭证
     * @param vchRowWrapper 凭证分录
     */
    public static void sumEntry(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper vchRowWrapper) {
        // Does the same accumulation as the other overload, but takes the summary from the voucher
        // wrapper and reads the row's cash-flow items as DynamicObjects. The two overloads must
        // stay in step because setSummary treats their results alike.
        AccountWrapper account = vchRowWrapper.getAccount();

        BigDecimal debitLoc = vchRowWrapper.getDebitLocAmt();
        BigDecimal creditLoc = vchRowWrapper.getCreditLocAmt();

        // 计算借贷合计
        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        summary.setDebitTotal(summary.getDebitTotal().add(debitLoc));
        summary.setCreditTotal(summary.getCreditTotal().add(creditLoc));
        summary.setDebitOriTotal(summary.getDebitOriTotal().add(vchRowWrapper.getDebitOriAmt()));
        summary.setCreditOriTotal(summary.getCreditOriTotal().add(vchRowWrapper.getCreditOriAmt()));

        // 取第一行摘要的值，用于设置凭证摘要
        if ("1".equals(vchRowWrapper.getString(9))) {
            // Runs when column 9 of the row holds the string "1"; column 27 supplies the
            // description.
            summary.setVchDesc(vchRowWrapper.getString(27));
        }

        // 科目是现金
        if (account.isCash()) {
            if (!summary.isExistsCashAccount()) {
                summary.setExistsCashAccount(true);
            }
            summary.setCashAccountDebitTotal(summary.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
        }
        // 科目不是现金
        else {
            boolean isPlAccount = account.isPl();
            if (!summary.isExistsNotCachNotPlAccount() && !isPlAccount) {
                summary.setExistsNotCachNotPlAccount(true);
            }
            if (!summary.isExistsPlAccount() && isPlAccount) {
                summary.setExistsPlAccount(true);
            }

            // 科目指定现金流量
            DynamicObject mainItem = vchRowWrapper.getMainCfItem();
            BigDecimal mainCfAmt = vchRowWrapper.getMainCfAmt();

            DynamicObject suppItem = vchRowWrapper.getSuppCfItem();
            BigDecimal suppCfAmt = vchRowWrapper.getSuppCfAmt();

            if (mainItem != null) {
                if (!summary.isMainCfDesignated()) {
                    summary.setMainCfDesignated(true);
                }

                boolean in = true;

                if ("o".equals(mainItem.getString("direction"))) {
                    summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().subtract(mainCfAmt));
                    in = false;
                } else {
                    summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().add(mainCfAmt));
                }

                boolean isDealActivity = mainItem.getBoolean("isdealactivity");

                // 非业务流量+损益科目
                // OR 不是损益科目+业务流量
                if (!summary.isNeedDesign()) {
                    summary.setNeedDesign((isPlAccount && !isDealActivity) || (!isPlAccount && isDealActivity));
                }

                // 损益科目指定了现金流量
                if (!summary.isMainCfDesignatedOnPlAcct() && isPlAccount) {
                    summary.setMainCfDesignatedOnPlAcct(true);
                }

                if (isDealActivity) {
                    BigDecimal amtOnActivities = summary.getAmtOnActivities();
                    amtOnActivities = in ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
                    summary.setAmtOnActivities(amtOnActivities);
                }
            }

            // 损益科目
            if (isPlAccount) {
                summary.setNetProfit(summary.getNetProfit().add(creditLoc).subtract(debitLoc));
            }

            // 辅助现金流量
            if (suppItem != null) {
                summary.setDesiginatedSuppAmt(summary.getDesiginatedSuppAmt().add(suppCfAmt));
                if (!summary.isSuppCfDesignated()) {
                    summary.setSuppCfDesignated(true);
                }
            }
        }
    }

    /**
     * 填充凭证合计字段
     *
     * @param vchExtDataEntityWrapper dyn
     */
    public static void setSummary(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        // Writes statuses, description and local totals onto the voucher's dynamic object.
        // Vouchers flagged as profit or carry-over skip all the designation logic and get "0" for
        // both statuses further down.
        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        // 非结转凭证
        if (!vchExtDataEntityWrapper.isProfitVch() && !vchExtDataEntityWrapper.isCarryOverVch()) {
            if (summary.isExistsCashAccount()) {
                if (summary.isExistsPlAccount()) {
                    // 指定了现金流量
                    if (summary.isMainCfDesignated()) {
                        // 指定金额与现金科目净额相等算已指定
                        if (summary.getDesiginatedMainAmt().compareTo(summary.getCashAccountDebitTotal()) == 0) {
                            // With cash and profit-and-loss accounts and a main item designated,
                            // "3" means the signed designated main amount equals the cash net by
                            // compareTo, so 100 and 100.00 match. For example, a cash net of 100
                            // with 80 designated gives "2"; with no main item at all, the result
                            // is "1".
                            vchDynWrapper.set("mainstatus", "3");
                        } else {
                            vchDynWrapper.set("mainstatus", "2");
                        }
                        // 是否需要指定到辅助科目
                        if (summary.isNeedDesign()) {
                            setSuppStatus(vchDynWrapper, summary);
                        }
                        // 否则
                        else {
                            vchDynWrapper.set("suppstatus", "0");
                        }
                    }
                    // 否则
                    else {
                        vchDynWrapper.set("mainstatus", "1");
                        vchDynWrapper.set("suppstatus", "0");
                    }
                } else {
                    // 存在非现非损科目
                    if (summary.isExistsNotCachNotPlAccount()) {
                        // When cash is present without profit-and-loss accounts, the statuses are
                        // evaluated only if some non-cash, non-profit-and-loss account exists; a
                        // voucher whose entries are all cash gets "0" for both.
                        if (summary.isMainCfDesignated()) {
                            if (summary.getDesiginatedMainAmt().compareTo(summary.getCashAccountDebitTotal()) == 0) {
                                vchDynWrapper.set("mainstatus", "3");
                            } else {
                                vchDynWrapper.set("mainstatus", "2");
                            }
                        } else {
                            vchDynWrapper.set("mainstatus", "1");
                        }
                        if (summary.isNeedDesign()) {
                            setSuppStatus(vchDynWrapper, summary);
                        } else {
                            vchDynWrapper.set("suppstatus", "0");
                        }
                    }
                    // 否则 设置合计无影响指定状态
                    else {
                        vchDynWrapper.set("mainstatus", "0");
                        vchDynWrapper.set("suppstatus", "0");
                    }
                }
            }
            // 否则
            else {
                // Without cash accounts the main status is always "0". The supplementary status is
                // still checked when profit-and-loss and other non-cash accounts are mixed.
                if (summary.isExistsPlAccount()) {
                    vchDynWrapper.set("mainstatus", "0");
                    if (summary.isExistsNotCachNotPlAccount()) {
                        setSuppStatus(vchDynWrapper, summary);
                    } else {
                        vchDynWrapper.set("suppstatus", "0");
                    }
                }
                // 否则
                else {
                    vchDynWrapper.set("mainstatus", "0");
                    // With neither cash nor profit-and-loss accounts, letter codes are used: "a"
                    // when no supplementary item exists, "c" when designated supplementary amounts
                    // net to zero, and "b" otherwise.
                    if (summary.isSuppCfDesignated()) {
                        if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0) {
                            vchDynWrapper.set("suppstatus", "c");
                        } else {
                            vchDynWrapper.set("suppstatus", "b");
                        }
                    } else {
                        vchDynWrapper.set("suppstatus", "a");
                    }
                }
            }
        }
        // 结转凭证和损益结转凭证
        else {
            vchDynWrapper.set("mainstatus", "0");
            vchDynWrapper.set("suppstatus", "0");
        }

        // 摘要
        vchDynWrapper.set("vdescription", summary.getVchDesc());
        // 合计
        vchDynWrapper.set("debitlocamount", summary.getDebitTotal());
        // Description and local totals are written on every path, including profit and carry-over
        // vouchers; the original-currency totals are not written here.
        vchDynWrapper.set("creditlocamount", summary.getCreditTotal());

    }

    // 辅助维度现金流量状态
    private static void setSuppStatus(VchDynWrapper vchDynWrapper, VoucherEntriesSummary result) {
        // Picks the amount that the supplementary designation must match, then compares it with
        // the designated supplementary total.
        BigDecimal suppAmt;
        // With cash present and no main item on a profit-and-loss account, the target is the
        // activity amount alone. Otherwise net profit is subtracted, e.g. activities of 300 and
        // net profit of 100 give 200.
        if (result.isExistsCashAccount() && !result.isMainCfDesignatedOnPlAcct()) {
            suppAmt = result.getAmtOnActivities();
        }
        // 否则 指定活动流量 - 净利润
        else {
            suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());
        }
        // 判断金额是否相等，不相等则设置一部分指定或未指定
        if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) != 0) {
            // A mismatch gives "1" when the designated total is zero and "2" otherwise, so with a
            // target of 200, designating 0 gives "1" and designating 50 gives "2". An exact match
            // gives "3", which means a target of zero with nothing designated also counts as "3".
            if (result.getDesiginatedSuppAmt().signum() == 0) {
                vchDynWrapper.set("suppstatus", "1");
            } else {
                vchDynWrapper.set("suppstatus", "2");
            }
        } else {
            vchDynWrapper.set("suppstatus", "3");
        }
    }
}
