/*
 * Runs the shared checks that general-ledger voucher validators apply to one voucher and keeps
 * lazily built per-instance caches of books, periods, accounts, open-period lists and
 * account-table ids. validateHandle runs four stages in order: a reversal check on save, the book,
 * period and date checks, the subclass's baseValidate, then the subclass's entryValidate. After
 * each stage, any error text gathered in the message builder is reported as one Error and the
 * later stages are skipped. init must run before validateHandle, because it creates the builder
 * that every stage appends to. Subclasses can also take share locks keyed by org and current
 * account table, and can prefill the account cache from voucher ids.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.flex.FlexValueValidateService;

public abstract class BaseVoucherValidator extends AbstractBaseVoucherValidator {

    private static final String BOOK_SELECT //
        = "basecurrency.name,curperiod.id,curperiod.begindate,curperiod.enddate,curperiod.name,"
            + "curperiod.number,curperiod.periodnumber,curperiod.periodyear,defaultvouchertype.name,ismainbook,name,number,periodtype.number,enable";

    private static final String PERIOD_SELECT = "id,begindate,enddate,name,number,periodnumber,periodyear,isadjustperiod,periodtype.id";

    private FlexValueValidateService flexValueValidateService;

    private IdDynCacheWrapper<AccountWrapper> accCache;

    private MapCache<String, List<Long>> openedPeriodCache;

    private IdDynCache bookDynCache;

    private IdDynCache periodDynCache;

    private MapCache<String, Long> accTabIdCache;

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    private VoucherValidateMsgBuilder msgBuilder;

    protected FlexValueValidateService getFlexValueValidateService() {
        if (flexValueValidateService == null) {
            flexValueValidateService = new FlexValueValidateService();
        }
        return flexValueValidateService;
    }

    /**
     * Created empty on first use; buildAccountRepository either creates it with a prefilled id set
     * or fills the existing one, which lets preReadAccount load many accounts with one query.
     */
    protected IdDynCacheWrapper<AccountWrapper> getAccCache() {
        if (accCache == null) {
            accCache = new IdDynCacheWrapper<>(Collections.emptyList(), "bd_accountview", AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
        }
        return accCache;
    }

    /**
     * The key is an org and book-type group key from OrgBookTypeUtil.createGroupKey; the loader
     * splits it back into org id and book type id and asks GLUtil for that pair's open period ids.
     */
    protected MapCache<String, List<Long>> getOpenedPeriodCache() {
        if (null == openedPeriodCache) {
            openedPeriodCache = new MapCache<>(new HashMap<>(2), key -> {
                Tuple<Long, Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey(key);
                return GLUtil.getOpenPeriod(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
            });
        }
        return openedPeriodCache;
    }

    protected IdDynCache getBookDynCache() {
        if (bookDynCache == null) {
            bookDynCache = new IdDynCache(2, "gl_accountbook", BOOK_SELECT);
        }
        return bookDynCache;
    }

    protected IdDynCache getPeriodDynCache() {
        if (periodDynCache == null) {
            periodDynCache = new IdDynCache(8, "bd_period", PERIOD_SELECT);
        }
        return periodDynCache;
    }

    /**
     * The key holds org, book type and period ids in that order, as doLock builds it; the loader
     * resolves the account table that is current for them.
     */
    protected MapCache<String, Long> getAccTabIdCache() {
        if (accTabIdCache == null) {
            accTabIdCache = new MapCache<>(new HashMap<>(2), key -> {
                Long[] idArr = OrgBookTypeUtil.getIdArrayFromKeySplit(key);
                return AccountRefUtils.getCurPeriodAccountTableId(idArr[0], idArr[1], idArr[2]);
            });
        }
        return accTabIdCache;
    }

    /**
     * Reads the "edit_action" option variable, defaulting to false when it is absent, stores it in
     * VoucherOpOption and returns what VoucherOpOption then reports.
     */
    protected boolean editAction() {
        String editActionStr = getOption().getVariableValue("edit_action", Boolean.FALSE.toString());
        boolean editAction = Boolean.parseBoolean(editActionStr);
        VoucherOpOption.setEditAction(editAction);
        return VoucherOpOption.isEditAction();
    }

    protected VoucherValidateMsgFormatter getMsgFormtter() {
        return VoucherValidateMsgFormatter.get();
    }

    protected VoucherValidateMsgBuilder getMsgBuilder() {
        return msgBuilder;
    }

    /**
     * Creates a fresh message builder; validateHandle and checkPeriodAndBizData dereference it, so
     * init must run first.
     */
    @Override
    public void init() {
        this.msgBuilder = new VoucherValidateMsgBuilder();
    }

    void validateHandle(ExtendedDataEntity dataEntity, Map<Long, String> map) {
        DynamicObject vo = (DynamicObject)dataEntity.getDataEntity();
        // Reversal vouchers are checked only on the save operation, and the edit flag is pushed
        // into VoucherOpOption before the reversal check runs.
        if (vo.getBoolean("isreverse") && "save".equals(getOperateKey())) {
            editAction();
            this.msgBuilder.appendEntryMsg(VoucherAgainst.saveValidator(vo, true));
        }
        // The same test follows each stage: non-empty error text stops the pipeline, so later
        // stages can assume that the book, period and dates were accepted.
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }
        checkPeriodAndBizData(vo);
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }
        baseValidate(vo, map);
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }
        entryValidate(dataEntity);
        // Entry-level messages are held apart until this point, where they are merged into the
        // error text for the final report.
        msgBuilder.mergeEntryToError();
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
        }
    }

    public abstract void entryValidate(ExtendedDataEntity paramExtendedDataEntity);

    protected abstract void baseValidate(DynamicObject paramDynamicObject, Map<Long, String> paramMap);

    /**
     * The first failing check appends one message and returns; the checks run in this order: book
     * present, period present, book loadable and enabled, current period known, closed period
     * still open, booked date inside the period with a matching period type, business date not
     * after the booked date. On success it writes back the loaded book, the day-start dates and a
     * creation time if none was set.
     */
    protected void checkPeriodAndBizData(DynamicObject vchDyn) {
        String invoiceNum = getInvoiceNum(vchDyn);
        // 获得凭证上的账簿
        DynamicObject bookDynOnVch = (DynamicObject)vchDyn.getDynamicObject("book");
        if (bookDynOnVch == null) {
            msgBuilder.appendErrorMsg(String.format(
                ResManager.loadKDString("%s核算组织对应账簿不存在,请先在核算体系维护对应账簿。", "BaseVoucherValidator_0", GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }
        // 查询当前期间
        DynamicObject periodDynOnVch = (DynamicObject)vchDyn.getDynamicObject("period");
        if (periodDynOnVch == null) {
            msgBuilder
                .appendErrorMsg(String.format(ResManager.loadKDString("%s记账期间为空。", "BaseVoucherValidator_3", GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }
        long bookIdOnVch = bookDynOnVch.getLong("id");
        DynamicObject bookDyn = (DynamicObject)getBookDynCache().get(bookIdOnVch);
        if (null == bookDyn) {
            msgBuilder.appendErrorMsg(String.format(
                ResManager.loadKDString("%s核算组织对应账簿不存在,请先在核算体系维护对应账簿。", "BaseVoucherValidator_0", GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }
        if (!bookDyn.getBoolean("enable")) {
            msgBuilder.appendErrorMsg(
                ResManager.loadKDString("不能保存已禁用账簿的凭证。", "BaseVoucherValidator_2", GLApp.instance.oppluginModule()));
            return;
        }
        // 查询期间
        long curPeriodId = bookDyn.getLong("curperiod_id");
        if (curPeriodId == 0L) {
            // 0，说明记录上未结账期间不存在
            msgBuilder.appendErrorMsg(String.format(
                ResManager.loadKDString("%1$s[(%2$s)]账簿无法获取当前期间。", "BaseVoucherValidator_7", GLApp.instance.oppluginModule()), invoiceNum,
                bookIdOnVch));
            return;
        }
        long periodIdOnVch = periodDynOnVch.getLong("id");
        // 判断已结账期间之前的期间
        boolean isIgnorePeriod = getOption().containsVariable("ignorePeriod");
        if (!isIgnorePeriod) {
            // Ids are compared numerically: with current period id 500 and voucher period id 480,
            // the voucher counts as earlier and passes only if 480 is among the open period ids
            // for its org and book type.
            if (curPeriodId > periodIdOnVch) {
                // 获取凭证对应的组织、账簿类型，查询对应的未结账期间
                long orgIdOnVch = vchDyn.getLong("org.id");
                long bookTypeId = vchDyn.getLong("booktype.id");
                List<Long> openedPeriodIdList = getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(orgIdOnVch, bookTypeId));
                if (!openedPeriodIdList.contains(periodIdOnVch)) {
                    msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s凭证所属期间已经结账，请反结账后再操作凭证。", "BaseVoucherValidator_1", GLApp.instance.oppluginModule()), invoiceNum));
                    return;
                }
            }
        }
        // 日期判断
        periodDynOnVch = (DynamicObject)getPeriodDynCache().get(periodIdOnVch);
        Date bookedDate = vchDyn.getDate("bookeddate");
        // Time of day is dropped, so a booked time of 15:30 becomes 00:00 of the same day before
        // it is compared with begindate and enddate.
        bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
        if ((bookedDate.compareTo(periodDynOnVch.getDate("begindate")) < 0) || (bookedDate.compareTo(periodDynOnVch.getDate("enddate")) > 0)
            || bookDyn.getLong("periodtype.id") != periodDynOnVch.getLong("periodtype.id")) {
            // 记账日期不在期间中
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%s记账日期与期间不一致。", "BaseVoucherValidator_4", GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }
        Date bizDate = vchDyn.getDate("bizdate");
        bizDate = DateUtil.makeDateOnDayStrart(bizDate);
        if (bizDate.after(bookedDate)) {
            // 业务日期晚于记账日期
            msgBuilder.appendErrorMsg(String.format(ResManager.loadKDString("%1$s业务日期%2$s晚于记账日期%3$s。", "BaseVoucherValidator_5", GLApp.instance.oppluginModule()),
                invoiceNum, format.format(bizDate), format.format(bookedDate)));
            return;
        }

        // 给凭证的账簿、日期赋值
        vchDyn.set("book", bookDyn);
        vchDyn.set("bookeddate", bookedDate);
        vchDyn.set("bizdate", bizDate);
        if (vchDyn.getDate("createtime") == null) {
            vchDyn.set("createtime", new Date());
        }

    }

    /**
     * Builds the prefix put in front of error messages: it is empty unless the source type is "7",
     * in which case the text before the first comma of the description is placed in a localized
     * template, e.g. the description "AP-001,payment" gives a prefix made from "AP-001".
     */
    private String getInvoiceNum(DynamicObject vchDyn) {
        // 来源类型为7时，取摘要中第一段作为来源单据编号
        String invoiceNum = "";
        if ("7".equals(vchDyn.getString("sourcetype"))) {
            String[] sourceBill = vchDyn.getString("description").split(",");
            if (sourceBill.length > 0) {
                invoiceNum = String.format(ResManager.loadKDString("%s生成的凭证", "BaseVoucherValidator_8", GLApp.instance.oppluginModule()), sourceBill[0]);
            }
        }
        return invoiceNum;
    }

    /**
     * Looks up the account table current for the org, book type and period, then keeps at most one
     * lock per org and table in the caller's map. requireLock is called only when the key is new,
     * so later vouchers with the same org and table reuse the lock already held. This method does
     * not release the locks.
     */
    protected void doLock(long orgId, long bookTypeId, long periodId, Map<String, IShareLock> locks) {
        // 得到核算组织上的账簿对应的当期启用科目表
        long curAccountTableId = getAccTabIdCache().get(OrgBookTypeUtil.createGroupKey(orgId, bookTypeId, periodId));
        String key = getLockKey(orgId, curAccountTableId);
        locks.computeIfAbsent(key, k -> {
            IShareLock lock = IShareLock.create();
            lock.requireLock(k, true, 60);
            return lock;
        });
    }

    /**
     * Joins the parts with dashes, e.g. org 100 and table 200 give "AccountChange-100-200".
     */
    protected static String getLockKey(long orgId, long accountTableId) {
        return StringUtils.join(new Object[] {"AccountChange", orgId, accountTableId}, "-");
    }

    /**
     * Reads the account id of every entry of the given vouchers in one data set and loads those
     * accounts into the account cache; an empty id collection returns at once.
     */
    protected void preReadAccount(Collection<Long> vchIds) {
        if (vchIds.isEmpty()) {
            return;
        }
        String className = getClass().getName();
        try (DataSet accDataSet = QueryServiceHelper.queryDataSet(className, "gl_voucher", "entries.account", new QFilter("id", "in", vchIds).toArray(), null)) {
            // Sized at twice the voucher count only as a starting capacity; the set grows as
            // needed and keeps each repeated account id once.
            Set<Long> accIds = new HashSet<>(vchIds.size() * 2);
            for (Row row : accDataSet) {
                accIds.add(row.getLong("entries.account"));
            }
            buildAccountRepository(accIds);
        }
    }

    /**
     * On the first call this creates the account cache with the ids preloaded; after that it asks
     * the existing cache to fill in the given ids.
     */
    protected void buildAccountRepository(Collection<Long> allAccIdSet) {
        if (accCache == null) {
            accCache = new IdDynCacheWrapper<>(allAccIdSet, "bd_accountview", AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
        } else {
            accCache.getIdDynCache().batchFillCache(allAccIdSet);
        }
    }

}
