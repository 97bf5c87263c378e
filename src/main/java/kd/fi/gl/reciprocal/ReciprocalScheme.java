package kd.fi.gl.reciprocal;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * A reciprocal write-off scheme: the records one run covers and the rules it pairs them by.
 */
public class ReciprocalScheme {

    /**
     * Scheme number
     */
    private String number;

    /**
     * Org
     */
    private Long org;

    /**
     * Book type
     */
    private Long bookType;

    /**
     * 1 when run from the page, 0 when run by schedule
     */
    private int writeOffType;

    /**
     * Accounts chosen on the page (master ids)
     */
    private List<Long> accountListFromPage;

    /**
     * Accounts of the scheme (master ids); empty means the page accounts, or all
     */
    private List<Long> accountList;

    /**
     * First period (id)
     */
    private Long startPeriod;

    /**
     * Last period (id)
     */
    private Long endPeriod;

    /**
     * Manual write-off from the page
     */
    private boolean manualWriteoff;

    /**
     * Currencies; empty means all
     */
    private List<Long> currencyList;

    /**
     * Write-off order: "1" booked date, "2" business date, "3" expiry date
     */
    private String verifiOrder;

    /**
     * Records on the same side with opposite signs may write each other off
     */
    private boolean reverOrderSameDire;

    /**
     * Records with different business numbers may write each other off
     */
    private boolean verifiDiffBusiNo;

    /**
     * Records without a business number are left out
     */
    private boolean noVerifiBusiNoEmpty;

    /**
     * Only records of equal amounts write each other off, and only in full
     */
    private boolean equaCanVerfi;

    /**
     * Records of unposted vouchers are left out
     */
    private boolean exculdeUnPostVoucher;

    /**
     * Voucher conditions of the scheme: a JSON array of {"property","cp","value"} on gl_voucher
     */
    private String voucherFilterJson;

    /**
     * Dimension groups; empty means all
     */
    private Set<Long> assgrpIdList;

    /**
     * Voucher filter from the page
     */
    private QFilter vchQFilterFromPage;

    /**
     * Records chosen on the page; empty means all
     */
    private Set<Long> reciprocalIdList;

    /**
     * Records of equal amounts are paired first
     */
    private boolean equalamountpriority;

    /**
     * Time service from the page
     */
    private String timeService;

    /**
     * User from the page (user id)
     */
    private String userService;

    /**
     * None of the fields is set in a constructor. Objects stay null and flags false until their
     * setter runs.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Null until set, so unboxing it into a long throws.
     */
    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long bookType) {
        this.bookType = bookType;
    }

    /**
     * This is an int (1 page, 0 schedule), while logs keep their write-off type as the strings "1"
     * and "0".
     */
    public int getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(int writeOffType) {
        this.writeOffType = writeOffType;
    }

    /**
     * Returns the held list itself. Changes a caller makes show in the scheme.
     */
    public List<Long> getAccountListFromPage() {
        return accountListFromPage;
    }

    public void setAccountListFromPage(List<Long> accountListFromPage) {
        this.accountListFromPage = accountListFromPage;
    }

    /**
     * Null until set, so "empty means page accounts, or all" must also be handled for null. These
     * are master ids, not the account ids a record stores.
     */
    public List<Long> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<Long> accountList) {
        this.accountList = accountList;
    }

    /**
     * A period id, not a sequence number. Ordering two periods needs their period data, not a
     * comparison of these ids.
     */
    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
    }

    public boolean isManualWriteoff() {
        return manualWriteoff;
    }

    public void setManualWriteoff(boolean manualWriteoff) {
        this.manualWriteoff = manualWriteoff;
    }

    /**
     * Null until set. Null and empty both have to be read as "all currencies".
     */
    public List<Long> getCurrencyList() {
        return currencyList;
    }

    public void setCurrencyList(List<Long> currencyList) {
        this.currencyList = currencyList;
    }

    /**
     * Compare with equals: the values are the strings "1", "2" and "3".
     */
    public String getVerifiOrder() {
        return verifiOrder;
    }

    public void setVerifiOrder(String verifiOrder) {
        this.verifiOrder = verifiOrder;
    }

    public boolean isReverOrderSameDire() {
        return reverOrderSameDire;
    }

    public void setReverOrderSameDire(boolean reverOrderSameDire) {
        this.reverOrderSameDire = reverOrderSameDire;
    }

    public boolean isVerifiDiffBusiNo() {
        return verifiDiffBusiNo;
    }

    public void setVerifiDiffBusiNo(boolean verifiDiffBusiNo) {
        this.verifiDiffBusiNo = verifiDiffBusiNo;
    }

    public boolean isNoVerifiBusiNoEmpty() {
        return noVerifiBusiNoEmpty;
    }

    public void setNoVerifiBusiNoEmpty(boolean noVerifiBusiNoEmpty) {
        this.noVerifiBusiNoEmpty = noVerifiBusiNoEmpty;
    }

    /**
     * When set, pairs of unequal open amounts are not written off at all, rather than partly.
     */
    public boolean isEquaCanVerfi() {
        return equaCanVerfi;
    }

    public void setEquaCanVerfi(boolean equaCanVerfi) {
        this.equaCanVerfi = equaCanVerfi;
    }

    public boolean isExculdeUnPostVoucher() {
        return exculdeUnPostVoucher;
    }

    public void setExculdeUnPostVoucher(boolean exculdeUnPostVoucher) {
        this.exculdeUnPostVoucher = exculdeUnPostVoucher;
    }

    /**
     * The text of a JSON array, null when the scheme has no voucher conditions.
     */
    public String getVoucherFilterJson() {
        return voucherFilterJson;
    }

    public void setVoucherFilterJson(String voucherFilterJson) {
        this.voucherFilterJson = voucherFilterJson;
    }

    /**
     * Null until set. As with currencies, empty means all groups.
     */
    public Set<Long> getAssgrpIdList() {
        return assgrpIdList;
    }

    public void setAssgrpIdList(Set<Long> assgrpIdList) {
        this.assgrpIdList = assgrpIdList;
    }

    /**
     * Null when the page gives no voucher filter.
     */
    public QFilter getVchQFilterFromPage() {
        return vchQFilterFromPage;
    }

    public void setVchQFilterFromPage(QFilter vchQFilterFromPage) {
        this.vchQFilterFromPage = vchQFilterFromPage;
    }

    /**
     * Null until set. Empty means all records.
     */
    public Set<Long> getReciprocalIdList() {
        return reciprocalIdList;
    }

    public void setReciprocalIdList(Set<Long> reciprocalIdList) {
        this.reciprocalIdList = reciprocalIdList;
    }

    public boolean isEqualamountpriority() {
        return equalamountpriority;
    }

    public void setEqualamountpriority(boolean equalamountpriority) {
        this.equalamountpriority = equalamountpriority;
    }

    public String getTimeService() {
        return timeService;
    }

    public void setTimeService(String timeService) {
        this.timeService = timeService;
    }

    /**
     * The user id is kept as text, while logs take the user as a long.
     */
    public String getUserService() {
        return userService;
    }

    public void setUserService(String userService) {
        this.userService = userService;
    }
}
