/*
 * Runs a period-end processing operation that turns each selected scheme into vouchers and saves
 * them. beginOperationTransaction reloads the schemes. For each one it calls initField and then
 * constructVoucher, which subclasses supply, and stamps expiry dates on the resulting vouchers. It
 * then saves the vouchers in a new transaction, either per scheme or merged by group key, and
 * records voucher relations and adjust-rate logs. Failures become per-scheme error infos in the
 * operation result, and only schemes whose save succeeded stay as data entities. specifiedPeriodId
 * and the two prepare collections are state shared between the phases, and the empty protected
 * methods are hooks for subclasses.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.constant.EndingProcessConstant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Subclasses supply initField, constructVoucher and getEndingProcessType. initField is always
 * called right before constructVoucher for the same scheme, so constructVoucher works from
 * instance state set there rather than from a parameter.
 */
public abstract class AbstractFinalProcessingOperateService extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(AbstractFinalProcessingOperateService.class);

    /**
     * Period id taken from the "openedperiod" option; it stays 0 when the option is absent, and
     * getBalance passes it to AccountBookInfo.getCurPeriodId to choose the balance period.
     */
    protected Long specifiedPeriodId = 0L;

    /**
     * Header-level properties to load; onPreparePropertys appends them to the list stored under
     * the null key of newPropToPrepare.
     */
    protected final Set<PropertyKey> propToPrepare = new HashSet<>(8);

    /**
     * Properties to load, grouped by entry property; the null key stands for the scheme header and
     * is turned into a PropertyKey of the ending-process entity in onPreparePropertys.
     */
    protected final HashMap<PropertyKey, List<PropertyKey>> newPropToPrepare = new HashMap<>(8);

    /**
     * Distributed cache whose region name is built from CacheKeyUtil.getAcctId() plus
     * "FPCreateVoucher"; subclasses reach it only through setProgressCache and getProgressCache,
     * typically from the progress hooks.
     */
    private DistributeSessionlessCache progressCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");

    /**
     * Generation errors of type KDBizException mark only the failing scheme and the loop moves on;
     * any other exception leaves the method. The save phase runs in its own transaction, and when
     * it fails every scheme is marked failed, the data entities are cleared and the exception is
     * rethrown.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        long genstart = System.currentTimeMillis();

        // A non-numeric option value makes Long.parseLong throw NumberFormatException before any
        // scheme is processed.
        String openedPeriod = operateOption.getVariableValue("openedperiod", "0");
        specifiedPeriodId = Long.parseLong(openedPeriod);

        logger.info(String.format("ending process begin for period %s", specifiedPeriodId));

        // The incoming entities may carry only the fields shown in the list, so the schemes are
        // reloaded by primary key to get every prepared property.
        DynamicObject[] localDataEntities = loadFullDynamicObjects(args.getDataEntities());
        // With nothing loaded, the method returns before the progress hooks run and leaves the
        // data entities untouched.
        if (localDataEntities.length == 0) {//没有需要生成凭证
            return;
        }
        cacheSchemeProgressBegin(localDataEntities.length);
        int completeScheme = 0;
        Map<DynamicObject, List<VoucherInfo>> scheme2vouchers = new HashMap<>(localDataEntities.length);
        for (DynamicObject schemeDyn : localDataEntities) {
            // Generation runs in the order beforeGenVoucher, produceVoucher, afterGenVoucher, so
            // that constructVoucher sees fields set by initField and the expiry dates are set
            // before references load.
            try {
                beforeGenVoucher(schemeDyn);
                List<VoucherInfo> voucherInfo = produceVoucher(schemeDyn);
                afterGenVoucher(schemeDyn, voucherInfo);
                scheme2vouchers.put(schemeDyn, voucherInfo);
                logVchGeneratedOnScheme(schemeDyn, voucherInfo);
            } catch (KDBizException e) {
                toOperateErrorInfo(schemeDyn, e.getMessage());
            }
            // The counter also advances for failed schemes; with three schemes where the second
            // fails, the running hook still receives 1, 2 and 3.
            completeScheme++;
            cacheSchemeProgressRuuning(completeScheme);
        }
        cacheSchemeProgressEnd();
        // Every error already in the result counts here, including those from setExpireDate, so a
        // scheme with any recorded error is dropped from saving even if it produced vouchers.
        Set<Object> errorPks = this.operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
        scheme2vouchers.keySet().removeIf(x -> {
            return errorPks.contains(x.getPkValue());
        });
        List<DynamicObject> successDb = new ArrayList<>();
        // TX.requiresNew gives the voucher save its own transaction, so markRollback undoes only
        // the vouchers, relations and logs written inside this block.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                HashMap<Long, OperationResult> operationResult = saveVoucher(scheme2vouchers, successDb);
                afterSaveVoucher(operationResult);
                addVchResultToOption(operationResult);
            } catch (Exception e) {
                args.setDataEntities(new DynamicObject[0]);
                for (DynamicObject dataEntity : localDataEntities) {
                    toOperateErrorInfo(dataEntity, e.getMessage());
                }
                tx.markRollback();
                throw e;
            }
        }
        // Only schemes whose save reported success and at least one saved voucher stay as data
        // entities for the later steps of the operation.
        args.setDataEntities(successDb.toArray(new DynamicObject[0]));

        long genEnd = System.currentTimeMillis();
        logger.info("[trans_pl_huge_rows][gen_voucher_cost]生成凭证耗时: {} ms", genEnd - genstart);
    }

    /**
     * 缓存方案进度-开始
     */
    protected void cacheSchemeProgressBegin(int totalScheme) {

    }

    /**
     * 缓存方案进度-进行中
     */
    protected void cacheSchemeProgressRuuning(int completeScheme) {

    }

    /**
     * 缓存方案进度-结束
     */
    protected void cacheSchemeProgressEnd() {

    }

    /**
     * Writes a progress value under the given key in the shared distributed cache.
     */
    protected void setProgressCache(String key, String value) {
        progressCache.put(key, value);
    }

    protected String getProgressCache(String key) {
        return (String) progressCache.get(key);
    }

    /**
     * Hook called from rollbackOperation; by default it does nothing.
     */
    protected void deleteDirtyEntryRows() {

    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        deleteDirtyEntryRows();
    }


    /**
     * A null or empty list is skipped. A KDBizException from setExpireDate propagates to the loop
     * in beginOperationTransaction, and the whole scheme is then recorded as failed.
     */
    private void afterGenVoucher(DynamicObject schemeDyno, List<VoucherInfo> voucherInfo) {
        if (voucherInfo == null || voucherInfo.size() == 0) {
            return;
        }
        for (VoucherInfo info : voucherInfo) {
            setExpireDate(info);
            info.loadRefence();
        }
    }

    private void beforeGenVoucher(DynamicObject schemeDyn) {
        initField(schemeDyn);
    }

    /**
     * Builds and logs the voucher text only when DebugTrace is enabled. The scheme is identified
     * by the bill-number property of the ending-process entity, so the text is never built in
     * normal runs.
     */
    private void logVchGeneratedOnScheme(DynamicObject schemeDyn, List<VoucherInfo> voucherInfos) {
        if (voucherInfos == null) {
            return;
        }
        if (!DebugTrace.enable()) {
            return;
        }

        final BillEntityType entityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(getEndingProcessType());
        final String numProp = entityType.getBillNo();

        long logStart = System.currentTimeMillis();
        voucherInfos.forEach(voucher -> {
            logger.info(String.format("scheme \"%s\" will generate the voucher before save:\n%s", schemeDyn.get(numProp), voucher));
        });
        long logEnd = System.currentTimeMillis();
        logger.info("[trans_pl_huge_rows][log_voucher_time]凭证日志打印耗时: {} ms", logEnd - logStart);
    }

    /**
     * Entries with a null result are dropped. In merge mode several schemes share one
     * OperationResult, so the same voucher ids appear under each scheme id; for example {1:[100],
     * 2:[100]} yields the list [100] after distinct.
     */
    private void addVchResultToOption(HashMap<Long, OperationResult> operationResult) {
        Map<Long, List<Object>> scheme2vouchers = operationResult.entrySet().stream().filter(x -> x.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, x -> {
            return new ArrayList<>(x.getValue().getSuccessPkIds());
        }));
        // The full scheme-to-voucher map is stored Base64-serialized, even when it is empty.
        getOption().setVariableValue("finialProcessResult", SerializationUtils.serializeToBase64(scheme2vouchers));

        List<Object> allVoucherIds = new LinkedList<>();
        for (List<Object> vouchers : scheme2vouchers.values()) {
            allVoucherIds.addAll(vouchers);
        }
        // FinalProcessingVouchers is only set when at least one voucher was saved, so readers must
        // handle the variable being absent.
        if (!allVoucherIds.isEmpty()) {
            allVoucherIds = allVoucherIds.stream().distinct().collect(Collectors.toList());
            getOption().setVariableValue("FinalProcessingVouchers", SerializationUtils.serializeToBase64(allVoucherIds));
        }
    }

    /**
     * Resolves the account version valid for the given period through AccountRefUtils, starting
     * from the cached account's masterid and number. An error with code "acct" is rethrown with a
     * prefix from ThreadCache keyed by the account id (empty when null), the account number and a
     * hint to reselect the account; other errors are rethrown unchanged.
     */
    protected DynamicObject getAccountOnCurPeriod(long accountID, long orgID, long bookTypeID, DynamicObject periodDyo) {
        DynamicObject accountDyo = BusinessDataServiceHelper.loadSingleFromCache(accountID, "bd_accountview");
        String accountNumber = accountDyo.getString("number");
        try {
            return AccountRefUtils.getCurAccountForDap(new AccountVersionReplaceParam(orgID, accountDyo.getLong("masterid"), 0L, 0L, accountNumber, periodDyo, bookTypeID, accountDyo, 0L));
        } catch (KDBizException e) {
            String locate = (String) ThreadCache.get(accountID);
            if (e.getErrorCode().getCode().equals("acct")) {
                throw new KDBizException(String.format("%1$s%2$s%3$s%4$s%5$s", Strings.nullToEmpty(locate), ResManager.loadKDString("科目", "AbstractFinalProcessingOperateService_4", "fi-gl-opplugin", new Object[0]), accountNumber, e.getMessage(), ResManager.loadKDString("，请在方案中重新选择一下科目。", "AbstractFinalProcessingOperateService_3", "fi-gl-opplugin", new Object[0])));
            }
            throw e;
        }
    }

    /**
     * Only entries whose period-valid account is in the set of accheck accounts of the period's
     * account table, filtered for the org, get the period's end date as their expiry date.
     * Per-entry errors are concatenated and thrown only when the combined text contains a
     * semicolon.
     */
    protected void setExpireDate(VoucherInfo voucherInfo) {
        DynamicObject accountPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(voucherInfo.getPeriod(), "bd_period");
        long orgID = voucherInfo.getOrg();
        long bookTypeID = voucherInfo.getBookType();
        QFilter baseDataF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgID);
        QFilter acCheckF = new QFilter("accheck", "=", true);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // The account table is taken for the voucher's period, so the accheck set matches the
        // version that getAccountOnCurPeriod resolves for the same period.
        Long acctTableID = AccountRefUtils.getCurPeriodAccountTableId(orgID, bookTypeID, (Long) accountPeriodDyo.getPkValue());
        QFilter acctTableF = new QFilter("accounttable", "=", acctTableID);

        Set<Long> allACAccountIDs = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{baseDataF, acCheckF, acctTableF}, null, -1).stream().map(id -> (Long) id).collect(Collectors.toSet());

        StringBuilder errorMsg = new StringBuilder();
        for (VoucherEntryInfo entry : voucherInfo.getEntries()) {
            Long accountId = entry.getAccount();
            //Only set expiredate for ACCHECK account
            try {
                DynamicObject accountDyoAvailable = getAccountOnCurPeriod(accountId, orgID, bookTypeID, accountPeriodDyo);
                // Membership is tested with the resolved version's id, not the entry's stored
                // account id, because the two can differ across account table versions.
                if (allACAccountIDs.contains(accountDyoAvailable.getLong("id"))) {
                    entry.setExpireDate(accountPeriodDyo.getDate("enddate"));
                }
            } catch (KDBizException e) {
                errorMsg.append(e.getMessage());
            }
        }
        // toOperateErrorInfo(DynamicObject, String) later splits this text on the same semicolon,
        // giving one error line per part.
        if (errorMsg.toString().contains(";")) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * Hook that receives the map from scheme id to save result, called inside the save transaction
     * before the ids are written to the option.
     */
    public void afterSaveVoucher(HashMap<Long, OperationResult> operationResult) {

    }

    /**
     * 对于未从列表选中dataentity，重新bulkLoad回来
     */
    private DynamicObject[] loadFullDynamicObjects(DynamicObject[] dataEntities) {
        // Builds an "id in" filter from the incoming primary keys and loads the full objects of
        // the operation's bill entity from the cache service.
        List<Object> pks = Stream.of(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter pkFilter = new QFilter("id", "in", pks);
        String entityName = billEntityType.getName();
        return BusinessDataServiceHelper.loadFromCache(entityName, pkFilter.toArray()).values().toArray(new DynamicObject[0]);
    }

    /**
     * Records a single error against a bare id, without splitting or a scheme prefix; it is used
     * where only scheme ids are available during saving.
     */
    private void toOperateErrorInfo(Long id, String msg) {
        OperateErrorInfo oei = new OperateErrorInfo();
        oei.setMessage(msg);
        oei.setPkValue(id);
        oei.setErrorLevel(ErrorLevel.Error.name());
        getOperationResult().setSuccess(false);
        getOperationResult().addErrorInfo(oei);
    }


    /**
     * Splits the message on semicolons, and each part becomes its own error prefixed with the
     * scheme type and number. For example "A;B;" gives two errors, because String.split drops
     * trailing empty strings. The result message is then cleared and the result marked failed.
     */
    protected void toOperateErrorInfo(DynamicObject dataEntity, String msg) {
        String[] details = msg.split(";");

        OperationResult operationResult = getOperationResult();
        for (String detail : details) {
            OperateErrorInfo oei = new OperateErrorInfo();
            oei.setMessage(toErrorMsgOnScheme(dataEntity, detail));
            oei.setPkValue(dataEntity.getPkValue());
            oei.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(oei);
        }
        operationResult.setMessage("");
        operationResult.setSuccess(false);
    }

    /**
     * Produces text such as "<scheme type display name> <bill number>：msg", using the
     * ending-process entity's display name and bill-number property.
     */
    private String toErrorMsgOnScheme(DynamicObject dataEntity, String msg) {
        final BillEntityType schemeEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(getEndingProcessType());
        String schemeTypeName = schemeEntityType.getDisplayName().getLocaleValue();
        String schemeNumber = dataEntity.getString(schemeEntityType.getBillNo());
        return schemeTypeName + " " + schemeNumber + "：" + msg;
    }


    /**
     * 产生一张凭证，即待保存对象
     */
    private List<VoucherInfo> produceVoucher(DynamicObject dataEntity) {
        // The scheme argument is not used; constructVoucher depends on the state that initField
        // stored for this same scheme.
        return constructVoucher();
    }

    /**
     * Called once per scheme immediately before constructVoucher, to load that scheme's settings
     * into instance fields.
     */
    public abstract void initField(DynamicObject dataEntity);

    /**
     * May return null, an empty list, or a list with a null first element; saveVoucherValidator
     * turns those cases into a "voucher info is empty" error.
     */
    public abstract List<VoucherInfo> constructVoucher();


    /**
     * Queries balances for one org and book type over the single period that the book gives for
     * specifiedPeriodId, in that period's account table. The caller's QueryParam is changed in
     * place to hide zero balances and return only leaf accounts.
     */
    public DataSet getBalance(AccountBookInfo accountBookInfo, String selectField, QueryParam op, Date date) {
        long orgId = accountBookInfo.getOrgId();
        long bookStypeId = accountBookInfo.getBookTypeId();
        long periodID = accountBookInfo.getCurPeriodId(specifiedPeriodId.longValue());
        long accountTableID = AccSysUtil.getCurPeriodAccountTableId(orgId, bookStypeId, periodID);

        op.setZeroBalNoDisplay(true);
        op.setOnlyLeafAcctBal(true);

        return BalanceQueryExecutor.getInstance().getBalance(selectField, new Long[]{Long.valueOf(orgId)}, bookStypeId, accountTableID, periodID, periodID, op);
    }

    /**
     * Default returns null; subclasses that need an account direction override it.
     */
    public String getAccountDirection(DynamicObject account) {
        return null;
    }

    public DynamicObject getExchangeRate() {
        return null;
    }


    /**
     * The empty entries are first gathered into a separate map and only then removed from the
     * caller's map, so the map is not changed while it is being streamed. Each removed scheme gets
     * an error.
     */
    public void saveVoucherValidator(Map<DynamicObject, List<VoucherInfo>> voucherInfos) {
        Map<DynamicObject, List<VoucherInfo>> emptyResult = voucherInfos.entrySet().stream().filter(x -> x.getValue() == null || x.getValue().isEmpty() || x.getValue().get(0) == null).collect(HashMap::new, (m, x) -> {
            m.put(x.getKey(), x.getValue());
        }, HashMap::putAll);
        emptyResult.forEach((k, v) -> {
            toOperateErrorInfo(k, ResManager.loadKDString("生成凭证信息为空", "AbstractFinalProcessingOperateService_0", "fi-gl-opplugin", new Object[0]));
            voucherInfos.remove(k);
        });
    }

    /**
     * The presence of the MergeVoucherEntries option, not its value, selects merge mode. A scheme
     * is added to successDyns only when its save succeeded and at least one voucher id came back.
     */
    public HashMap<Long, OperationResult> saveVoucher(Map<DynamicObject, List<VoucherInfo>> voucherInfos, List<DynamicObject> successDyns) {
        HashMap<Long, OperationResult> resultHashMap = new HashMap<>();
        if (voucherInfos == null || voucherInfos.isEmpty()) {
            return resultHashMap;
        }
        saveVoucherValidator(voucherInfos);
        if (getOption().containsVariable("MergeVoucherEntries")) {
            // In merge mode each group yields one voucher, saved once for all its schemes under
            // the first scheme's bill number, and every scheme id in the group maps to that same
            // result.
            List<Tuple2<List<DynamicObject>, VoucherInfo>> mergeVoucherEntriesByHead = mergeVoucherEntriesByHead(voucherInfos);
            mergeVoucherEntriesByHead.forEach(v -> {
                List<Long> pks = v.t1.stream().map(x -> {
                    return Long.valueOf(x.getLong("id"));
                }).collect(Collectors.toList());
                List<VoucherInfo> vs = Collections.singletonList(v.t2);
                DynamicObject dyn = v.t1.get(0);
                String billNo = getBillNoByType(dyn);
                OperationResult operationResult = saveVoucherSingle(vs, billNo, true, pks.toArray(new Long[0]));
                if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()) {
                    successDyns.addAll(v.t1);
                }
                for (Long pk : pks) {
                    resultHashMap.put(pk, operationResult);
                }
            });
        } else {
            // Without merging, each scheme's voucher list is saved separately and its result is
            // keyed by the scheme's primary key.
            voucherInfos.forEach((k, v) -> {
                Long pkValue = (Long) k.getPkValue();
                String billNo = getBillNoByType(k);
                OperationResult operationResult = saveVoucherSingle(v, billNo, false, pkValue);
                if (operationResult.isSuccess() && !operationResult.getSuccessPkIds().isEmpty()) {
                    successDyns.add(k);
                }
                resultHashMap.put(pkValue, operationResult);
            });
        }
        return resultHashMap;
    }

    /**
     * 根据实体标识获取单据号
     */
    private String getBillNoByType(DynamicObject dyn) {
        // Schemes of entity gl_voucheramortacheme keep their number in "number"; every other
        // scheme type uses "billno".
        String entityType = dyn.getDataEntityType().getExtendName();
        String billNo;
        if ("gl_voucheramortacheme".equals(entityType)) {
            billNo = dyn.getString("number");
        } else {
            billNo = dyn.getString("billno");
        }
        return billNo;
    }

    /**
     * Groups schemes by the group key of their first voucher, skipping empty or null lists. Each
     * group's lists are merged into the first scheme's own list, which is modified in place. For
     * source type "1" the merged entries are then sorted by account number and renumbered from 1.
     */
    private List<Tuple2<List<DynamicObject>, VoucherInfo>> mergeVoucherEntriesByHead(Map<DynamicObject, List<VoucherInfo>> voucherInfos) {
        Map<String, List<Map.Entry<DynamicObject, List<VoucherInfo>>>> collect = voucherInfos.entrySet().stream().filter((x) -> {
            return x.getValue() != null && !x.getValue().isEmpty() && x.getValue().get(0) != null;
        }).collect(Collectors.groupingBy((x) -> {
            return x.getValue().get(0).getGruopKey();
        }));
        List<Tuple2<List<DynamicObject>, VoucherInfo>> result = new ArrayList<>(collect.size());

        for (List<Map.Entry<DynamicObject, List<VoucherInfo>>> group : collect.values()) {
            List<DynamicObject> schemeDyns = group.stream().map((x) -> {
                return x.getKey();
            }).collect(Collectors.toList());
            List<VoucherInfo> mergeVoucherInfos = null;

            for (Map.Entry<DynamicObject, List<VoucherInfo>> entry : group) {
                if (mergeVoucherInfos == null) {
                    mergeVoucherInfos = entry.getValue();
                } else {
                    mergeVoucherInfos.addAll(entry.getValue());
                }
            }

            if (mergeVoucherInfos != null) {
                VoucherInfo mergeVoucherInfo = mergeVoucherEntries(mergeVoucherInfos);
                if (mergeVoucherInfo.getSourceType().equals("1")) {
                    VoucherEntryCollection entries = mergeVoucherInfo.getEntries();
                    entries.sort(Comparator.comparing(VoucherEntryInfo::getAccNumber));
                    int i = 1;
                    for (VoucherEntryInfo voucherEntryInfo : entries) {
                        voucherEntryInfo.setSeq(i++);
                    }
                }

                result.add(new Tuple2<>(schemeDyns, mergeVoucherInfo));
            }
        }

        return result;
    }

    /**
     * The first voucher absorbs the entries of all later ones, and the "seq" of the rows in its
     * dynamic-object form is then renumbered; for example, vouchers with 3 and 2 entries give 5
     * rows with seq 1 to 5.
     */
    private VoucherInfo mergeVoucherEntries(List<VoucherInfo> mergeVoucherInfos) {
        VoucherInfo voucherInfo = mergeVoucherInfos.get(0);
        for (int i = 1; i < mergeVoucherInfos.size(); i++) {
            VoucherInfo tempVoucherInfo = mergeVoucherInfos.get(i);
            voucherInfo.addEntries(tempVoucherInfo.getEntries());
        }
        DynamicObjectCollection dyns = voucherInfo.toDynamicObject().getDynamicObjectCollection("entries");
        int i = 1;
        for (DynamicObject dyn : dyns) {
            dyn.set("seq", i++);
        }

        return voucherInfo;
    }


    /**
     * 保存凭证，ids 为对应方案ID
     */
    private OperationResult saveVoucherSingle(List<VoucherInfo> voucherInfos, String billNo, boolean isMergeVoucher, Long... ids) {
        // A null list marks every id failed and returns the plugin's own result instead of a save
        // result. A voucher that is null or has no entries is skipped with an error: in merge mode
        // against the first id only, otherwise against every id, naming the bill number.
        List<DynamicObject> db = new ArrayList<>();
        List<VoucherInfo> dbVoucherInfos = new ArrayList<>();
        if (voucherInfos == null) {
            for (Long id : ids) {
                toOperateErrorInfo(id, ResManager.loadKDString("生成凭证信息为空", "AbstractFinalProcessingOperateService_0", "fi-gl-opplugin", new Object[0]));
            }
            return getOperationResult();
        }
        int size = voucherInfos.size();

        for (int i = 0; i < size; ++i) {
            VoucherInfo vo = voucherInfos.get(i);
            if (vo == null || vo.getEntries().size() == 0) {
                if (isMergeVoucher) {
                    toOperateErrorInfo(ids[0], ResManager.loadKDString("合并生成凭证分录行为空，检查方案配置。", "AbstractFinalProcessingOperateService_2", "fi-gl-opplugin", new Object[0]));
                } else {
                    for (Long id : ids) {
                        toOperateErrorInfo(id, String.format(ResManager.loadKDString("%s生成凭证分录行为空，检查方案配置。", "AbstractFinalProcessingOperateService_1", "fi-gl-opplugin", new Object[0]), billNo));
                    }
                    continue;
                }
            } else {
                db.add(vo.toDynamicObject());
                dbVoucherInfos.add(vo);
            }
        }

        // Runs the standard "save" operation of gl_voucher on all non-empty vouchers in one call,
        // with no extra option.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "gl_voucher", db.toArray(new DynamicObject[0]), null);

        long updSeqStart = System.currentTimeMillis();
        // Only the vouchers sent to save are passed to the seq hook; the elapsed time is logged.
        updateSeq(dbVoucherInfos);
        long updSeqEnd = System.currentTimeMillis();
        logger.info("[trans_pl_huge_rows][updfseq_time]更新分录seq期间耗时: {} ms", updSeqEnd - updSeqStart);

        // Adjust-rate logs and relations are written for every scheme id in the call, so all
        // schemes of a merged group link to the same saved vouchers.
        for (Long id : ids) {
            saveAdjustRateLog(id, voucherInfos, operationResult);
            saveVoucherRelations(id, voucherInfos, operationResult);
        }
        // On failure, every validation message and the overall message are recorded against each
        // scheme id of this call.
        if (!operationResult.isSuccess()) {
            ValidateResultCollection errList = operationResult.getValidateResult();
            for (ValidateResult err : errList.getValidateErrors()) {
                List<OperateErrorInfo> errorInfos = err.getAllErrorInfo();
                for (IOperateInfo r : errorInfos) {
                    OperateErrorInfo infos = (OperateErrorInfo) r;
                    for (Long id : ids) {
                        toOperateErrorInfo(id, infos.getMessage());
                    }
                }
            }
            for (Long id : ids) {
                toOperateErrorInfo(id, operationResult.getMessage());
            }
        }

        return operationResult;
    }

    /**
     * Hook called right after the save with the vouchers that were sent; by default it does
     * nothing.
     */
    protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {

    }

    /**
     * Does nothing unless vouchers were saved and the first voucher's source type is "2". Each log
     * row recorded for the scheme is copied once per saved voucher; for example, 2 vouchers and 3
     * rows give 6 new log rows. With the default empty map nothing is written.
     */
    public void saveAdjustRateLog(long dataEntityid, List<VoucherInfo> voucherInfos, OperationResult operationResult) {
        if (operationResult == null || operationResult.getSuccessPkIds().size() == 0) {
            return;
        }
        VoucherInfo info = voucherInfos.get(0);
        if (info.getSourceType().equals("2")) {
            Map<Long, List<DynamicObject>> map = getAdjustRateLogMap();
            List<DynamicObject> newAdjustRateDyns = new ArrayList<>();
            if (map.get(Long.valueOf(dataEntityid)) != null) {
                List<DynamicObject> adjustRateDyns = map.get(Long.valueOf(dataEntityid));
                for (Object pkValue : operationResult.getSuccessPkIds()) {
                    for (DynamicObject adjustRateDyn : adjustRateDyns) {
                        DynamicObject newAdjustRateDyn = copyAdjustRateLog(adjustRateDyn);
                        newAdjustRateDyn.set("voucherid", pkValue);
                        newAdjustRateDyns.add(newAdjustRateDyn);
                    }
                }
                SaveServiceHelper.save(newAdjustRateDyns.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Builds a new gl_adjustratelog row with account, assist group, currency, measure unit and the
     * two ending amounts copied; the caller sets the voucher id.
     */
    public DynamicObject copyAdjustRateLog(DynamicObject adjustRateLog) {
        if (adjustRateLog == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("gl_adjustratelog");
        DynamicObject adjustRateLogDyn = new DynamicObject(type);
        adjustRateLogDyn.set("account_id", adjustRateLog.getLong("account_id"));
        adjustRateLogDyn.set("assgrp_id", adjustRateLog.getLong("assgrp_id"));
        adjustRateLogDyn.set("currency_id", adjustRateLog.getLong("currency_id"));
        adjustRateLogDyn.set("measureunit_id", adjustRateLog.getLong("measureunit_id"));
        adjustRateLogDyn.set("endfor", adjustRateLog.getBigDecimal("endfor"));
        adjustRateLogDyn.set("endlocal", adjustRateLog.getBigDecimal("endlocal"));
        return adjustRateLogDyn;
    }

    /**
     * Default supplies no adjust-rate rows, keyed by scheme id; subclasses that need logs override
     * it.
     */
    public Map<Long, List<DynamicObject>> getAdjustRateLogMap() {
        return new HashMap();
    }


    /**
     * Writes one effective gl_voucherrelation per saved voucher, from the scheme id to the voucher
     * id. The type is "3" for source type "1" and "4" for any other, and the period comes from the
     * first voucher.
     */
    public void saveVoucherRelations(Long id, List<VoucherInfo> voucherInfos, OperationResult operationResult) {
        if (operationResult == null || operationResult.getSuccessPkIds().size() == 0) {
            return;
        }
        VoucherInfo info = voucherInfos.get(0);
        List<DynamicObject> relations = new ArrayList<>(operationResult.getSuccessPkIds().size());
        for (Object pkValue : operationResult.getSuccessPkIds()) {
            DynamicObject voucherrelation = BusinessDataServiceHelper.newDynamicObject("gl_voucherrelation");
            voucherrelation.set("targentity", pkValue);
            voucherrelation.set("srcentity", id);
            if (info.getSourceType().equals("1")) {
                voucherrelation.set("type", "3");
            } else if (info.getSourceType().equals("2")) {
                voucherrelation.set("type", "4");
            } else {
                voucherrelation.set("type", "4");
            }
            voucherrelation.set("iseffective", "1");
            voucherrelation.set("period", info.getPeriod());
            relations.add(voucherrelation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }


    /**
     * Appends the voucher to the list only when it has entries, and returns the same list.
     */
    public List<VoucherInfo> preSaveVoucher(List<VoucherInfo> voucherInfos, VoucherInfo vch) {
        isVchEmpty(vch, voucherInfos);
        return voucherInfos;
    }


    private void isVchEmpty(VoucherInfo debVch, List<VoucherInfo> voucherInfos) {
        if (!debVch.getEntries().isEmpty()) {
            voucherInfos.add(debVch);
        }
    }

    public void sortVoucherInfo(VoucherInfo vch) {
        sortVoucherEntryInfo(vch);
    }

    /**
     * An empty collection is left as it is; otherwise the entries are copied out, the collection
     * is cleared and refilled from the copy in the same order.
     */
    private void sortVoucherEntryInfo(VoucherInfo vch) {
        VoucherEntryCollection vchEntry = vch.getEntries();
        if (vchEntry.isEmpty()) {
            return;
        }
        List<VoucherEntryInfo> veList = new ArrayList<>(vchEntry);
        vchEntry.clear();
        vchEntry.addAll(veList);
    }

    /**
     * Returns only those of the given ids whose isleaf flag is true; ids that are not found are
     * absent from the result.
     */
    protected HashSet<Long> getLeafAcct(Set<Long> ids) {
        QFilter fparent = new QFilter("id", "in", ids);
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountview", "id,parent,level,isleaf", fparent.toArray());
        HashSet<Long> leafIds = new HashSet();
        if (col != null) {
            for (DynamicObject obj : col) {
                long acctId = obj.getLong("id");
                if (obj.getBoolean("isleaf")) {
                    leafIds.add(Long.valueOf(acctId));
                }
            }
        }
        return leafIds;
    }


    /**
     * First merges the header properties into the list under the null key, then maps that key to a
     * PropertyKey of the ending-process entity with empty entry parts. Each entry-property and
     * property pair is turned into a field key through Constant.getSpecifiedKeyToPrepare.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        initPropsToPrepare();
        List<PropertyKey> noneEntryProp = newPropToPrepare.getOrDefault(null, new LinkedList<>());
        noneEntryProp.addAll(propToPrepare);
        newPropToPrepare.put(null, noneEntryProp);

        List<String> res = e.getFieldKeys();
        String endingProcessType = this.getEndingProcessType();
        newPropToPrepare.forEach((entryProp, specifiedPropList) -> {
            if (entryProp == null) {
                entryProp = new PropertyKey(endingProcessType, "", "");
            }
            for (PropertyKey prop : specifiedPropList) {
                res.add(Constant.getSpecifiedKeyToPrepare(entryProp, prop));
            }
        });
    }

    /**
     * Adds book type and voucher type to the header properties; an override that does not call
     * this leaves them unloaded.
     */
    public void initPropsToPrepare() {
        propToPrepare.add(EndingProcessConstant.Entity_AccountBookType);
        propToPrepare.add(EndingProcessConstant.Entity_VoucherType);
    }

    /**
     * Appends each property to the list for the entry property, creating the list if needed; a
     * null entry property means header level, and duplicates are kept.
     */
    public void putPropsToPrepare(PropertyKey entryProp, PropertyKey... specifiedProps) {
        Arrays.stream(specifiedProps).forEach(specifiedProp -> {
            List<PropertyKey> propList = newPropToPrepare.getOrDefault(entryProp, new LinkedList<>());
            propList.add(specifiedProp);
            newPropToPrepare.put(entryProp, propList);
        });
    }

    /**
     * List form of the method above: appends every property to the entry property's list, keeping
     * duplicates.
     */
    public void putPropsToPrepare(PropertyKey entryProp, List<PropertyKey> specifiedPropList) {
        List<PropertyKey> propList = newPropToPrepare.getOrDefault(entryProp, new LinkedList<>());
        propList.addAll(specifiedPropList);
        newPropToPrepare.put(entryProp, propList);
    }

    /**
     * Entity name of the scheme type; it supplies the bill-number property, the display name in
     * error messages and the header key when preparing properties.
     */
    public abstract String getEndingProcessType();
}
