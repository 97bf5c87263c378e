/*
 * Validates imported opening cash-flow balance rows before save and gives the save operation the
 * data it needs to replace stored rows. validate runs three passes in a fixed order. The first
 * checks the org, book type, item, book and period, and sets the base currency on rows that pass.
 * initCache then builds the five-part key map from that currency and writes the filter sets and
 * key map into the shared InitCashflowSaveOp. Last, checkData rejects repeated keys and checks the
 * item's required dimensions against the item cache that initCache loads.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.InitCashFlowKey;
import kd.fi.gl.constant.InitCashFlow;

public class InitCashFlowSaveValidator extends AbstractValidator {

    /**
     * Keeps the operation that registered this validator so initCache and beforeEntity can write
     * its filter sets and key map.
     */
    public InitCashFlowSaveValidator(InitCashflowSaveOp superSaveOp) {
        this.superSaveOp = superSaveOp;
    }

    @Override
    public void validate() {
        // Must run before initCache, because the key built there includes currency, which this
        // pass replaces with the book's base currency.
        checkBookAndFillBaseCurrency();
        Map<InitCashFlowKey, Long> filteredEntity = initCache(dataEntities);
        // Needs cashFlowItemCache, which stays null until initCache has run.
        checkData(filteredEntity);
    }

    private void checkData(Map<InitCashFlowKey, Long> filteredEntity) {
        Collection<Long> cfIds = filteredEntity.values();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cashFlow = dataEntity.getDataEntity();
            long cfId = cashFlow.getLong("id");
            // initCache's merge keeps the last id for a repeated key, so with rows A then B
            // sharing org, book type, item master, dimension group and currency, only B's id is a
            // map value and A gets the error.
            if(!cfIds.contains(cfId)) {
                addMessage(dataEntity, ResManager.loadKDString("\u5bfc\u5165\u7684\u6570\u636e\u4e2d\u5b58\u5728\u76f8\u540c\u7684\u6570\u636e", "InitCashFlowSaveValidator_0", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                // A null item, such as one the load in initCache did not return, produces no
                // message.
                DynamicObject cfItem = cashFlowItemCache.get(cashFlow.get(InitCashFlow.id_("cfitem")));
                if(cfItem != null && cfItem.getBoolean("isleaf")) {
                    this.validate(dataEntity, cfItem);
                } else if(cfItem != null) {
                    addMessage(dataEntity, ResManager.loadKDString("\u53ea\u652f\u6301\u5bfc\u5165\u660e\u7ec6\u73b0\u91d1\u6d41\u91cf\u9879\u76ee", "InitCashFlowSaveValidator_8", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Reports only the first missing reference among org, book type and item per row, then
     * requires an existing business-unit book whose current period is not period 1 and whose
     * cashinit period id is still 0.
     */
    private void checkBookAndFillBaseCurrency() {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cashFlow = dataEntity.getDataEntity();
            if(cashFlow.get("org") == null) {
                addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u83b7\u5f97\u5bf9\u5e94\u6838\u7b97\u7ec4\u7ec7", "InitCashFlowSaveValidator_1", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if(cashFlow.get("booktype") == null) {
                addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u83b7\u5f97\u5bf9\u5e94\u8d26\u7c3f\u7c7b\u578b", "InitCashFlowSaveValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else if(cashFlow.get("cfitem") == null) {
                addMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u83b7\u5f97\u5bf9\u5e94\u73b0\u91d1\u6d41\u91cf\u9879\u76ee", "InitCashFlowSaveValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                long orgId = cashFlow.getLong(InitCashFlow.id_("org"));
                long bookTypeId = cashFlow.getLong(InitCashFlow.id_("booktype"));
                // 是否已经建立核算组织对应账簿
                AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if(book == null) {
                    addMessage(dataEntity, ResManager.loadKDString("\u672a\u5efa\u7acb\u8be5\u7ec4\u7ec7\u5bf9\u5e94\u8d26\u7c3f", "InitCashFlowSaveValidator_4", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                } else if(!book.isIsbizunit()) {
                    // 是否核算组织的业务单元
                    addMessage(dataEntity, ResManager.loadKDString("\u4e0d\u80fd\u5f15\u5165\u865a\u4f53\u8d26\u7c3f", "InitCashFlowSaveValidator_5", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    long curPeriodId = book.getCurPeriodId();
                    // 当前期间是否为第1期
                    if(isBeginPeriod(curPeriodId)) {
                        addMessage(dataEntity, ResManager.loadKDString("\u5f53\u524d\u671f\u95f4\u4e3a1\u671f\uff0c\u4e0d\u80fd\u5f15\u5165\u521d\u59cb\u5316\u4f59\u989d", "InitCashFlowSaveValidator_6", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    } else if (book.getCashinitPeriodId() != 0) {
                        // 是否已经结束初始化
                        addMessage(dataEntity, ResManager.loadKDString("\u5df2\u7ed3\u675f\u521d\u59cb\u5316\uff0c\u65e0\u6cd5\u65b0\u589e\u521d\u59cb\u4f59\u989d", "InitCashFlowSaveValidator_7", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        // Only rows passing every check get the base currency; the others keep the
                        // currency they already carried into the key.
                        cashFlow.set(InitCashFlow.id_("currency"), book.getBaseCurrencyId());
                    }
                }
            }
        }
    }

    /**
     * For each required dimension it finds the item's entry with that flexfield, and the row fails
     * if it has no dimension group or the group's value text does not contain the flexfield. The
     * break limits this to one message per required dimension, and the result is always false, so
     * findings are reported only through addMessage.
     */
    private boolean validate(ExtendedDataEntity dataEntity, DynamicObject cfItem) {
        DynamicObjectCollection assistentry = cfItem.getDynamicObjectCollection("assistentry");
        long maincfId = cfItem.getLong("id");
        List<Tuple2<String, Boolean>> assgrpLst = getMustInput_Maincf(maincfId, "cfitem_id");
        // 核算维度辅助项
        for (Tuple2<String, Boolean> assgrp : assgrpLst) {
            // isrequire == true
            if (assgrp.t2) {
                // 分别获取核算维度，必录项
                for (DynamicObject assgrpObj : assistentry) {
                    if (!Objects.equals(assgrp.t1, assgrpObj.getString("asstypeid.flexfield"))) {
                        continue;
                    }
                    DynamicObject assgrpValue = dataEntity.getDataEntity().getDynamicObject("assgrp");
                    // An empty string stands in for a missing group so contains is never called on
                    // null, and the null test below still reports it.
                    String value = Objects.nonNull(assgrpValue) ? assgrpValue.getString("value") : "";
                    if (Objects.isNull(assgrpValue) || !value.contains(assgrp.t1)) {
                        String name = ((DynamicObject) assgrpObj.get("asstypeid")).getString("name");
                        addMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("\u6838\u7b97\u7ef4\u5ea6\uff1a%s\u4e3a\u5fc5\u5f55\u9879", "InitCashFlowSaveValidator_9", "fi-gl-opplugin", new Object[0]),
                                        name), ErrorLevel.Error);
                        break;
                    }
                }
            }
        }
        return false;
    }

    // 返回现金流量项目的核算维度及是否必录
    private List<Tuple2<String, Boolean>> getMustInput_Maincf(long maincfId, String flexkey) {
        DynamicObject maincf = cashFlowItemCache.get(maincfId);
        DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        List<Tuple2<String, Boolean>> assList = new ArrayList<>();
        // Pairs keep entry order, so required dimensions are checked in the order the item lists
        // them.
        for (DynamicObject obj : assistenty) {
            String flexField = obj.getString("asstypeid.flexfield");
            assList.add(new Tuple2<>(flexField, obj.getBoolean("isrequire")));
        }
        return assList;
    }

    /**
     * Maps a period id to whether its period number is 1, and lives as long as the validator, so
     * each distinct period is queried once.
     */
    private final Map<Long, Boolean> beginPeriodMap = new HashMap<>();
    private boolean isBeginPeriod(long curPeriodId) {
        return beginPeriodMap.computeIfAbsent(curPeriodId, k -> {
            try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".period", "bd_period", "periodnumber", new QFilter[] {
                    new QFilter("id", "in", k) }, null)) {
                if (rows.hasNext()) {
                    Row next = rows.next();
                    // A period with periodnumber 1 yields true and the row is rejected, while
                    // periodnumber 5 yields false, as does a period id with no row.
                    return next.getInteger("periodnumber").intValue() == 1;
                }
                return false;
            }
        }).booleanValue();
    }

    private final InitCashflowSaveOp superSaveOp;

    private Map<Object, DynamicObject> cashFlowItemCache;
    /**
     * 校验前, 分析导入参数
     *
     * @param dataEntities 导入的数据
     * @return 组合键, 对应InitCashFlow数据id
     */
    private Map<InitCashFlowKey, Long> initCache(ExtendedDataEntity[] dataEntities) {
        // A fresh set is made on every call, and beforeEntity may replace it with null once it
        // grows too large.
        superSaveOp.assgrps = new HashSet<>(dataEntities.length);
        Set<Long> cfItemIDs = new HashSet<>(dataEntities.length);
        // peek runs beforeEntity for each row as toMap consumes the stream, so the filter sets and
        // cfItemIDs are complete once collect returns; on a repeated key the later row's id wins.
        Map<InitCashFlowKey, Long> existedKeyMap = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .peek(initCashDyo -> {
                    beforeEntity(cfItemIDs, initCashDyo);
                })
                .collect(Collectors.toMap(
                        initCashDyo -> new InitCashFlowKey(initCashDyo.getLong(InitCashFlow.id_("org")),
                                initCashDyo.getLong(InitCashFlow.id_("booktype")), initCashDyo.getLong("cfitem.masterid"),
                                initCashDyo.getLong(InitCashFlow.id_("assgrp")),
                                initCashDyo.getLong(InitCashFlow.id_("currency"))),
                        initCashDyo -> initCashDyo.getLong("id"),
                        (value1, value2) -> value2));
        // Publishes the key map so the operation can pick the stored rows to delete before the
        // transaction.
        superSaveOp.existedKeyMap = existedKeyMap;
        // Loads the listed item fields for each distinct item id collected above, keyed by primary
        // key so lookups by the row's cfitem id match.
        cashFlowItemCache = Arrays.stream(BusinessDataServiceHelper.load("gl_cashflowitem",
                "assistentry.asstypeid.flexfield, assistentry.isrequire, isleaf, assistentry.asstypeid.name, assistentry.asstypeid",
                new QFilter("id", "in", cfItemIDs).toArray()))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, dyo -> dyo));
        return existedKeyMap;
    }

    private void beforeEntity(Set<Long> cfItemIDs, DynamicObject initCashDyo) {
        superSaveOp.orgs.add(initCashDyo.getLong(InitCashFlow.id_("org")));
        superSaveOp.booktypes.add(initCashDyo.getLong(InitCashFlow.id_("booktype")));
        superSaveOp.cfItemMids.add(initCashDyo.getLong("cfitem.masterid"));
        if (superSaveOp.assgrps != null) {
            // Once 1000 distinct groups are held, the next row sets the set to null and later rows
            // skip it, so the operation queries without a group filter; for example, 1001 distinct
            // group ids leave it null.
            if (superSaveOp.assgrps.size() < 1000) {
                superSaveOp.assgrps.add(initCashDyo.getLong(InitCashFlow.id_("assgrp")));
            } else {
                // 核算维度 太多传为空
                superSaveOp.assgrps = null;
            }
        }
        superSaveOp.currencys.add(initCashDyo.getLong(InitCashFlow.id_("currency")));
        cfItemIDs.add(initCashDyo.getLong(InitCashFlow.id_("cfitem")));
    }

}
