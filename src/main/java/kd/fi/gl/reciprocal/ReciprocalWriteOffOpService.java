/*
 * Runs reciprocal write-off by turning write-off scheme records into ReciprocalScheme objects,
 * grouping them under an "org-booktype" key, and submitting each group as one ReciprocalEngine
 * task to the GL thread pool. When the operate option carries "autoByPage", the schemes are looked
 * up from page variables (org, book type, account masters, currency), and a default account-free
 * scheme is added for page accounts that no matched scheme covers. Otherwise the entities passed
 * in are matched against the organisations bound to the intelligent-execution scheme named in the
 * option, and each match is expanded once per enabled book type of that organisation. The
 * operation result is marked unsuccessful if any task returns false, and an exception from a task
 * is rethrown wrapped. preparePropertys declares the scheme fields that buildScheme reads.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.service.GLThreadService;

public class ReciprocalWriteOffOpService extends EntityOperateService {

    /**
     * Field keys of the write-off scheme entity. They are shared by preparePropertys,
     * select_fileds and the scheme builders, so a renamed field must be changed here only.
     */
    private static final String ORG = "useorg";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ACCOUNT = "account";
    private static final String CURRENCY = "currency";
    private static final String VERIFIORDER = "verifiorder";
    private static final String REVERORDERSAMEDIRE = "reverordersamedire";
    private static final String EQUALAMOUNTPRIORITY = "equalamountpriority";
    private static final String VERIFIDIFFBUSINO = "verifidiffbusino";
    private static final String NOVERIFIBUSINOEMPTY = "noverifibusinoempty";
    private static final String EQUALCANVERFI = "moneyequacanverfi";
    private static final String EXCULDEUNPOSTVOUCHER = "excluunpostvoucher";



    private static final String VOUCHERFILTERJSON = "voucherfilterjson";
    private static final String ENABLE = "enable";

    /**
     * Comma-separated list of the same fourteen keys that preparePropertys adds. It is used as the
     * select list when querySchemes and getDefaultScheme load scheme records themselves.
     */
    private  static final String select_fileds =
            NUMBER +","+NAME+","+ORG+","+ACCOUNT+","+CURRENCY+","+VERIFIORDER+","+VERIFIDIFFBUSINO+","+REVERORDERSAMEDIRE+","+EQUALAMOUNTPRIORITY
        +","+NOVERIFIBUSINOEMPTY+","+EQUALCANVERFI+","+EXCULDEUNPOSTVOUCHER+","+ENABLE+","+VOUCHERFILTERJSON;

    private static final Log logger = LogFactory.getLog(ReciprocalWriteOffOpService.class);

    /**
     * 提取数据模型中字段的定义
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // The parent's keys are kept, and the scheme fields are appended after them.
        super.preparePropertys(fieldKeys);
        fieldKeys.add(ORG);
        fieldKeys.add(NUMBER);
        fieldKeys.add(NAME);
        fieldKeys.add(ACCOUNT);
        fieldKeys.add(CURRENCY);
        fieldKeys.add(VERIFIORDER);
        fieldKeys.add(REVERORDERSAMEDIRE);
        fieldKeys.add(EQUALAMOUNTPRIORITY);
        fieldKeys.add(VERIFIDIFFBUSINO);
        fieldKeys.add(NOVERIFIBUSINOEMPTY);
        fieldKeys.add(EQUALCANVERFI);
        fieldKeys.add(EXCULDEUNPOSTVOUCHER);
        fieldKeys.add(ENABLE);
        fieldKeys.add(VOUCHERFILTERJSON);
    }

    /**
     * Fills orgAndSchemes, a map from "org-booktype" to schemes, in one of two modes, and then
     * runs one engine task per map entry. Example: org 100 with book types 1 and 2 gives the keys
     * "100-1" and "100-2", and those become two tasks.
     */
    protected void executeOperate(DynamicObject[] entitys) {
        OperateOption option = this.getOption();
        Map<String, List<ReciprocalScheme>> orgAndSchemes = new HashMap<>();

        // 是根据页面参数执行
        if (option != null && option.containsVariable("autoByPage")) {
            // In page mode the incoming entities are discarded and replaced by the schemes that
            // match the page variables.
            entitys = querySchemes(option);
            // No matching scheme means no task runs, and the operation result is left untouched.
            if (entitys == null || entitys.length <= 0) {
                logger.info("未能找到匹配的核销方案，即将退出..");
                return;
            }
            for (DynamicObject entity : entitys) {
                // authOrgId is null here because buildScheme takes the org from the "org" variable
                // in page mode. Every scheme therefore gets the same org and book type, so all of
                // them land under one key.
                ReciprocalScheme scheme = buildScheme(entity, Long.valueOf(option.getVariableValue("booktype")), option, null);
                String key = scheme.getOrg() + "-" + scheme.getBookType();
                List<ReciprocalScheme> schemes = orgAndSchemes.get(key);
                if (schemes == null) {
                    schemes = new ArrayList<>();
                    orgAndSchemes.put(key, schemes);
                }
                schemes.add(scheme);
            }
            // This list is changed in place below by removeAll. buildScheme deserializes its own
            // copy of the variable, so the copy used here does not affect it.
            List<Long> accountListFromPage = (List<Long>)SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater"));
            List<Long> schemeAccounts = new ArrayList<>(8);
            for (List<ReciprocalScheme> schemes : orgAndSchemes.values()) {
                for (ReciprocalScheme scheme : schemes) {
                    schemeAccounts.addAll(scheme.getAccountList());
                }
            }
            // If the matched schemes list no accounts, which is the case when querySchemes fell
            // back to account-free schemes, no default scheme is added.
            if (!schemeAccounts.isEmpty()) {
                // This leaves only the page accounts that no matched scheme covers. Example: page
                // [A, B, C] with scheme accounts [A] leaves [B, C] for the default scheme.
                accountListFromPage.removeAll(schemeAccounts);
                if (!accountListFromPage.isEmpty()) {
                    // When no default scheme exists, the uncovered accounts are not written off by
                    // any task.
                    DynamicObject defaultScheme = getDefaultScheme(option);
                    if(defaultScheme != null){
                        ReciprocalScheme scheme = buildDefaultScheme(
                                defaultScheme, Long.valueOf(option.getVariableValue("booktype")), option, accountListFromPage);
                        String key = scheme.getOrg() + "-" + scheme.getBookType();
                        // The key equals the one used for the matched schemes, so the default
                        // scheme joins the same group and the same task.
                        List<ReciprocalScheme> schemes = orgAndSchemes.computeIfAbsent(key, v -> new ArrayList<>(8));
                        schemes.add(scheme);
                    }
                }
            }
        }
        // 执行选择的方案
        else {
            // 方案ID
            Long intellexecschemaId = null;
            // Without the intelligent-execution scheme id the method returns before any query, and
            // no task runs.
            if (option != null && option.containsVariable("gl_intellexecschema")) {
                intellexecschemaId = Long.valueOf(option.getVariableValue("gl_intellexecschema"));
            }
            if ( intellexecschemaId == null) {
                return;
            }
            QFilter intellexecschemaFilter = new QFilter("id", "=", intellexecschemaId);
            QFilter schemaOrgFilter = new QFilter("orgentryentity.orgid", "is not null", null);

            // 方案、组织关系
            DataSet orgDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_intellexecschema", "orgentryentity.orgid orgid", new QFilter[]{intellexecschemaFilter, schemaOrgFilter}, null);
            Set<Long> orgSet = new HashSet<>(8);
            for (Row row : orgDt) {
                orgSet.add(row.getLong("orgid"));
            }
            //如果智能执行方案未绑定组织，则取核算组织
            if(orgSet.isEmpty()){
                QFilter[]  filters = new QFilter[]{
                        new QFilter(ENABLE, "=", "1"),
                        new QFilter("isbizunit", "=", true),
                };
                DataSet accountbookDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org.id orgid, bookstype.id type", filters, null);
                for (Row row : accountbookDt) {
                    orgSet.add(row.getLong("orgid"));
                }
            }

            // Ids of the schemes this operation was invoked with. They are intersected with each
            // org's visible schemes below.
            List<Long> schemeIds = new ArrayList<>(8); // entitys对应的id

            for (DynamicObject entity : entitys) {
                schemeIds.add(entity.getLong("id"));
            }
            //根据orgIds查询orgId对应的在智能执行方案绑定的核销方案，如果没有找到，则跳过
            Map<Long, List<Long>> orgAndSchemeMap = new HashMap<>(8);
            // For each org, the enabled schemes visible to it through the base-data filter are
            // loaded and then reduced to the selected ids. Example: org 10 sees [1, 2, 3] and the
            // selection is [2, 5], so the result is [2]. Orgs with an empty result are left out of
            // the map.
            for (Long orgId : orgSet) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
                QFilter enableFilter = new QFilter(ENABLE, "=", "1");
                Map<Object, DynamicObject> schemeDynamicObjects = BusinessDataServiceHelper.loadFromCache("gl_reciprocal_scheme", "useorg", new QFilter[]{orgFilter, enableFilter});
                if (!schemeDynamicObjects.isEmpty()) {
                    List<Long> schemeList = new ArrayList<>(8);
                    for (Map.Entry<Object, DynamicObject> entry : schemeDynamicObjects.entrySet()) {
                        DynamicObject schemeObj = entry.getValue();
                        schemeList.add(schemeObj.getLong("id"));
                    }
                    //该组织查询到的核销方案和智能执行方案绑定的核销方案交集
                    schemeList.retainAll(schemeIds);
                    if (!schemeList.isEmpty()) {
                        orgAndSchemeMap.put(orgId, schemeList);
                    }
                }
            }
            // No org can use any selected scheme, so nothing runs.
            if (orgAndSchemeMap.isEmpty()) {
                return;
            }
            //查询组织下，不同核算类型组合
            List<Long> authorityOrgList = new ArrayList<>(orgAndSchemeMap.keySet());
            // Maps each org to the book type ids of its enabled account books. An org with no such
            // book is absent from the map.
            Map<Long, List<Long>> bookIdAndTypeMap = queryExistsBookTypeByOrgIds(authorityOrgList);

            for (DynamicObject entity : entitys) {
                // A selected scheme whose enable value is "0" is skipped for every org.
                String enable = entity.getString("enable");
                if("0".equals(enable))
                    continue;
                long schemeId = entity.getLong("id");
                for (Long orgId : authorityOrgList) {
                    List<Long> schemeIdList = orgAndSchemeMap.get(orgId);
                    // Skips orgs for which this scheme was not part of the intersection.
                    if(!schemeIdList.contains(schemeId))
                        continue;
                    List<Long> bookTypes = bookIdAndTypeMap.get(orgId);
                    // Records a fatal error naming the scheme's number and name for this org, then
                    // moves on to the next org. Processing of the rest is not stopped.
                    if (bookTypes == null || bookTypes.size() == 0) {
                        addErrorInfo(String.format(ResManager.loadKDString("方案【%1$s】%2$s无可用的账簿类型。", "ReciprocalWriteOffOpService_0", "fi-gl-opplugin", new Object[0]), entity.get(NUMBER), entity.get(NAME)));
                        continue;
                    }
                    // One ReciprocalScheme is built per book type. Schemes from different entities
                    // that share an org and a book type end up in the same group.
                    for(Long bookType : bookTypes){
                        ReciprocalScheme scheme = buildScheme(entity, bookType, option, orgId);
                        String key = orgId + "-" + bookType;
                        List<ReciprocalScheme> schemes = orgAndSchemes.get(key);
                        if (schemes == null) {
                            schemes = new ArrayList<>();
                            orgAndSchemes.put(key, schemes);
                        }
                        schemes.add(scheme);
                    }
                }
            }

        }
        // Tasks are submitted for all groups before any result is awaited, so the groups run
        // concurrently. Each task gets its own request context created for the thread pool.
        List<Future<Boolean>> resultList = new ArrayList<>(orgAndSchemes.size());
        for (List<ReciprocalScheme> schemes : orgAndSchemes.values()) {
            Future<Boolean> future = GLThreadService.submitAndGetResult("ReciprocalEngine", new ReciprocalEngine(schemes, RequestContextCreator.createForThreadPool()));
            resultList.add(future);
        }
        // Results are awaited in submission order. A false result only clears the success flag,
        // and the loop carries on. An exception stops the loop and is rethrown wrapped, so later
        // results are not awaited.
        for (Future<Boolean> taskResult : resultList) {
            try {
                if (!taskResult.get()) {
                    this.getOperationResult().setSuccess(false);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Groups the enabled account books of the given orgs into a map from org id to book type ids.
     * One type id is appended per returned row.
     */
    private Map<Long, List<Long>> queryExistsBookTypeByOrgIds(List<Long> orgList){
        // 过滤条件
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "in", orgList),
                new QFilter(ENABLE, "=", "1"),
        };

        Map<Long, List<Long>> bookIdAndTypeMap = new HashMap<>();
        // The try-with-resources block closes the DataSet once it has been iterated.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org.id id,bookstype.id type", filters, null);){
            while (dSet.hasNext()) {
                Row row = dSet.next();
                Long orgId = row.getLong("id");
                Long typeId = row.getLong("type");
                List<Long> lst = bookIdAndTypeMap.get(orgId);
                if(lst == null){
                    lst = new ArrayList<>();
                    bookIdAndTypeMap.put(orgId,lst);
                }
                lst.add(typeId);
            }
        }
        return bookIdAndTypeMap;
    }

    /**
     * Copies the scheme record and the option variables into a ReciprocalScheme. authOrgId is used
     * only outside page mode, where the caller passes the org being processed.
     */
    private ReciprocalScheme buildScheme(DynamicObject entity, Long bookType, OperateOption option, Long authOrgId) {
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setNumber(entity.getString(NUMBER));
        // Write-off type 1 marks a page-driven run, with the org, period range and manual flag
        // taken from the option. Type 0 marks the intelligent-execution run, which uses authOrgId.
        if (option != null && option.containsVariable("autoByPage")) {
            scheme.setOrg(Long.valueOf(option.getVariableValue("org")));
            scheme.setWriteOffType(1);
            // The page account list is deserialized afresh for every scheme, so each scheme holds
            // its own list.
            scheme.setAccountListFromPage((List<Long>)SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater")));
            if (option.containsVariable("startperiod")) {
                scheme.setStartPeriod(Long.valueOf(option.getVariableValue("startperiod")));
            }
            if (option.containsVariable("endperiod")) {
                scheme.setEndPeriod(Long.valueOf(option.getVariableValue("endperiod")));
            }
            if (option.containsVariable("manualWriteoff")) {
                scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
            }
        } else {
            scheme.setOrg(authOrgId);
            scheme.setWriteOffType(0);
        }
        scheme.setBookType(bookType);
        // Stores the master id of each scheme account and ignores rows with no account. An empty
        // collection gives an empty list, which is what an account-free scheme has.
        DynamicObjectCollection accts = entity.getDynamicObjectCollection(ACCOUNT);
        List<Long> actIds = new ArrayList<>();
        for (DynamicObject acct : accts) {
            DynamicObject basedataid = acct.getDynamicObject("fbasedataid");
            if (basedataid != null) {
                actIds.add(basedataid.getLong("masterid"));
            }
        }
        scheme.setAccountList(actIds);
        // Reads the scheme's currencies by their stored id column, without loading the currency
        // objects.
        DynamicObjectCollection currencys = entity.getDynamicObjectCollection(CURRENCY);
        List<Long> currencyList = new ArrayList<>();

        for (DynamicObject currency : currencys) {
            currencyList.add(currency.getLong("fbasedataid_id"));
        }

        // Page currencies are appended after the scheme's own currencies.
        if (option != null && option.containsVariable("currency")) {
            List<Long> currencyListFromPage = (List<Long>)SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
            currencyList.addAll(currencyListFromPage);
        }

        // The assistant-group ids, voucher filter and source entry ids stay null unless the option
        // supplies them.
        Set<Long> assgrpIds = null;
        if (option != null && option.containsVariable("assgrp")) {
            String assgrp = option.getVariableValue("assgrp");
            assgrpIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrp);
        }
        QFilter vchQFilter = null; // 凭证过滤条件
        if (option != null && option.containsVariable("vchQFilter")) {
            String vchQFilterStr = option.getVariableValue("vchQFilter");
            vchQFilter = (QFilter) SerializationUtils.deSerializeFromBase64(vchQFilterStr);
        }
        // 来源分录
        Set<Long> reciIds = null;
        if (option != null && option.containsVariable("reciIds")) {
            String reciIdsStr = option.getVariableValue("reciIds");
            reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
        }
        scheme.setCurrencyList(currencyList);
        scheme.setVerifiOrder(entity.getString(VERIFIORDER));
        scheme.setReverOrderSameDire(entity.getBoolean(REVERORDERSAMEDIRE));
        scheme.setVerifiDiffBusiNo(entity.getBoolean(VERIFIDIFFBUSINO));
        scheme.setNoVerifiBusiNoEmpty(entity.getBoolean(NOVERIFIBUSINOEMPTY));
        scheme.setEquaCanVerfi(entity.getBoolean(EQUALCANVERFI));
        scheme.setExculdeUnPostVoucher(entity.getBoolean(EXCULDEUNPOSTVOUCHER));
        scheme.setVoucherFilterJson((entity.getString(VOUCHERFILTERJSON)));
        scheme.setAssgrpIdList(assgrpIds);
        scheme.setVchQFilterFromPage(vchQFilter);
        scheme.setReciprocalIdList(reciIds);
        scheme.setEqualamountpriority(entity.getBoolean(EQUALAMOUNTPRIORITY));
        // 其他信息，依次是时间服务和当前用户
        if (option != null && option.containsVariable("ITimeService") && option.containsVariable("IUserService")) {
            scheme.setTimeService(option.getVariableValue("ITimeService"));
            scheme.setUserService(option.getVariableValue("IUserService"));
        }
        return scheme;
    }


    /**
     * Adds a fatal-level error with row index 0, using the same text as message and title. It does
     * not stop the operation.
     */
    private void addErrorInfo(String str) {
        OperateErrorInfo temp = new OperateErrorInfo(str, ErrorLevel.FatalError, 0);
        temp.setMessage(str);
        temp.setTitle(str);
        OperationResult res = this.getOperationResult();
        res.addErrorInfo(temp);
    }

    /**
     * Loads the enabled schemes visible to the page org, on the book's account table, that include
     * any of the page account masters and match the currency filter. If none match, it falls back
     * to account-free schemes on that org and table, without the currency filter. The result may
     * be an empty array.
     */
    private DynamicObject[] querySchemes(OperateOption option) {
        // 准备查询条件
        Long orgid = Long.valueOf(option.getVariableValue("org"));
        Long booktype = Long.valueOf(option.getVariableValue("booktype"));
        // The account book of this org and book type supplies the account table id used to
        // restrict the schemes.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgid, booktype);
        String accountMaster = option.getVariableValue("accountmater");
        List<Long> accountMasterIds = (List<Long>)SerializationUtils.deSerializeFromBase64(accountMaster);

        // 查询条件
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
        QFilter accounttableFilter = new QFilter("accounttable", "=", bookInfo.getAccountTableId());
        // Matches on the account master id, so any version of an account in the list selects the
        // scheme.
        QFilter accountFilter = new QFilter(ACCOUNT + ".fbasedataid.masterid", "in", accountMasterIds);
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        // Stays null when the currency variable is missing or its list is empty.
        QFilter currentyFilter =null;
        if(option.containsVariable("currency")){
            String currency = option.getVariableValue("currency");
            List<Long> currencyIds = (List<Long>)SerializationUtils.deSerializeFromBase64(currency);
            if(currencyIds != null && !currencyIds.isEmpty()){
                currentyFilter = new QFilter(CURRENCY + ".fbasedataid", "in", currencyIds);
                // Accepts schemes that list one of the page currencies and also schemes that list
                // no currency.
                currentyFilter = currentyFilter.or(new QFilter("currency" + ".fbasedataid", "is null", null));
            }
        }

        // 先匹配承载科目和核算主体，未能找到方案再匹配核算主体
        // 构造过滤条件
        QFilter[] filters = {orgFilter, accountFilter, enableFilter, currentyFilter, accounttableFilter};
        DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters);
        // The fallback drops the account and currency conditions and asks for schemes with no
        // account.
        if (schemeDynamicObjects == null || schemeDynamicObjects.length == 0) {
            accountFilter = new QFilter(ACCOUNT + ".fbasedataid", "is null", null);
            filters = new QFilter[] {orgFilter, accountFilter, enableFilter, accounttableFilter};
            schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters);
        }

        return schemeDynamicObjects;
    }


    /**
     * Builds the page-mode scheme for the default record. Both the account list and the page
     * account list are set to the uncovered accounts that executeOperate computed.
     */
    private ReciprocalScheme buildDefaultScheme(DynamicObject entity, Long bookType, OperateOption option, List<Long> accountListFromPage) {
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setNumber(entity.getString(NUMBER));
        scheme.setOrg(Long.valueOf(option.getVariableValue("org")));
        scheme.setWriteOffType(1);
        // The same list object is also stored as the account list below, so the two fields share
        // it.
        scheme.setAccountListFromPage(accountListFromPage);
        if (option != null && option.containsVariable("startperiod")) {
            scheme.setStartPeriod(Long.valueOf(option.getVariableValue("startperiod")));
        }
        if (option != null && option.containsVariable("endperiod")) {
            scheme.setEndPeriod(Long.valueOf(option.getVariableValue("endperiod")));
        }
        if (option != null && option.containsVariable("manualWriteoff")) {
            scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
        }
        scheme.setBookType(bookType);
        scheme.setAccountList(accountListFromPage);
        // Currency, option filters and flags are read exactly as in buildScheme.
        DynamicObjectCollection currencys = entity.getDynamicObjectCollection(CURRENCY);
        List<Long> currencyList = new ArrayList<>();

        for (DynamicObject currency : currencys) {
            currencyList.add(currency.getLong("fbasedataid_id"));
        }

        if (option != null && option.containsVariable("currency")) {
            List<Long> currencyListFromPage = (List<Long>)SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
            currencyList.addAll(currencyListFromPage);
        }

        Set<Long> assgrpIds = null;
        if (option != null && option.containsVariable("assgrp")) {
            String assgrp = option.getVariableValue("assgrp");
            assgrpIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assgrp);
        }
        QFilter vchQFilter = null; // 凭证过滤条件
        if (option != null && option.containsVariable("vchQFilter")) {
            String vchQFilterStr = option.getVariableValue("vchQFilter");
            vchQFilter = (QFilter) SerializationUtils.deSerializeFromBase64(vchQFilterStr);
        }
        // 来源分录
        Set<Long> reciIds = null;
        if (option != null && option.containsVariable("reciIds")) {
            String reciIdsStr = option.getVariableValue("reciIds");
            reciIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(reciIdsStr);
        }
        scheme.setCurrencyList(currencyList);
        scheme.setVerifiOrder(entity.getString(VERIFIORDER));
        scheme.setReverOrderSameDire(entity.getBoolean(REVERORDERSAMEDIRE));
        scheme.setVerifiDiffBusiNo(entity.getBoolean(VERIFIDIFFBUSINO));
        scheme.setNoVerifiBusiNoEmpty(entity.getBoolean(NOVERIFIBUSINOEMPTY));
        scheme.setEquaCanVerfi(entity.getBoolean(EQUALCANVERFI));
        scheme.setExculdeUnPostVoucher(entity.getBoolean(EXCULDEUNPOSTVOUCHER));
        scheme.setVoucherFilterJson((entity.getString(VOUCHERFILTERJSON)));
        scheme.setAssgrpIdList(assgrpIds);
        scheme.setVchQFilterFromPage(vchQFilter);
        scheme.setReciprocalIdList(reciIds);
        scheme.setEqualamountpriority(entity.getBoolean(EQUALAMOUNTPRIORITY));
        // 其他信息，依次是时间服务和当前用户
        if (option != null && option.containsVariable("ITimeService") && option.containsVariable("IUserService")) {
            scheme.setTimeService(option.getVariableValue("ITimeService"));
            scheme.setUserService(option.getVariableValue("IUserService"));
        }
        return scheme;
    }


    /**
     * 获取默认核销方案（未指定科目的方案）
     */
    private DynamicObject getDefaultScheme(OperateOption option) {
        // 准备查询条件
        Long orgid = Long.valueOf(option.getVariableValue("org"));
        // Uses the same org and book type variables as querySchemes, so the default scheme comes
        // from the same account table.
        Long booktype = Long.valueOf(option.getVariableValue("booktype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgid, booktype);
        // 查询条件
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgid);
        QFilter accounttableFilter = new QFilter("accounttable", "=", bookInfo.getAccountTableId());
        QFilter enableFilter = new QFilter(ENABLE, "=", "1");
        QFilter currentyFilter =null;
        if(option.containsVariable("currency")){
            String currency = option.getVariableValue("currency");
            List<Long> currencyIds = (List<Long>)SerializationUtils.deSerializeFromBase64(currency);
            if(currencyIds != null && !currencyIds.isEmpty()){
                currentyFilter = new QFilter(CURRENCY + ".fbasedataid", "in", currencyIds);
                currentyFilter = currentyFilter.or(new QFilter("currency" + ".fbasedataid", "is null", null));
            }
        }
        //如果没有传币别，则取本位币
        if(currentyFilter == null){
            // Uses the book's base currency in place of the page currencies, again also accepting
            // schemes that list no currency.
            currentyFilter = new QFilter(CURRENCY + ".fbasedataid", "in", bookInfo.getBaseCurrencyId());
            currentyFilter = currentyFilter.or(new QFilter("currency" + ".fbasedataid", "is null", null));
        }

        // 构造过滤条件
        QFilter accountFilter = new QFilter(ACCOUNT + ".fbasedataid", "is null", null);
        QFilter[] filters = {orgFilter, enableFilter, accountFilter, currentyFilter, accounttableFilter};
        // Orders the results by currency id ascending, so the first record is the one chosen below
        // when several schemes match.
        DynamicObject[] schemeDynamicObjects = BusinessDataServiceHelper.load("gl_reciprocal_scheme", select_fileds, filters, CURRENCY + ".fbasedataid asc");
        DynamicObject schemeDynamicObject = null;
        if(schemeDynamicObjects != null && schemeDynamicObjects.length != 0){
            // Returns null when no account-free scheme matches. In that case executeOperate adds
            // no default group.
            schemeDynamicObject = schemeDynamicObjects[0];
        }
        return schemeDynamicObject;

    }

}
