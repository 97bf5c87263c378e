/*
 * Runs the voucher submit checks by overriding the hooks of the base voucher validator and sharing
 * one VoucherContext between them. initContext builds lazy per-key caches for system parameters,
 * account tables, open periods, periods and books. The entity loop takes a share lock per org,
 * book type and period, and the entry loop gathers account ids for the account repository.
 * Vouchers checked against the database get status, repeat-number, reconciliation and
 * unfinished-transaction data first, then bill, row and entry checks. In-memory vouchers run bill,
 * entry and whole-entry checks. Errors collect in each wrapper's message builder and are reported
 * with addErrorMessage.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.validate.bigdata.ValidateArg;
import kd.fi.gl.validate.flex.FlexValueValidateService;
import kd.fi.gl.voucher.util.VoucherNumberUtils;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.util.AccountTypeGetter;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * @Description 凭证提交校验
 */
public class VoucherSubmitValidator extends BaseVoucherValidator {

    /**
     * Share locks keyed by string, passed to doLock for every voucher; stays null when the
     * no-argument constructor is used.
     */
    private Map<String, IShareLock> locks;

    /**
     * Leaves locks null; init runs before the operation name is set, as in the other constructor.
     */
    public VoucherSubmitValidator() {
        init();
        setOperationName(ResManager.loadKDString("提交", "VoucherSubmitValidator_0", GLApp.instance.oppluginModule()));
    }

    public VoucherSubmitValidator(Map<String, IShareLock> locks) {
        this.locks = locks;
        init();
        setOperationName(ResManager.loadKDString("提交", "VoucherSubmitValidator_0", GLApp.instance.oppluginModule()));
    }

    /**
     * Column order matters: validateDataSetRow reads entries.id by position, and counting from 0
     * (id=0, sourcetype=1 … entries.account=7) it sits at index 8. Inserting or moving a column
     * before it breaks that lookup.
     */
    @Override
    public String getDataSetSelect() {
        // @formatter:off
        return "id,sourcetype,bizdate,period,localcur,localcur.amtprecision,vouchertype.islimitmultdc,entries.account,entries.id,entries.seq"
                + ",entries.creditlocal,entries.creditori,entries.debitlocal,entries.debitori,entries.maincfitem,entries.maincfassgrp"
                + ",entries.maincfamount,entries.suppcfitem,entries.suppcfamount,entries.quantity,entries.businessnum"
                + ",entries.expiredate,entries.price,entries.entrydc,entries.assgrp,entries.measureunit,entries.currency,entries.edescription"
                + ",entries.currency.priceprecision,entries.localrate,entries.currency.amtprecision";
        // @formatter:on
    }

    @Override
    public RowWrapper wrapRow(Row row) {
        // Wraps each queried row in VoucherRowWrapper so validateDataSetRow can cast it back.
        return new VoucherRowWrapper(row);
    }

    @Override
    public Context initContext(ExtendedDataEntity[] dataEntities) {
        // The base context is cast to VoucherContext, so the base class must create that type or
        // the cast fails.
        Context context = super.initContext(dataEntities);
        VoucherContext voucherContext = (VoucherContext)context;
        voucherContext.setSimpleDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
        // Sized at two account ids per voucher as a first guess; the list grows as onLoopEntries
        // adds every entry's account, duplicates included.
        voucherContext.setAllAccIds(new ArrayList<Long>(dataEntities.length * 2));
        // Each MapCache starts small (capacity 2) and fills lazily: the lambda runs for a key not
        // yet cached, and that key is cast to Long and passed to SystemParamHelper. Boolean
        // parameters fall back to false when unset.
        voucherContext.setCashFlowValidateConfigCache(new MapCache(new HashMap<>(2), (key) -> {
            return (String)SystemParamHelper.getObjectParam("checkmaincf", (Long)key);
        }));
        voucherContext.setAutoCheckConfigCache(new MapCache(new HashMap<>(2), (key) -> {
            return SystemParamHelper.getBooleanParam("autocheck", (Long)key, false);
        }));
        voucherContext.setOriAmountValidateConfigCache(new MapCache(new HashMap<>(2), (key) -> {
            return SystemParamHelper.getBooleanParam("checkoriamount", (Long)key, false);
        }));
        voucherContext.setOffSheetAccountValidateConfigCache(new MapCache(new HashMap<>(2), (key) -> {
            return SystemParamHelper.getBooleanParam("checkbwaccount", (Long)key, false);
        }));
        voucherContext.setAmountNonMustInputConfigCache(new MapCache(new HashMap<>(2), (key) -> {
            return SystemParamHelper.getBooleanParam("zeroamount", (Long)key, false);
        }));
        voucherContext.setAccTabIdCache(new MapCache(new HashMap<>(2), (key) -> {
            // The string key is split into three ids, and all three are passed in order to the
            // account table lookup.
            Long[] idArr = OrgBookTypeUtil.getIdArrayFromKeySplit((String)key);
            // 获取科目表ID
            return AccountRefUtils.getCurPeriodAccountTableId(idArr[0], idArr[1], idArr[2]);
        }));
        voucherContext.setOpenedPeriodCache(new MapCache(new HashMap<>(2), (key) -> {
            // The key is a group key turned back into an org id and book type id, then used to
            // load that book's open periods.
            Tuple<Long, Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey((String)key);
            return GLUtil.getOpenPeriod(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
        }));
        // Periods and books are loaded by id on demand, limited to the listed fields.
        voucherContext.setPeriodDynCache(
            new IdDynCache(8, "bd_period",
                "id,begindate,enddate,name,number,periodnumber,periodyear,isadjustperiod,periodtype.id"));
        voucherContext.setBookDynCache(new IdDynCache(2, "gl_accountbook", "basecurrency.name"
            + ",curperiod.id,curperiod.begindate,curperiod.enddate,curperiod.name,curperiod.number,curperiod.periodnumber,curperiod.periodyear"
            + ",defaultvouchertype.name,ismainbook,name,number,periodtype.number,enable"));
        voucherContext.setAccountVersionUpdateCache(
            LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class));
        voucherContext.setFlexValueUpdateCache(
            LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), Map.class));
        // Takes the entity type from the first voucher, so an empty dataEntities array throws
        // ArrayIndexOutOfBoundsException here.
        voucherContext.setVchDynType(dataEntities[0].getDataEntity().getDynamicObjectType());
        voucherContext.setFlexValueValidateService(new FlexValueValidateService());
        voucherContext.setAccountTypeGetter(new AccountTypeGetter());
        return voucherContext;
    }

    @Override
    public void onLoopDataEntities(ValidateArg validateArg, ExtDataEntityWrapper dataEntityWrapper) {
        // Runs once per voucher before any validation, so every voucher's org, book type and
        // period is locked before checks begin.
        super.onLoopDataEntities(validateArg, dataEntityWrapper);
        VchExtDataEntityWrapper wrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        // 加锁
        doLock(wrapper.getOrgId(), wrapper.getBookTypeId(), wrapper.getPeriodId(), locks);
    }

    @Override
    public void onLoopEntries(ExtDataEntityWrapper extDataEntityWrapper, EntryWrapper entryWrapper) {
        super.onLoopEntries(extDataEntityWrapper, entryWrapper);
        VchEntryWrapper vchEntryWrapper = (VchEntryWrapper)entryWrapper;
        // Feeds the account ids that beforeValidateAllDataEntities later turns into the account
        // repository.
        getContext().getAllAccIds().add(vchEntryWrapper.getAccId());
    }

    @Override
    public void beforeValidateAllDataEntities(ValidateArg validateAllArg) {
        super.beforeValidateAllDataEntities(validateAllArg);
        VoucherContext voucherContext = getContext();
        // 构建科目资源库
        buildAccountRepository(voucherContext.getAllAccIds());
        voucherContext.setAccCache(getAccCache());
    }

    @Override
    public void beforeValidateDataEntitiesFormDb(ValidateArg dbValidateArg,
        Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        // Preparation for vouchers validated against the database; everything loaded here is keyed
        // by voucher id and reused by the row and entry hooks.
        super.beforeValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);
        // 加载需要复用数据
        VoucherContext voucherContext = getContext();
        Set<Long> idSet = idDataEntityMap.keySet();
        ExtendedDataEntity[] entities =
            idDataEntityMap.values().stream().map(ExtDataEntityWrapper::getExtendedDataEntity)
                .toArray(ExtendedDataEntity[]::new);
        // Stored status map is later published to the thread cache in
        // afterValidateDataEntitiesFormDb.
        voucherContext.setVoucherStatusMapFromDb(VoucherUtils.getStatusFromDB(entities));
        voucherContext.setRepeatNoVouchers(VoucherNumberUtils.checkRepeatNos(idDataEntityMap.values()));
        // 预读取
        preRead(idSet, voucherContext);
        voucherContext.setReciStatusMapFromDb(VoucherUtils.getReciRecord(new ArrayList<>(idSet)));
        // 启用分布式事务时，加载存在未完成事务的凭证
        if (!idSet.isEmpty() && TccUtil.isDtxEnable() && !getOption().containsVariable("isdap")) {
            voucherContext.setVchIdListInDtx(
                TxCheckUtil.loadUnfinishedTx("voucher", idSet.stream().map(String::valueOf).collect(Collectors.toList())));
        }
    }

    @Override
    public void beforeValidateOneBillDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.beforeValidateOneBillDataSetRow(dbValidateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        VoucherContext voucherContext = getContext();
        // Header-level checks; any error here is reported at once and the argument is cancelled,
        // so the row-level checks are not meant to run for this bill.
        VoucherValidateService.validateBill(vchExtDataEntityWrapper, voucherContext);
        StringBuilder errorMsg = vchExtDataEntityWrapper.getMsgBuilder().getErrorMsg();
        if (0 < errorMsg.length()) {
            addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), errorMsg.toString());
            dbValidateArg.setCancel(true);
        }
    }

    @Override
    public void validateDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper dataEntityWrapper, long validateId,
        RowWrapper rowWrapper) {
        super.validateDataSetRow(dbValidateArg, dataEntityWrapper, validateId, rowWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        VoucherContext voucherContext = getContext();
        VoucherRowWrapper voucherRowWrapper = (VoucherRowWrapper)rowWrapper;
        // Index 8 is entries.id in the getDataSetSelect column list.
        long entryId = voucherRowWrapper.getRow().getLong(8);
        VchEntryWrapper vchEntryWrapper = (VchEntryWrapper)vchExtDataEntityWrapper.getEntryWrapperMap().get(entryId);
        // An entry id that appears in the original entry set but not among the current entries was
        // deleted in the edit, so its stored row is skipped.
        if (vchEntryWrapper == null && vchExtDataEntityWrapper.getEntryOidSet().contains(voucherRowWrapper.getEntryId())) {
            // 分录在原分录集合中存在但不在当前分录中，说明已被删除，忽略这条数据的校验
            return;
        }
        VoucherValidateService.validateDataSetRow(vchExtDataEntityWrapper, vchEntryWrapper, voucherRowWrapper,
            voucherContext);
    }

    @Override
    public void afterOneBillDataSetRowValidated(ValidateArg dbValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        // Entry-level messages take priority: if any row produced one, the whole-entry checks
        // below are skipped for this voucher.
        super.afterOneBillDataSetRowValidated(dbValidateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        VoucherValidateMsgBuilder msgBuilder = vchExtDataEntityWrapper.getMsgBuilder();
        if (0 < msgBuilder.getEntryMsg().length()) {
            addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getEntryMsg().toString());
            return;
        }
        VoucherContext voucherContext = getContext();
        // Runs only when row checks left no entry message; its errors land in the same error
        // buffer.
        VoucherValidateService.validateEntries(vchExtDataEntityWrapper, voucherContext);
        if (0 < msgBuilder.getErrorMsg().length()) {
            addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getErrorMsg().toString());
        }
    }

    @Override
    public void afterValidateDataEntitiesFormDb(ValidateArg dbValidateArg,
        Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        super.afterValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);
        VoucherContext voucherContext = getContext();
        // Publishes the database statuses under "local-status-ckey" so later code on the same
        // thread can read them.
        ThreadCache.put("local-status-ckey", voucherContext.getVoucherStatusMapFromDb());
    }

    @Override
    public void beforeValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.beforeValidateDataEntity(dataValidateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        VoucherContext voucherContext = getContext();
        // Same header check as the database path, applied to an in-memory voucher; an error
        // cancels the argument.
        VoucherValidateService.validateBill(vchExtDataEntityWrapper, voucherContext);
        StringBuilder errorMsg = vchExtDataEntityWrapper.getMsgBuilder().getErrorMsg();
        if (0 < errorMsg.length()) {
            addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), errorMsg.toString());
            dataValidateArg.setCancel(true);
        }
    }

    @Override
    public void validateEntry(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper,
        EntryWrapper entryWrapper) {
        super.validateEntry(dataValidateArg, dataEntityWrapper, entryWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        VchEntryWrapper vchEntryWrapper = (VchEntryWrapper)entryWrapper;
        VoucherContext voucherContext = getContext();
        // Per-entry checks for the in-memory path, in place of the dataset row checks.
        VoucherValidateService.validateEntry(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
    }

    @Override
    public void afterValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.afterValidateDataEntity(dataValidateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper)dataEntityWrapper;
        VoucherValidateMsgBuilder msgBuilder = vchExtDataEntityWrapper.getMsgBuilder();
        if (0 < msgBuilder.getEntryMsg().length()) {
            // Tidies the joined messages: a doubled full stop "。。" becomes "。" and "。；" becomes
            // "；". The database path reports entry messages without this cleanup.
            addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(),
                msgBuilder.getEntryMsg().toString().replaceAll("。。", "。").replaceAll("。；", "；"));
            return;
        }
        VoucherContext voucherContext = getContext();
        VoucherValidateService.validateEntries(vchExtDataEntityWrapper, voucherContext);
        if (0 < msgBuilder.getErrorMsg().length()) {
            addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getErrorMsg().toString());
        }
    }

    /**
     * Deprecated no-op kept to satisfy the base class.
     */
    @Deprecated
    @Override
    protected void baseValidate(DynamicObject dynObj, Map<Long, String> idNameMap) {

    }

    /**
     * Deprecated no-op; entry checks go through validateEntry and the dataset hooks.
     */
    @Deprecated
    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {

    }

    /**
     * 预读取
     */
    protected void preRead(Collection<Long> vchIds, VoucherContext voucherContext) {
        // With no ids nothing is queried and no assist-group cache is set.
        if (vchIds.isEmpty()) {
            return;
        }
        // One row per entry, with its account and two assist-group ids; try-with-resources closes
        // the dataset.
        try (DataSet accDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
            "entries.account,entries.assgrp,entries.maincfassgrp",
            new QFilter("id", QCP.in, vchIds).toArray(), null)) {
            // Sets drop duplicate ids; sized at two per voucher as a first guess.
            Set<Long> accIds = new HashSet<>(vchIds.size() * 2);
            Set<Long> assgrpIds = new HashSet<>(vchIds.size() * 2);
            for (Row row : accDataSet) {
                accIds.add(row.getLong("entries.account"));
                Long assgrpId = row.getLong("entries.assgrp");
                Long mainCfAssgrpId = row.getLong("entries.maincfassgrp");
                // Only positive ids count; an entry without an assist group has 0 and is not
                // loaded.
                if (assgrpId > 0) {
                    assgrpIds.add(assgrpId);
                }
                if (mainCfAssgrpId > 0) {
                    assgrpIds.add(mainCfAssgrpId);
                }
            }
            // 构建科目资源库
            buildAccountRepository(accIds);
            // 构建核算项目缓存
            voucherContext.setFlexIdValueCache(
                new IdDynCacheWrapper(assgrpIds, "gl_assist", "assvals", (ele) -> ele.getString("assvals")));
            // Pre-seeds id 0 with null so a lookup for an entry without an assist group finds an
            // entry.
            voucherContext.getFlexIdValueCache().getCache().put(0L, null);
        }
    }

}
