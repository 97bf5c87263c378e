/*
 * Carries the option and cached lookups shared by one run of voucher validation, on top of the
 * base validation context. Every field starts as null and is filled only through its setter. Each
 * getter hands back the held reference itself, so changes a caller makes to a returned map, list
 * or cache are seen by every later reader. setOperateOption is the one method with extra work:
 * besides storing the option in the base context, it builds a new VoucherOption from it and
 * replaces any option set earlier.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.flex.FlexValueValidateService;
import kd.fi.gl.voucher.validate.util.AccountTypeGetter;

public class VoucherContext extends Context {

    /**
     * Rebuilt on every setOperateOption call; a later setVoucherOption overrides it until the next
     * such call.
     */
    private VoucherOption voucherOption;

    // 日期格式化
    private SimpleDateFormat simpleDateFormat;

    // 科目缓存
    private IdDynCacheWrapper<AccountWrapper> accCache;

    // 现金流量校验配置
    private MapCache<Long, String> cashFlowValidateConfigCache;

    /**
     * Holds a Boolean per Long key, like the other configuration caches here; nothing in this
     * class fills it, so it stays null until setAutoCheckConfigCache is called.
     */
    private MapCache<Long, Boolean> autoCheckConfigCache;

    //原币校验配置缓存
    private MapCache<Long, Boolean> oriAmountValidateConfigCache;

    // 表外科目校验配置
    private MapCache<Long, Boolean> offSheetAccountValidateConfigCache;

    //金额非必录校验配置
    private MapCache<Long, Boolean> amountNonMustInputConfigCache;

    // 科目表-科目-ID缓存
    private MapCache<String, Long> accTabIdCache;

    // 已打开期间缓存
    private MapCache<String, List<Long>> openedPeriodCache;

    // 账簿数据实体缓存，key：账簿ID，value：账簿DynamicObject
    private IdDynCache bookDynCache;

    // 会计期间数据实体缓存，key：会计期间ID，value：会计期间DynamicObject
    private IdDynCache periodDynCache;

    // 凭证状态缓存，db单据状态
    private Map<Long, String> voucherStatusMapFromDb;

    //核销状态
    private Map<Long, String> reciStatusMapFromDb;

    // 科目版本更新缓存
    private Map<String, DynamicObject> accountVersionUpdateCache;

    // 核算项目更新缓存
    private Map<String, DynamicObject> flexValueUpdateCache;

    // 核算项目ID值缓存
    private IdDynCacheWrapper<String> flexIdValueCache;

    // 凭证动态实体类型
    private DynamicObjectType vchDynType;

    //分布式事务凭证id集合
    private List<String> vchIdListInDtx;

    // 全部科目ID
    private List<Long> allAccIds;

    // 辅助项校验服务
    private FlexValueValidateService flexValueValidateService;

    /**
     * Null until setAccountTypeGetter is called; unlike voucherOption, no other setter fills it.
     */
    private AccountTypeGetter accountTypeGetter;

    // 编号重复的凭证ID集合
    private Set<Long> repeatNoVouchers;

    /**
     * Overrides the base setter so the voucher-specific option always follows the operate option.
     */
    @Override
    public void setOperateOption(OperateOption operateOption) {
        // The base context stores the raw option first, and the VoucherOption is then derived from
        // that same object.
        super.setOperateOption(operateOption);
        setVoucherOption(new VoucherOption(operateOption));
    }

    /**
     * May be null if neither setOperateOption nor setVoucherOption has run yet.
     */
    public VoucherOption getVoucherOption() {
        return voucherOption;
    }

    public void setVoucherOption(VoucherOption voucherOption) {
        this.voucherOption = voucherOption;
    }

    /**
     * SimpleDateFormat keeps parse and format state inside the instance, so callers sharing this
     * one object across threads must arrange their own exclusion.
     */
    public SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public void setSimpleDateFormat(SimpleDateFormat simpleDateFormat) {
        this.simpleDateFormat = simpleDateFormat;
    }

    public IdDynCacheWrapper<AccountWrapper> getAccCache() {
        return accCache;
    }

    public void setAccCache(IdDynCacheWrapper<AccountWrapper> accCache) {
        this.accCache = accCache;
    }

    public MapCache<Long, String> getCashFlowValidateConfigCache() {
        return cashFlowValidateConfigCache;
    }

    public void setCashFlowValidateConfigCache(MapCache<Long, String> cashFlowValidateConfigCache) {
        this.cashFlowValidateConfigCache = cashFlowValidateConfigCache;
    }

    public MapCache<Long, Boolean> getAutoCheckConfigCache() {
        return autoCheckConfigCache;
    }

    public void setAutoCheckConfigCache(MapCache<Long, Boolean> autoCheckConfigCache) {
        this.autoCheckConfigCache = autoCheckConfigCache;
    }

    public MapCache<Long, Boolean> getOriAmountValidateConfigCache() {
        return oriAmountValidateConfigCache;
    }

    public void setOriAmountValidateConfigCache(MapCache<Long, Boolean> oriAmountValidateConfigCache) {
        this.oriAmountValidateConfigCache = oriAmountValidateConfigCache;
    }

    public MapCache<Long, Boolean> getOffSheetAccountValidateConfigCache() {
        return offSheetAccountValidateConfigCache;
    }

    public void setOffSheetAccountValidateConfigCache(MapCache<Long, Boolean> offSheetAccountValidateConfigCache) {
        this.offSheetAccountValidateConfigCache = offSheetAccountValidateConfigCache;
    }

    public MapCache<Long, Boolean> getAmountNonMustInputConfigCache() {
        return amountNonMustInputConfigCache;
    }

    public void setAmountNonMustInputConfigCache(MapCache<Long, Boolean> amountNonMustInputConfigCache) {
        this.amountNonMustInputConfigCache = amountNonMustInputConfigCache;
    }

    public MapCache<String, Long> getAccTabIdCache() {
        return accTabIdCache;
    }

    public void setAccTabIdCache(MapCache<String, Long> accTabIdCache) {
        this.accTabIdCache = accTabIdCache;
    }

    /**
     * Returns the live cache, so lookups and additions made through it are shared with every other
     * holder of this context.
     */
    public MapCache<String, List<Long>> getOpenedPeriodCache() {
        return openedPeriodCache;
    }

    public void setOpenedPeriodCache(MapCache<String, List<Long>> openedPeriodCache) {
        this.openedPeriodCache = openedPeriodCache;
    }

    public IdDynCache getBookDynCache() {
        return bookDynCache;
    }

    public void setBookDynCache(IdDynCache bookDynCache) {
        this.bookDynCache = bookDynCache;
    }

    public IdDynCache getPeriodDynCache() {
        return periodDynCache;
    }

    public void setPeriodDynCache(IdDynCache periodDynCache) {
        this.periodDynCache = periodDynCache;
    }

    /**
     * Statuses here are as stored in the database, which can differ from the status on the
     * in-memory voucher being validated.
     */
    public Map<Long, String> getVoucherStatusMapFromDb() {
        return voucherStatusMapFromDb;
    }

    public void setVoucherStatusMapFromDb(Map<Long, String> voucherStatusMapFromDb) {
        this.voucherStatusMapFromDb = voucherStatusMapFromDb;
    }

    public Map<Long, String> getReciStatusMapFromDb() {
        return reciStatusMapFromDb;
    }

    public void setReciStatusMapFromDb(Map<Long, String> reciStatusMapFromDb) {
        this.reciStatusMapFromDb = reciStatusMapFromDb;
    }

    public Map<String, DynamicObject> getAccountVersionUpdateCache() {
        return accountVersionUpdateCache;
    }

    public void setAccountVersionUpdateCache(Map<String, DynamicObject> accountVersionUpdateCache) {
        this.accountVersionUpdateCache = accountVersionUpdateCache;
    }

    public Map<String, DynamicObject> getFlexValueUpdateCache() {
        return flexValueUpdateCache;
    }

    public void setFlexValueUpdateCache(Map<String, DynamicObject> flexValueUpdateCache) {
        this.flexValueUpdateCache = flexValueUpdateCache;
    }

    public IdDynCacheWrapper<String> getFlexIdValueCache() {
        return flexIdValueCache;
    }

    public void setFlexIdValueCache(IdDynCacheWrapper<String> flexIdValueCache) {
        this.flexIdValueCache = flexIdValueCache;
    }

    public DynamicObjectType getVchDynType() {
        return vchDynType;
    }

    public void setVchDynType(DynamicObjectType vchDynType) {
        this.vchDynType = vchDynType;
    }

    /**
     * Vouchers are identified by string IDs here, while the other ID collections in this class use
     * Long.
     */
    public List<String> getVchIdListInDtx() {
        return vchIdListInDtx;
    }

    public void setVchIdListInDtx(List<String> vchIdListInDtx) {
        this.vchIdListInDtx = vchIdListInDtx;
    }

    /**
     * The list is handed out as held, so sorting or trimming it in one check affects every later
     * check that reads it.
     */
    public List<Long> getAllAccIds() {
        return allAccIds;
    }

    public void setAllAccIds(List<Long> allAccIds) {
        this.allAccIds = allAccIds;
    }

    public FlexValueValidateService getFlexValueValidateService() {
        return flexValueValidateService;
    }

    public void setFlexValueValidateService(FlexValueValidateService flexValueValidateService) {
        this.flexValueValidateService = flexValueValidateService;
    }

    public AccountTypeGetter getAccountTypeGetter() {
        return accountTypeGetter;
    }

    public void setAccountTypeGetter(AccountTypeGetter accountTypeGetter) {
        this.accountTypeGetter = accountTypeGetter;
    }

    /**
     * Returns the held set directly; a null result means no caller has set it, not that no
     * duplicate numbers exist.
     */
    public Set<Long> getRepeatNoVouchers() {
        return repeatNoVouchers;
    }

    public void setRepeatNoVouchers(Set<Long> repeatNoVouchers) {
        this.repeatNoVouchers = repeatNoVouchers;
    }
}
