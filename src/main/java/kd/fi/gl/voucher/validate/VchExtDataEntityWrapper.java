/*
 * Holds the per-voucher data used during validation. It pairs the extended data entity with a
 * VchDynWrapper of its voucher and with its own VoucherValidateMsgBuilder. It also carries mutable
 * state that callers set and read through plain accessors: balance-sheet and off-balance-sheet
 * flags, multi-currency and optional-amount flags, entry counts, debit and credit account-number
 * sets, an entries summary, a currency id for original-amount checks, account master ids, an
 * account table id and an entry-id set. Org, book type and period are delegated to the wrapper,
 * and the source-type methods compare getSourceType with fixed codes.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;

public class VchExtDataEntityWrapper extends ExtDataEntityWrapper {
    private final VchDynWrapper vchDynWrapper;
    private final VoucherValidateMsgBuilder msgBuilder;

    public VchExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        super(extendedDataEntity);
        // getDyn comes from the parent, so the voucher wrapper is built after super has stored the
        // entity, and its snapshot is taken here, once.
        vchDynWrapper = new VchDynWrapper(getDyn());
        msgBuilder = new VoucherValidateMsgBuilder();
    }

    public VchDynWrapper getVchDynWrapper() {
        return vchDynWrapper;
    }

    public VoucherValidateMsgBuilder getMsgBuilder() {
        return msgBuilder;
    }

    public long getOrgId() {
        return getVchDynWrapper().getOrgId();
    }

    public long getBookTypeId() {
        return getVchDynWrapper().getBookTypeId();
    }

    public long getPeriodId() {
        return getVchDynWrapper().getPeriodId();
    }

    private boolean existsOnBalanceSheetAccount = false;
    private boolean existsOffBalanceSheetAccount = false;
    private boolean amountNonMustInput;
    private boolean multiCurrency = false;
    /**
     * A two-slot array with no setter; the getter returns the array itself, so writes through the
     * returned reference change this state directly.
     */
    private final int[] entryCountWithDc = {0, 0};
    private int entryCount = 0;
    private VoucherEntriesSummary voucherEntriesSummary;
    /**
     * Both sets are also returned by reference, so additions made by callers land here; each
     * starts with capacity 8.
     */
    private final Set<String> debitAccNumSet = new HashSet<>(8);
    private final Set<String> creditAccNumSet = new HashSet<>(8);
    /**
     * A boxed Long that starts at 0L, not null; the setter still accepts null, so readers may see
     * 0L, an id or null.
     */
    private Long currencyIdForCheckOriAmount = 0L;
    /**
     * Stays null until its setter is called, as does voucherEntriesSummary; curAccountTableId
     * defaults to 0.
     */
    private List<Long> acAccMasterIdList;
    private long curAccountTableId;

    public VoucherEntriesSummary getVoucherEntriesSummary() {
        return voucherEntriesSummary;
    }

    public void setVoucherEntriesSummary(VoucherEntriesSummary voucherEntriesSummary) {
        this.voucherEntriesSummary = voucherEntriesSummary;
    }

    public int[] getEntryCountWithDc() {
        return entryCountWithDc;
    }

    public boolean isExistsOnBalanceSheetAccount() {
        return existsOnBalanceSheetAccount;
    }

    public void setExistsOnBalanceSheetAccount(boolean existsOnBalanceSheetAccount) {
        this.existsOnBalanceSheetAccount = existsOnBalanceSheetAccount;
    }

    public boolean isExistsOffBalanceSheetAccount() {
        return existsOffBalanceSheetAccount;
    }

    public void setExistsOffBalanceSheetAccount(boolean existsOffBalanceSheetAccount) {
        this.existsOffBalanceSheetAccount = existsOffBalanceSheetAccount;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public Set<String> getDebitAccNumSet() {
        return debitAccNumSet;
    }

    public Set<String> getCreditAccNumSet() {
        return creditAccNumSet;
    }

    public boolean isProfitVch() {
        // Each source-type test calls equals on the constant, so a null source type yields false
        // rather than an exception; matching is case-sensitive.
        return "1".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isExchangeRateVch() {
        return "2".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAmortVch() {
        return "5".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAutoTransVch() {
        return "6".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isFinalProcessVch() {
        // True when the source type matches any of the four codes tested above (1, 2, 5 or 6); the
        // code c tested by isCarryOverVch is not included.
        return isProfitVch() ||
                isExchangeRateVch() ||
                isAmortVch() ||
                isAutoTransVch();
    }

    public boolean isCarryOverVch() {
        return "c".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAmountNonMustInput() {
        return amountNonMustInput;
    }

    public void setAmountNonMustInput(boolean amountNonMustInput) {
        this.amountNonMustInput = amountNonMustInput;
    }

    public boolean isMultiCurrency() {
        return multiCurrency;
    }

    public void setMultiCurrency(boolean multiCurrency) {
        this.multiCurrency = multiCurrency;
    }

    public Long getCurrencyIdForCheckOriAmount() {
        return currencyIdForCheckOriAmount;
    }

    public void setCurrencyIdForCheckOriAmount(Long currencyIdForCheckOriAmount) {
        this.currencyIdForCheckOriAmount = currencyIdForCheckOriAmount;
    }

    public List<Long> getAcAccMasterIdList() {
        return acAccMasterIdList;
    }

    public void setAcAccMasterIdList(List<Long> acAccMasterIdList) {
        this.acAccMasterIdList = acAccMasterIdList;
    }

    public long getCurAccountTableId() {
        return curAccountTableId;
    }

    public void setCurAccountTableId(long curAccountTableId) {
        this.curAccountTableId = curAccountTableId;
    }

    /**
     * Unlike the account-number sets, this one can be replaced through setEntryOidSet, after which
     * an earlier reference no longer points at the held set.
     */
    private Set<Object> entryOidSet = new HashSet<>();

    public Set<Object> getEntryOidSet() {
        return entryOidSet;
    }

    public void setEntryOidSet(Set<Object> entryOidSet) {
        this.entryOidSet = entryOidSet;
    }
}
