/*
 * Checks each reciprocal-init entity before save and, for some checks, corrects it in place. It
 * first batch-loads every referenced account with its check-item entries, then walks the entities
 * in order, running numbered checks on account type, book, currency, end-of-initialization state,
 * dates, amounts, linked record status and dimensions. Most failures add one message and skip the
 * remaining checks for that entity. Book lookups, each book's ended-init accounts and period start
 * dates are cached in local maps, so a book's init data is queried once per validate call.
 * Entities without an account are not checked.
 */
package kd.fi.gl.opplugin.reci;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.validate.AssGrpMustInputValidator;

public class ReciprocalInitSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        // Book cache keyed by the previous entity's org and book type: it is refreshed only when
        // that pair changes, so pairs (A,1),(A,1),(B,1) in that order cause two lookups, while
        // (A,1),(B,1),(A,1) cause three.
        AccountBookInfo bookInfo = null;
        Long lastOrgId = null;
        Long lastBookTypeId = null;

        // Maps a book id to the accounts whose reciprocal init has ended; a book present here has
        // also had its periods loaded into periodMap.
        Map<Long, Set<Long>> acctIdsByBook = new HashMap<>();
        // 指定账簿指定科目结束初始化期间 缓存
        Map<String, Long> periodByAccount = new HashMap<>();
        // 期间id -> 期间信息
        Map<Long, DynamicObject> periodMap = new HashMap<>();

        // 全部科目id
        Set<Long> acccountIds = new HashSet<>(dataEntities.length);
        // Ids are gathered first so all accounts can be loaded in one query below.
        Arrays.stream(dataEntities).forEach(entity -> {
            DynamicObject reciprocalInit = entity.getDataEntity();
            DynamicObject account = reciprocalInit.getDynamicObject("account");
            if (account != null) {
                acccountIds.add(account.getLong("id"));
            }
        });

        // 查询科目信息
        QFilter idFilter = new QFilter("id", "in", acccountIds);
        // Only the check-item fields are requested; these loaded copies serve dimension checks 11
        // and 12, while the earlier checks read the entity's own account reference.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", "checkitementry.asstactitem,checkitementry.isrequire,checkitementry.enaccheck", idFilter.toArray());
        Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(acccountIds.size());
        Arrays.stream(accounts).forEach(account -> accountIdDynMap.put(account.getLong("id"), account));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject reciprocalInit = dataEntity.getDataEntity();

            DynamicObject account = reciprocalInit.getDynamicObject("account");
            if (account != null) {
                // 1会计科目必须是启用项目往来核算
                boolean isAccheck = account.getBoolean("accheck");
                if (!isAccheck) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("非往来科目不可新增往来初始化数据", "ReciprocalInitSaveValidator_0", "fi-gl-opplugin"));
                    // Like most checks below, a failure skips the rest of this entity's checks.
                    continue;
                }

                // 2会计科目为明细科目
                boolean isLeaf = account.getBoolean("isleaf");
                if (!isLeaf) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("非明细科目不可新增往来初始化数据", "ReciprocalInitSaveValidator_1", "fi-gl-opplugin"));
                    continue;
                }

                // 3必须存在对应的账簿
                Long orgId = reciprocalInit.getLong(GLField.id_("org"));
                Long bookTypeId = reciprocalInit.getLong(GLField.id_("booktype"));

                // On the first entity lastOrgId is null, so equals is false and the book is looked
                // up. A failed lookup is cached as null too, so later entities with the same pair
                // fail without a new query.
                if (!orgId.equals(lastOrgId) || !bookTypeId.equals(lastBookTypeId)) {
                    lastOrgId = orgId;
                    lastBookTypeId = bookTypeId;
                    bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                }

                if (bookInfo == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("无法获得对应账簿", "ReciprocalInitSaveValidator_2", "fi-gl-opplugin"));
                    continue;
                }

                // acctcurrency selects the currency rule in the switch below.
                String acctCurrency = account.getString("acctcurrency");

                // 5核算科目启用外币核算，如果是限定核算币别必须在限定录入项中
                DynamicObject currency = reciprocalInit.getDynamicObject("currency");
                if (currency == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("无法获得对应币别", "ReciprocalInitSaveValidator_3", "fi-gl-opplugin"));
                    continue;
                }
                Long currencyId = reciprocalInit.getLong(GLField.id_("currency"));
                List<Long> desCurrencyList = new ArrayList<>();

                // descurrency requires the entity's currency to be among the account's
                // currencyentry rows, nocurrency requires the book's base currency, and any other
                // setting accepts any currency.
                switch (acctCurrency) {
                    case "descurrency":// 只能核算指定币别
                        DynamicObjectCollection coll = account.getDynamicObjectCollection("currencyentry");
                        for (DynamicObject dyn : coll) {
                            Long acctCur = dyn.getLong("currency_id");
                            desCurrencyList.add(acctCur);
                        }
                        if (!desCurrencyList.contains(currencyId)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("该科目只能核算其指定币别", "ReciprocalInitSaveValidator_4", "fi-gl-opplugin"));
                            continue;
                        }
                        break;
                    case "nocurrency"://只能核算本位币
                        if (bookInfo.getBaseCurrencyId() != currencyId) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("该科目只能核算本位币", "ReciprocalInitSaveValidator_5", "fi-gl-opplugin"));
                            continue;
                        }
                    default:
                        break;
                }

                // 6账簿启用后并未结束初始化的账簿
                Set<Long> hadEndInitAcctIdSet = null;
                DynamicObject period = null;
                Long bookId = bookInfo.getId();        // 账簿
                Long curPeriodId = bookInfo.getCurPeriodId();

                // On the first entity of a book, all ended-init rows for its org, book type and
                // this entity's account table are read once; later entities of the same book reuse
                // the set and the period map.
                if (acctIdsByBook.containsKey(bookId)) {
                    hadEndInitAcctIdSet = acctIdsByBook.get(bookId);
                } else {
                    hadEndInitAcctIdSet = new HashSet<>();
                    Long accountTableId = reciprocalInit.getLong(GLField.id_("accounttable"));
                    DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(), accountTableId);
                    try (DataSet set = ds) {
                        if (set != null) {
                            for (Row row : set) {
                                Long acctId = row.getLong("id");
                                Boolean isendinit = row.getBoolean("isendinit");
                                // Only rows flagged isendinit block new data; a null flag counts
                                // as not ended.
                                if (isendinit != null && isendinit) {
                                    hadEndInitAcctIdSet.add(acctId);
                                }
                                Long endInitPeriodId = row.getLong("endinitperiod");
                                // Without its own end period, an account falls back to the book's
                                // current period. The key joins book and account ids, e.g. book 10
                                // and account 55 give "10_55".
                                endInitPeriodId = (endInitPeriodId == null) ? curPeriodId : endInitPeriodId;
                                if(endInitPeriodId != null){
                                    String key = bookId + "_" + acctId;
                                    periodByAccount.put(key, endInitPeriodId);
                                }

                            }
                        }
                    }

                    // 加载期间信息
                    QFilter qf = new QFilter("id", "in", periodByAccount.values());
                    DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id,begindate", qf.toArray());
                    for (DynamicObject periodDobj : periodColl) {
                        periodMap.put(periodDobj.getLong("id"), periodDobj);
                    }

                    acctIdsByBook.put(bookId, hadEndInitAcctIdSet);
                }
                if (hadEndInitAcctIdSet.contains(account.get("id"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("该科目已结束初始化，不可新增往来初始化数据", "ReciprocalInitSaveValidator_6", "fi-gl-opplugin"));
                    continue;
                }
                // 获取期间开始日期
                String key = bookId + "_" + account.get("id");
                // The period is found through the same book_account key that was built while
                // reading the ended-init rows.
                period = periodMap.get(periodByAccount.get(key));

                // 7业务日期不得晚于开始初始化期间的第一天
                Date startDate = period.getDate("begindate");
                Date bizDate = reciprocalInit.getDate("bizdate");

                if (bizDate != null) {
                    // The business date must be strictly earlier than the period's first day: a
                    // date equal to begindate fails, because begindate is then not after it.
                    if (startDate != null && !startDate.after(bizDate)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("业务日期不得晚于初始化期间的第一天", "ReciprocalInitSaveValidator_7", "fi-gl-opplugin"));
                        continue;
                    }

                    // 8到期日需要大于等于业务日期
                    Date deadLineDate = reciprocalInit.getDate("deadlinedate");
                    // The deadline may equal the business date; only an earlier one fails. Both
                    // date checks are skipped when no business date is set.
                    if (deadLineDate != null && deadLineDate.before(bizDate)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("到期日需要大于等于业务日期", "ReciprocalInitSaveValidator_8", "fi-gl-opplugin"));
                        continue;
                    }
                }

                // 9该币别与账簿本位币一致，原币金额和本位币金额必须相等
                if (bookInfo.getBaseCurrencyId() == (currencyId)) {
                    BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
                    BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");
                    amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
                    amountLocal = amountLocal == null ? BigDecimal.ZERO : amountLocal;
                    if (amountFor.signum() == 0) {
                        reciprocalInit.set("amountfor", amountLocal);
                    } else if (amountLocal.signum() == 0) {
                        reciprocalInit.set("amountlocal", amountFor);
                    } else if (amountFor.compareTo(amountLocal) != 0) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("该币别与账簿本位币一致，原币金额和本位币金额必须相等", "ReciprocalInitSaveValidator_9", "fi-gl-opplugin"));
                    }
                }

                // 10已生成往来记录并发生核销，不可修改
                DynamicObject record = reciprocalInit.getDynamicObject("reciprocalrecord");
                if (record != null) {
                    String status = record.getString("status");
                    // Status 1 or 2 on the linked record blocks the save; any other status, or no
                    // linked record, passes.
                    if ("1".equals(status) || "2".equals(status)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("已生成往来记录并已发生核销，不可修改", "ReciprocalInitSaveValidator_10", "fi-gl-opplugin"));
                        continue;
                    }
                }

                // 11.核算维度必填
                DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
                if (assgrp == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“核算维度”", "ReciprocalInitSaveValidator_11", "fi-gl-opplugin"));
                    continue;
                }
                // 使用已加载核算项目信息的科目
                account = accountIdDynMap.get(account.getLong("id"));
                String validateMsg = AssGrpMustInputValidator.validateReciprocalInit(reciprocalInit, account);
                if (validateMsg != null) {
                    addErrorMessage(dataEntity, validateMsg);
                    continue;
                }

                // 12.核算维度中未启用往来核算的核算项目需要置空
                String value = assgrp.getString("value");
                JSONObject object = JSONObject.parseObject(value);
                DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
                boolean markAccheck = false;
                for (DynamicObject assistRow : assistEntry) {
                    Boolean enaccheck = assistRow.getBoolean("enaccheck");
                    String flexField = assistRow.getString("asstactitem.flexfield");
                    if (!enaccheck) {
                        object.remove(flexField);
                        markAccheck = true;
                    }
                }
                // The dimension is rebuilt only when something was removed. A null or zero id
                // means no reciprocal dimension is left, and that is reported as an error.
                if (markAccheck) {
                    // 重新计算核算维度，若无有效核算维度则提示必填
                    Long assgrpId = ReciprocalUtils.rebuildAssgrpId(object);
                    if (assgrpId != null && assgrpId != 0l) {
                        // The reference is cleared and the rebuilt id written, replacing the
                        // entity's dimension in place.
                        reciprocalInit.set("assgrp", null);
                        reciprocalInit.set(GLField.id_("assgrp"), assgrpId);
                    } else {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("请填写“往来核算维度”", "ReciprocalInitSaveValidator_12", "fi-gl-opplugin"));
                    }

                }

            }

        }
    }
}
