package kd.fi.gl.finalprocess.entrysort;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;

/**
 * The entry orders a scheme may ask for (voucherentrysort): "1" by scheme row, "2" debit entries
 * before credit entries, "3" by account number. Each keeps the current order among equal entries.
 */
public class EntrySortFactory {

    private static final String BY_SCHEME_ROW = "1";

    private static final String DEBIT_FIRST = "2";

    private static final String BY_ACCOUNT_NUMBER = "3";

    /**
     * The order of the sort type; null (keep the order the entries were made in) for a blank or
     * unknown type.
     */
    public static IVoucherEntrySort getEntrySort(String sortType) {
        // Null is checked first because a switch on a null string throws.
        if (sortType == null) {
            return null;
        }
        switch (sortType) {
            case BY_SCHEME_ROW:
                return sortBy(Comparator.comparingInt(VoucherEntryInfo::getTemplateSeq));
            case DEBIT_FIRST:
                // Only code "1" counts as debit. Any other code, null included, sorts as credit.
                return sortBy(Comparator.comparingInt(entry -> "1".equals(entry.getEntryDC()) ? 0 : 1));
            case BY_ACCOUNT_NUMBER:
                return voucherInfo -> {
                    for (VoucherEntryInfo entry : voucherInfo.getEntries()) {
                        if (entry.getAccNumber() == null && entry.getAccount() != null) {
                            // Only missing numbers are loaded. An account that no longer loads
                            // gets a blank number and sorts first.
                            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(entry.getAccount(), "bd_accountview");
                            entry.setAccNumber(account == null ? "" : account.getString("number"));
                        }
                    }
                    // Numbers compare as text, so "1002" sorts before "2". Null numbers compare as
                    // blank, ahead of every other number.
                    sortBy(Comparator.comparing(entry -> entry.getAccNumber() == null ? "" : entry.getAccNumber()))
                            .SortVchEntryRows(voucherInfo);
                };
            default:
                return null;
        }
    }

    private static IVoucherEntrySort sortBy(Comparator<VoucherEntryInfo> order) {
        return voucherInfo -> {
            VoucherEntryCollection entries = voucherInfo.getEntries();
            entries.sort(order);
            // Seq is renumbered from 1 after every sort, so no earlier numbering survives.
            int seq = 1;
            for (VoucherEntryInfo entry : entries) {
                entry.setSeq(seq++);
            }
        };
    }
}
