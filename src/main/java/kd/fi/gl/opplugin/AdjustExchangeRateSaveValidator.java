/*
 * Rejects saving adjust-exchange-rate schemes that are incomplete or whose account, dimension and
 * currency combination collides with another scheme of the same org and book type. validate first
 * builds two caches for each entity: a table of value sets keyed by account and dimension type,
 * and a set of currency ids. The pairwise check within the batch and the check against saved
 * schemes both read those caches, so buildAndCacheAllEntities must run before either. Collisions
 * become messages naming both bill numbers, and the completeness and assigned-date checks add
 * their own errors per entity.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.finalprocess.constant.AdjustExchangeRateConstant;
import kd.fi.gl.finalprocess.info.scheme.AdjustExchangeRateScheme;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntry;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.QFBuilder;

/**
 * 按科目调汇 保存校验器
 *
 */
public class AdjustExchangeRateSaveValidator extends AbstractValidator {

    /**
     * 调汇科目及维度结果缓存：Map<ExtendedDataEntity, Table<accountId, assisttype, Set<assisrtval>>>
     */
    private Map<ExtendedDataEntity, Table<Long, Long, Set<String>>> buildResultCache;

    /**
     * 调汇方案币别结果缓存：map key:实体，value 币别id
     */
    private Map<ExtendedDataEntity, Set<Long>> currencyCacheOnEntity;

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey("gl_adjustexchangerate");
    }

    /**
     * 添加对话框错误信息
     * @param dataEntity 数据实体
     * @param title 标题
     * @param content 内容
     * @param errorLevel 错误级别
     */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        // The first argument is always an empty string and the error code is always Error001; the
        // entity, title, content and level come from the caller.
        final ValidationErrorInfo operateInfo = new ValidationErrorInfo("", dataEntity, "Error001", title, content, errorLevel);
        getValidateResult().addErrorInfo(operateInfo);
    }

    /**
     * 是否为空
     * @param str 字符串
     * @return 为null或去空格后为空串时返回true
     */
    public boolean isEmpty(final Object str) {
        // A non-null argument is cast to String, so passing any other type throws
        // ClassCastException; text made only of whitespace counts as empty.
        return null == str || "".equals(((String)str).trim());
    }

    /**
     * 判断数字是否为0
     * @param lg 数字
     * @return 为0时返回true
     */
    public boolean isZero(final long lg) {
        return lg == 0;
    }

    /**
     * 校验
     */
    @Override
    public void validate() {
        // 构建并缓存所有方案数据
        buildAndCacheAllEntities();
        // 调汇方案之间相互校验调汇科目、维度和币别组合是否重复
        checkRepetitiveBetweenEntities();
        // The per-entity checks do not stop each other, so one entity can collect a completeness
        // error, repeat messages and date errors in the same pass.
        for (ExtendedDataEntity entity : dataEntities) {
            // 方案完整性校验
            checkSchemeCompleteness(entity);

            // 查询已保存的同 组织 + 账簿类型的调汇科目 是否 有组合交叉/包含关系
            checkAdjustExchangeRateIsRepeat(entity);

            // 指定日期校验
            validateAssignedDate(entity);
        }
    }

    /**
     * 相互校验调汇方案
     */
    private void checkRepetitiveBetweenEntities() {
        // Each unordered pair is compared once (for three entities: 0-1, 0-2, 1-2). The message
        // goes on the later entity and names the earlier one's bill number first. The conditions
        // short-circuit in order: currency overlap, then org and book type, then the account table
        // comparison.
        for (int i = 0; i < dataEntities.length; i++) {
            for (int j = i + 1; j < dataEntities.length; j++) {
                if (checkRepetitiveOnCurrency(dataEntities[i], dataEntities[j])
                    && isSameOrgAndBookType(dataEntities[i], dataEntities[j])
                    && checkRepetitiveOnAcctAndAssistValue(buildResultCache.get(dataEntities[i]), buildResultCache.get(dataEntities[j]))) {
                    // 调汇科目重复
                    addRepetitiveMsg(dataEntities[j],  dataEntities[i].getBillNo(), dataEntities[j].getBillNo());
                }
            }
        }
    }

    /**
     * Builds a new AdjustExchangeRateScheme for both sides on every call and requires both the org
     * id and the book type id to be equal.
     */
    private boolean isSameOrgAndBookType(ExtendedDataEntity entityCur, ExtendedDataEntity entityToCheck) {
        AdjustExchangeRateScheme curScheme = new AdjustExchangeRateScheme(entityCur.getDataEntity());
        AdjustExchangeRateScheme schemeToCheck = new AdjustExchangeRateScheme(entityToCheck.getDataEntity());
        long curOrgId = curScheme.getOrgId();
        long orgIdToCheck = schemeToCheck.getOrgId();
        long curBookTypeId = curScheme.getAccountBookInfo().getBookTypeId();
        long bookTypeIdToCheck = schemeToCheck.getAccountBookInfo().getBookTypeId();
        return curOrgId == orgIdToCheck && curBookTypeId == bookTypeIdToCheck;
    }

    /**
     * 校验调汇方案的币别是否重复
     * @param entityCur 当前调汇方案
     * @param entityToCheck 需要校验的调汇方案
     * @return    true 表示 币别有交集
     */
    private boolean checkRepetitiveOnCurrency(ExtendedDataEntity entityCur, ExtendedDataEntity entityToCheck) {
        Set<Long> curCurrencySet = currencyCacheOnEntity.get(entityCur);
        Set<Long> currencySetToCheck = currencyCacheOnEntity.get(entityToCheck);
        // A scheme not restricted to given currencies overlaps every other scheme; otherwise an
        // empty currency set on either side never matches.
        if (!"2".equals(entityCur.getValue("setcuruencygroup")) || !"2".equals(entityToCheck.getValue("setcuruencygroup"))) {
            return true;
        }
        // Example: {1, 2} against {2, 3} matches on 2, while {1} against an empty set does not.
        return curCurrencySet.stream().anyMatch(currencySetToCheck::contains);
    }

    /**
     * 构建调汇科目及其子分录 并缓存结果
     */
    private void buildAndCacheAllEntities () {
        // Both caches are recreated on every validate call, so results from an earlier batch are
        // never read.
        buildResultCache = new HashMap<>(dataEntities.length);
        currencyCacheOnEntity = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject schemeDyo = entity.getDataEntity();
            // Builds the table straight from the DynamicObject, because the overload that takes an
            // ExtendedDataEntity looks in this same cache, which is still being filled.
            buildResultCache.put(entity, buildAccountAssgrpKeyMap(schemeDyo));
            // Currency ids come from locentry whatever setcuruencygroup holds; they are compared
            // only when both schemes are restricted to given currencies.
            Set<Long> currencySet = entity.getDataEntity().getDynamicObjectCollection("locentry").stream()
                .map(currencyRow -> currencyRow.getLong("loccurrency_id")).collect(Collectors.toSet());
            currencyCacheOnEntity.put(entity, currencySet);
        }
    }

    /**
     * 指定币别时，本位币分录必须存在且币别不能为空；指定科目时，调汇科目至少有一条分录
     * @param entity 调汇实体
     */
    private void checkSchemeCompleteness(ExtendedDataEntity entity) {
        // 指定币别：至少有一个本位币
        String setcuruencygroup = (String)entity.getValue("setcuruencygroup");
        // Each entity gets at most one completeness error, because the returns below also skip the
        // account check that follows.
        if ("2".equals(setcuruencygroup)) {
            DynamicObjectCollection locentry = (DynamicObjectCollection)entity.getValue("locentry");
            if (locentry.size() == 0) {
                this.addErrorMessage(entity, ResManager.loadKDString("没有调汇币别，方案保存失败", "AdjustExchangeRateSaveValidator_0",
                    "fi-gl-opplugin", new Object[0]));
                return;
            }
            int locsize = locentry.size();
            for (int i = 0; i < locsize; ++i) {
                // The scan stops at the first row whose loccurrency is empty.
                if (StringUtils.isEmpty(((DynamicObject)locentry.get(i)).get("loccurrency"))) {
                    this.addErrorMessage(entity, ResManager.loadKDString("本位币存在币别为空的记录，方案保存失败",
                        "AdjustExchangeRateSaveValidator_1", "fi-gl-opplugin", new Object[0]));
                    return;
                }
            }
        }

        // 调汇科目：调汇科目不能为空
        String setaccountgroup = (String)entity.getValue("setaccountgroup");
        if ("2".equals(setaccountgroup)) {
            DynamicObjectCollection aeAccCol = (DynamicObjectCollection)entity.getValue("accountentry");
            if (aeAccCol == null || aeAccCol.size() == 0) {
                this.addErrorMessage(entity, ResManager.loadKDString("请选择指定的科目",
                    "AdjustExchangeRateSaveValidator_2", "fi-gl-opplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 调汇方式为 指定日期时，校验 指定期间和指定日期是否为空
     * @param entity 调汇实体
     */
    private void validateAssignedDate(ExtendedDataEntity entity) {
        String adjustStyle = (String)entity.getValue("adjuststyle");
        String monthAt = (String)entity.getValue("ratemonthbtngrp");
        String dayAt = (String)entity.getValue("date");
        // The period and the date are checked separately, so style 3 with neither set gives two
        // errors. Any other style skips both checks.
        if (adjustStyle.equals("3")) {
            if (monthAt == null ||  StringUtils.isEmpty(monthAt)) {
                this.addErrorMessage(entity, ResManager.loadKDString("调汇方式选项未选择指定期间。",
                    "AdjustExchangeRateSaveValidator_3", "fi-gl-opplugin", new Object[0]));
            }
            if (dayAt == null ||  StringUtils.isEmpty(dayAt)) {
                this.addErrorMessage(entity, ResManager.loadKDString("调汇方式选项未选择指定日期。",
                    "AdjustExchangeRateSaveValidator_4", "fi-gl-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 查询已保存的同 组织 + 账簿类型的调汇科目 是否 有组合交叉/包含关系
     * @param entity 调汇实体
     */
    private void checkAdjustExchangeRateIsRepeat(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        AdjustExchangeRateScheme scheme = new AdjustExchangeRateScheme(dataEntity);
        long orgId = scheme.getOrgId();
        long bookTypeId = scheme.getAccountBookInfo().getBookTypeId();
        QFBuilder filters = new QFBuilder();
        // A scheme loaded from the database would otherwise match its own saved row, so its id is
        // excluded; a new scheme has no saved row to exclude.
        if (entity.getDataEntity().getDataEntityState().getFromDatabase()) {
            filters.add(AdjustExchangeRateConstant.Entity_ID.getFilter("!=", entity.getBillPkId()));
        }
        filters.add(AdjustExchangeRateConstant.Entity_Org.getFilter("gl_adjustexchangerate", "=", orgId))
            .and(AdjustExchangeRateConstant.Entity_AccountBookType.getFilter("gl_adjustexchangerate", "=", bookTypeId));

        String setcuruencygroup = dataEntity.getString(AdjustExchangeRateConstant.Entity_AdjustCurrencyType.key);
        if ("2".equals(setcuruencygroup)) {
            Set<Long> currencySet = new DynamicEntry(dataEntity, AdjustExchangeRateConstant.Entity_AdjustCurrency).getEntryPropSet(AdjustExchangeRateConstant.Entity_AdjustCurrency).stream()
                .mapToLong(currencyDyo -> (Long)((DynamicObject)currencyDyo).getPkValue())
                .collect(HashSet::new, Set::add, (set1, set2) -> set2.addAll(set1));
            // Matches checkRepetitiveOnCurrency for saved schemes: a scheme not restricted to
            // currencies always qualifies, and a restricted one qualifies only if it shares a
            // currency with this scheme. When this scheme is not restricted, no currency filter is
            // added, so every saved scheme of the same org and book type qualifies.
            filters.add(AdjustExchangeRateConstant.Entity_AdjustCurrencyType.getFilter("!=", "2").or(AdjustExchangeRateConstant.Entity_AdjustCurrencyType.getFilter("=", "2").and(
                AdjustExchangeRateConstant.Entity_AdjustCurrency.getFilter("in", currencySet))));
        }

        String setaccountgroup = dataEntity.getString(AdjustExchangeRateConstant.Entity_AdjustAccountType.key);
        Set<String> repetitiveSchemeNumSet = new HashSet<>(8);
        // With specified accounts, each qualifying saved scheme is compared table by table and
        // gets its own message. Without them, every saved scheme that passed the filters counts as
        // a repeat.
        if ("2".equals(setaccountgroup)) {
            // 当前方案分录adjustaccountentry子体数据构成的结果
            Table<Long, Long, Set<String>> curAccountAssgrpKeyMap = buildAccountAssgrpKeyMap(entity);
            // Loads only the bill number, account entry and dimension fields that
            // buildAccountAssgrpKeyMap reads.
            Collection<DynamicObject> repetitiveSchemesOnCurrency = BusinessDataServiceHelper.loadFromCache("gl_adjustexchangerate", PropertyKey.getSelectPropertyFields(AdjustExchangeRateConstant.Entity_BillNo, AdjustExchangeRateConstant.Entry_AdjustAccount, AdjustExchangeRateConstant.Entity_BaseDataAssgrpValue,
                AdjustExchangeRateConstant.Entity_AssgrpType, AdjustExchangeRateConstant.Entity_HomeMadeValue), filters.toArray()).values();
            for (DynamicObject dyo : repetitiveSchemesOnCurrency) {
                String schemeNum = dyo.getString("billno");
                // 查询方案adjustaccountentry子体数据构成的结果
                Table<Long, Long, Set<String>> repetitiveMap = buildAccountAssgrpKeyMap(dyo);
                if (checkRepetitiveOnAcctAndAssistValue(curAccountAssgrpKeyMap, repetitiveMap)) {
                    // The saved scheme's number fills the first placeholder and the current
                    // scheme's number fills the second.
                    addRepetitiveMsg(entity, schemeNum, entity.getBillNo());
                }
            }
        } else {
            final DynamicObjectCollection repetitiveSchemeDyo = QueryServiceHelper.query("gl_adjustexchangerate", PropertyKey.getSelectPropertyFields(AdjustExchangeRateConstant.Entity_BillNo), filters.toArray());
            repetitiveSchemeDyo.forEach(schemeDyo -> repetitiveSchemeNumSet.add(schemeDyo.getString("billno")));
        }
        // The set is filled only in the branch without specified accounts. Example: saved schemes
        // A and B give "A, B" in one message, and because the set is a HashSet the order is not
        // fixed.
        if (!repetitiveSchemeNumSet.isEmpty()) {
            String numberJoinStr = String.join(", ", repetitiveSchemeNumSet);
            addRepetitiveMsg(entity, numberJoinStr, entity.getBillNo());
        }
    }

    private void addRepetitiveMsg (ExtendedDataEntity repetitiveEntity, String repetitiveBillNo, String curBillNo) {
        // The text names repetitiveBillNo first and curBillNo second, and it is attached to
        // repetitiveEntity: the scheme being saved, or the later scheme of a pair in the batch.
        addMessage(repetitiveEntity, String.format(ResManager.loadKDString("调汇方案 \"%1$s\" 的调汇科目、维度和币别组合与方案\"%2$s\"重复。",
            "AdjustExchangeRateSaveValidator_5", "fi-gl-opplugin", new Object[0]), repetitiveBillNo, curBillNo));
    }

    /**
     * 校验 map1 与 map2是否存在 '不相等' 与 包含的关系
     * map1为当前调汇方案分录构成的结果
     * map2为要校验的调汇方案 分录构成的结果
     * @param curBuildResult         当前调汇方案分录构成的结果
     * @param buildResultToCheck      要校验的调汇方案分录构成的结果
     * @return                          true 表示调汇科目及维度组合重复
     */
    private boolean checkRepetitiveOnAcctAndAssistValue(Table<Long, Long, Set<String>> curBuildResult,
                                                        Table<Long, Long, Set<String>> buildResultToCheck) {
        // 校验 调汇科目相同 且  辅助维度相同且valueset的交集元素相同 也要认为 辅助维度相同
        Map<Long, Boolean> account2isRepeat = new HashMap<>(16);
        // An account counts as repeated only if every one of its dimension types in the current
        // table overlaps, because once an account is marked FALSE it stays FALSE for its remaining
        // cells. An empty current table visits no cell and returns false, even when the other
        // table is also empty.
        for (Table.Cell<Long, Long, Set<String>> entry : curBuildResult.cellSet()) {
            Long accountId = entry.getRowKey();
            Long assType = entry.getColumnKey();
            Set<String> curValueSet = entry.getValue();
            // 要校验的结果为空，或该科目未指定维度(-1)时，直接视为重复
            if (buildResultToCheck.isEmpty() || buildResultToCheck.get(accountId, -1L) != null) {
                return true;
            } else if (!buildResultToCheck.containsRow(accountId)) {
                // 科目id不存在，跳过本次循环
                continue;
            }
            // A null othValueSet means the other scheme's account lacks this dimension type, which
            // clears the repeat. An empty value set on either side never clears it, so it is
            // treated as overlapping.
            Set<String> othValueSet = buildResultToCheck.get(accountId, assType);
            account2isRepeat.putIfAbsent(accountId, Boolean.TRUE);
            // When assType is -1, the current account has no dimensions, so it stays TRUE whatever
            // dimensions the other side has. Example: current 100 with type 7 {a, b} against other
            // 100 with type 7 {b} is a repeat; against type 7 {c}, or against only type 8, it is
            // not.
            if (account2isRepeat.get(accountId) && !assType.equals(-1L)) {
                if (othValueSet == null || (!othValueSet.isEmpty() && !curValueSet.isEmpty() && othValueSet.stream().noneMatch(curValueSet::contains))) {
                    account2isRepeat.put(accountId, Boolean.FALSE);
                }
            }
        }
        // One repeated account is enough to make the whole pair a repeat.
        return account2isRepeat.containsValue(Boolean.TRUE);
    }

    /**
     * 构建调汇科目及其子分录，优先取缓存结果
     * @param entity 调汇实体
     * @return          科目、维度类型与维度值构成的结果
     */
    private Table<Long, Long, Set<String>> buildAccountAssgrpKeyMap (ExtendedDataEntity entity) {
        Table<Long, Long, Set<String>> cacheRes = buildResultCache.get(entity);
        // Entities of the current batch find the table filled at the start of validate; any other
        // entity is built on demand and not stored.
        return cacheRes != null ? cacheRes : buildAccountAssgrpKeyMap(entity.getDataEntity());
    }

    /**
     * 构建调汇科目及其子分录
     * @param dataEntity 一行调汇实体数据
     * @return          科目、维度类型与维度值构成的结果
     */
    private Table<Long, Long, Set<String>> buildAccountAssgrpKeyMap (DynamicObject dataEntity) {
        Table<Long, Long, Set<String>> acctAssgrpTable = HashBasedTable.create();
        DynamicEntry entry = new DynamicEntry(dataEntity,  AdjustExchangeRateConstant.Entry_AdjustAccount, AdjustExchangeRateConstant.Entity_Entry_AdjustAssgrp);
        entry.getRowList().forEach(row -> {
            // Two entry rows with the same master id merge into one table row, and a repeated
            // dimension type replaces the earlier value set, since Table.put overwrites.
            Long accountIDPrefix = row.getInnerLong(AdjustExchangeRateConstant.Entry_AdjustAccount, AdjustExchangeRateConstant.Entity_MasterID);
            // 子分录为空的，行计为-1
            DynamicObjectCollection assgrpEntryCol = row.getDynamicObjectCollection(AdjustExchangeRateConstant.Entity_Entry_AdjustAssgrp);
            if (assgrpEntryCol.isEmpty()) {
                // The -1 column marks an account without dimensions, and
                // checkRepetitiveOnAcctAndAssistValue treats it as matching any dimension
                // combination on the other side.
                acctAssgrpTable.put(accountIDPrefix, -1L, Collections.emptySet());
            } else {
                assgrpEntryCol.forEach(assgrpRow -> {
                    String assgrpValueType = assgrpRow.getString("fieldname.valuetype");
                    Set<String> assgrpValueSet = new HashSet<>(4);
                    // 当所选辅助核算类型为文本类型时
                    if ("3".equals(assgrpValueType)) {
                        // Text values are split on ';' into separate entries, so "x;y" overlaps
                        // any scheme that lists x or y.
                        assgrpValueSet.addAll(Arrays.asList(assgrpRow.getString("txtval").split(";")));
                    } else {
                        // Base data ids are stored as strings so that they share the Set<String>
                        // type with text values.
                        assgrpRow.getDynamicObjectCollection("value").stream()
                            .map(baseDataAssgrpValue -> baseDataAssgrpValue.getLong("fbasedataid_id"))
                            .forEach(value -> assgrpValueSet.add(value.toString()));
                    }
                    // The column key is the dimension type id read from fieldname.id.
                    Long assgrpType = assgrpRow.getLong("fieldname.id");
                    acctAssgrpTable.put(accountIDPrefix, assgrpType, assgrpValueSet);
                });
            }
        });
        return acctAssgrpTable;
    }
}
