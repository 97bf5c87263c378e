/*
 * Rejects cash flow item account mappings that break the save rules. The validator first builds
 * four lookup maps with prepareDatas, one for each pairing of debit or credit with main table or
 * supplementary item type. Each map goes from "orgId-accounttableId" to item number to a set of
 * "acctId-assgrpId" strings already preset. It then checks each record in turn, stopping at the
 * first rule it fails. The record must name a leaf, non-net-profit, single-direction item and have
 * entries whose accounts exist and are not cash accounts. Finally isAcctAlreadyUsed compares its
 * pairs against the lookup maps and against a fifth map that collects this batch's own pairs, so
 * records saved together are also checked against each other.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PresetAccountSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PresetAccountSaveOp.class);
    /**
     * Field path of the entry account, aliased as acctid in both queries in prepareDatas.
     */
    private static final String ACCT = "entryentity.account";

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            // Builds the map from "orgId-accounttableId" to item number to the set of
            // "acctId-assgrpId" strings, keeping only entry rows whose dc equals dc and items
            // whose group type equals type. It merges two sources into one map: the item ids
            // PresetCashItemUtil reports as used for each org and account table in the batch, and
            // every item created by a batch org in a batch account table. Sets are merged, so a
            // pair reached by both queries is held once.
            private Map<String, Map<String, Set<String>>> prepareDatas(String dc, String type) {
                Map<String, Map<String, Set<String>>> presetItemMap = new HashMap<>(16);
                // The batch size only sets the initial capacity of the collections below.
                int length = getDataEntities().length;
                // 先定义科目现金流量表映射关系数据的取值范围，缩小查询范围
                Map<String, Tuple<Long, Long>> accounttableMap = new HashMap<>(length);
                Set<Long> orgIds = new HashSet<>(length);
                Set<Long> accounttableIds = new HashSet<>(length);
                QFilter dcFilter = new QFilter("entryentity.dc", "=", dc);
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    PresetAccountSaveOp.logger.info("科目现金流量映射关系：" + dyo.toString());
                    long orgId = dyo.getLong("createorg_id");
                    long accounttableId = dyo.getLong("accounttable_id");
                    // Same key format as validate and isAcctAlreadyUsed use, e.g. org 10 and table
                    // 20 give "10-20", so lookups match; records sharing org and table collapse to
                    // one entry, so the per-table query below runs once for them.
                    String key = orgId + "-" + accounttableId;
                    orgIds.add(orgId);
                    accounttableIds.add(accounttableId);
                    accounttableMap.put(key, new Tuple<>(orgId, accounttableId));
                }
                // 1、先取出启用组织中的所有现金流量映射关系数据
                for (Map.Entry<String, Tuple<Long, Long>> entry : accounttableMap.entrySet()) {
                    // Rows from this query are filed under the batch record's key, not under the
                    // row's own createorg.
                    Tuple<Long, Long> value = entry.getValue();
                    String key = entry.getKey();
                    long orgId = value.item1;
                    // 取出启用组织下的启用科目表中所有启用启用组织的现金流量项目ids
                    List<Object> presetItemIds = PresetCashItemUtil.getUsedPresetIds(orgId, value.item2);
                    // 当前现金流量项目数据
                    String select =
                        String.format("createorg,group.number,%s acctid,entryentity.assgrp assgrp", ACCT);
                    // Try-with-resources closes the DataSet even if reading a row throws.
                    try (DataSet presetItemData = QueryServiceHelper.queryDataSet(
                        "fi.gl.PresetAccountSaveOp", "gl_presetcashflowitem", select,
                        new QFilter[] {new QFilter("id", "in", presetItemIds),
                            new QFilter("group.type", "=", type), dcFilter},
                        null)) {
                        while (presetItemData.hasNext()) {
                            // 组织+科目表
                            // 现金流量项目编号--账号+核算维度 1111-8888（core组织下300101科目和1002辅助信息的一条分录）
                            Row row = presetItemData.next();
                            String groupNum = row.getString("group.number");
                            long acctid = row.getLong("acctid");
                            long assgrp = row.getLong("assgrp");

                            // For example account 101 with dimension 5 gives "101-5".
                            String acctAssgrp = acctid + "-" + assgrp;

                            Map<String, Set<String>> presetItemMapOfOrg =
                                presetItemMap.computeIfAbsent(key, k -> new HashMap<>(16));

                            Set<String> acctAssgrps =
                                presetItemMapOfOrg.computeIfAbsent(groupNum, k -> new HashSet<>(16));

                            acctAssgrps.add(acctAssgrp);
                        }
                    }

                }

                // 2、再取出当前组织和科目表下的所有现金流量映射关系数据
                String select =
                    String.format("createorg,accounttable,group.number,%s acctid,entryentity.assgrp assgrp", ACCT);
                // Org and table are filtered independently, so a batch org paired with a batch
                // table that no record uses can also be loaded; validate never looks those keys
                // up.
                try (DataSet presetItemData =
                    QueryServiceHelper.queryDataSet("fi.gl.PresetAccountSaveOp", "gl_presetcashflowitem", select,
                        new QFilter[] {new QFilter("createorg", "in", orgIds),
                            new QFilter("group.type", "=", type),
                            new QFilter("accounttable", "in", accounttableIds), dcFilter},
                        null)) {
                    while (presetItemData.hasNext()) {
                        // 组织+科目表
                        // 现金流量项目编号--账号+核算维度 1111-8888（core组织下300101科目和1002辅助信息的一条分录）
                        Row row = presetItemData.next();
                        long orgId = row.getLong("createorg");
                        long accounttableId = row.getLong("accounttable");
                        // Rows here are keyed by their own org and account table.
                        String key = orgId + "-" + accounttableId;
                        String groupNum = row.getString("group.number");
                        long acctid = row.getLong("acctid");
                        long assgrp = row.getLong("assgrp");

                        String acctAssgrp = acctid + "-" + assgrp;

                        Map<String, Set<String>> presetItemMapOfOrg =
                            presetItemMap.computeIfAbsent(key, k -> new HashMap<>(16));

                        Set<String> acctAssgrps = presetItemMapOfOrg.computeIfAbsent(groupNum, k -> new HashSet<>());

                        acctAssgrps.add(acctAssgrp);
                    }
                }

                return presetItemMap;

            }

            // Loads the four lookup maps once, then checks each record in order. Every failing
            // branch adds one message and continues, so a record gets at most one message from
            // this loop, though a duplicate message may list several rows.
            @Override
            public void validate() {

                // 1、先取出启用组织中的所有现金流量映射关系数据

                // 1.1、取出启用组织中的所有现金流量项目映射关系【借方主表】
                Map<String, Map<String, Set<String>>> presetItemDebMapMain =
                    prepareDatas("1", "1");

                // 1.2、取出启用组织中的所有现金流量项目映射关系【贷方主表】
                Map<String, Map<String, Set<String>>> presetItemCreMapMain =
                    prepareDatas("-1", "1");

                // 1.3、取出启用组织中的所有现金流量项目映射关系【借方补充资料】
                Map<String, Map<String, Set<String>>> presetItemDebMapSup =
                    prepareDatas("1", "3");
                // 1.4、取出启用组织中的所有现金流量项目映射关系【贷方补充资料】
                Map<String, Map<String, Set<String>>> presetItemCreMapSup =
                    prepareDatas("-1", "3");

                // 缓存当前保存的数据，便于后面的科目校验
                Map<String, Map<String, Set<String>>> presetInsertItemMap = new HashMap<>(16);

                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    long orgId = dyo.getLong("createorg_id");
                    long accounttableId = dyo.getLong("accounttable_id");
                    // Same "orgId-accounttableId" format as prepareDatas, so the lookup maps can
                    // be read with this key.
                    String key = orgId + "-" + accounttableId;
                    DynamicObject group = dyo.getDynamicObject("group");
                    // 项目不能为空
                    if (group == null) {
                        addMessage(entity,
                            ResManager.loadKDString("现金流量项目不能为空", "PresetAccountSaveOp_6",
                                "fi-gl-opplugin", new Object[0]),
                            ErrorLevel.Error);
                        continue;
                    }
                    // 非明细项目不能设置映射关系
                    boolean isLeaf = group.getBoolean("isleaf");
                    if (!isLeaf) {
                        addMessage(entity,
                            ResManager.loadKDString("非明细现金流量项目不能设置科目映射关系", "PresetAccountSaveOp_0",
                                "fi-gl-opplugin", new Object[0]),
                            ErrorLevel.Error);
                        continue;
                    }
                    // 净利润项目不能设置映射关系
                    boolean isprefit = group.getBoolean("isprefit");
                    if (isprefit) {
                        addMessage(entity,
                                ResManager.loadKDString("净利润项目不能设置科目映射关系", "PresetAccountSaveOp_1",
                                        "fi-gl-opplugin", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }
                    // 判断 所选现金流量项目不能为流入流出项目
                    String fontype = group.getString("type");
                    String fondirection = group.getString("direction");
                    // A main-table item (type "1") with direction "b" is rejected; the message
                    // describes it as inflow-and-outflow.
                    if ("1".equals(fontype) && "b".equals(fondirection)) {
                        addMessage(entity,
                                ResManager.loadKDString("当前所选现金流量项目方向为“流入流出”，请选择单方向项目。", "PresetAccountList_2", "fi-gl-formplugin", new Object[0]));
                        continue;
                    }
                    // 分录不能为空
                    DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                    if (entry.isEmpty()) {
                        addMessage(entity,
                            ResManager.loadKDString("分录不能为空", "PresetAccountSaveOp_2", "fi-gl-opplugin",
                                new Object[0]),
                            ErrorLevel.Error);
                        continue;
                    }
                    // 0、先取分录明细的科目
                    List<String> nullAcctSeq = new ArrayList<>();
                    // acctList keeps null accounts too, so the null-account check below must run
                    // before the cash loop dereferences them.
                    List<DynamicObject> acctList = new ArrayList<>();
                    for (DynamicObject row : entry) {
                        // A missing account or dimension is recorded as 0, e.g. a row with no
                        // account and dimension 7 gives "0-7".
                        long acctId = 0;
                        long assgrpId = 0;
                        DynamicObject acct = row.getDynamicObject("account");
                        if (acct == null) {
                            nullAcctSeq.add(String.valueOf(row.getInt("seq")));
                        } else {
                            acctId = acct.getLong("id");
                        }
                        acctList.add(acct);
                        DynamicObject assgrp = row.getDynamicObject("assgrp");
                        if (assgrp != null) {
                            assgrpId = assgrp.getLong("id");
                        }
                        String acctAssgrp = acctId + "-" + assgrpId;
                        // Pairs are added here for both directions under this record's item
                        // number, before the later checks, so they stay in presetInsertItemMap
                        // even if this record fails below; records with the same key and item
                        // number share one set.
                        Map<String, Set<String>> presetItemMapOfOrg =
                            presetInsertItemMap.computeIfAbsent(key, k -> new HashMap<>(16));
                        Set<String> acctAssgrps =
                            presetItemMapOfOrg.computeIfAbsent(group.getString("number"), k -> new HashSet<>());
                        acctAssgrps.add(acctAssgrp);
                    }
                    // Missing rows are listed by seq, e.g. rows 2 and 5 give "2,5".
                    if (!nullAcctSeq.isEmpty()) {
                        addMessage(entity, String.format(ResManager
                            .loadKDString("第%s条分录预设的科目不存在", "PresetAccountSaveOp_3", "fi-gl-opplugin",
                                new Object[0]),
                            String.join(",", nullAcctSeq)), ErrorLevel.Error);
                        continue;
                    }
                    // 不能包含现金类科目、银行科目、现金等价物科目
                    boolean flag = false;
                    // One cash, bank or cash-equivalent account is enough to reject the whole
                    // record.
                    for (DynamicObject acct : acctList) {
                        if (acct.getBoolean("iscash") || acct.getBoolean("isbank")
                            || acct.getBoolean("iscashequivalent")) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        addMessage(entity, ResManager.loadKDString("现金类科目不能设置科目映射关系", "PresetAccountSaveOp_4",
                            "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
                        continue;
                    }

                    // An empty result means no conflict; isAcctAlreadyUsed returns "" when it
                    // finds nothing.
                    String result = "";
                    // 每新增一个项目时：在“启用会计核算组织”的“启用科目表”中，不能同时在本项目的主表借贷方【或】补充资料借贷方预设同一个“科目+核算维度”组合的现金流量映射关系（含其中一个方向预设，以及两个方向都预设的情况）；

                    // 判断类型
                    String type = group.getString("type");
                    // 补充资料
                    if ("3".equals(type)) {

                        // 1、是否跟补充资料借方重复预设
                        result = isAcctAlreadyUsed(presetItemDebMapSup, key, dyo, "1");
                        // A debit conflict is reported alone; the credit side is only checked when
                        // the debit side is clean.
                        if (!result.isEmpty()) {
                            addMessage(entity, result, ErrorLevel.Error);
                            continue;
                        }

                        // 2、是否跟补充资料贷方重复预设
                        result = isAcctAlreadyUsed(presetItemCreMapSup, key, dyo, "-1");
                    } else {
                        // 主表

                        // 1、是否跟主表借方重复预设
                        result = isAcctAlreadyUsed(presetItemDebMapMain, key, dyo, "1");
                        if (!result.isEmpty()) {
                            addMessage(entity, result, ErrorLevel.Error);
                            continue;
                        }

                        // 2、是否主表贷方重复预设
                        result = isAcctAlreadyUsed(presetItemCreMapMain, key, dyo, "-1");
                    }

                    if (!result.isEmpty()) {
                        addMessage(entity, result, ErrorLevel.Error);
                        continue;
                    }

                    // 3、是否跟保存的借方重复预设
                    Map<String, Set<String>> insertItemMapOfOrg = presetInsertItemMap.get(key);
                    // The entry exists because the non-empty entry list put at least one pair
                    // here. isAcctAlreadyUsed replaces this item's set with one holding only one
                    // direction's pairs, so the full set is kept here and put back after each
                    // call; later records then compare against all of this batch's pairs for the
                    // item.
                    Set<String> insertAcctAssgrps = insertItemMapOfOrg.get(group.getString("number"));
                    // The sets of other items in presetInsertItemMap hold both directions, so a
                    // debit row clashes with a pair another batch record used on either side.
                    result = isAcctAlreadyUsed(presetInsertItemMap, key, dyo, "1");
                    insertItemMapOfOrg.put(group.getString("number"), insertAcctAssgrps);
                    if (!result.isEmpty()) {
                        addMessage(entity, result, ErrorLevel.Error);
                        continue;
                    }

                    // 4、是否跟保存的贷方重复预设
                    result = isAcctAlreadyUsed(presetInsertItemMap, key, dyo, "-1");
                    insertItemMapOfOrg.put(group.getString("number"), insertAcctAssgrps);
                    if (!result.isEmpty()) {
                        addMessage(entity, result, ErrorLevel.Error);
                        continue;
                    }
                }

            }

            // Compares the record's entry rows whose dc equals dc against the map for key. With no
            // data for the key, only duplicates inside the record are reported. Otherwise, for the
            // record's own item number, duplicates inside the record are reported and that item's
            // set is replaced in the caller's map. For every other item number, each row whose
            // pair that item already holds adds a message naming that item. Messages are joined
            // with newlines, and the result is empty when none were found.
            private String isAcctAlreadyUsed(Map<String, Map<String, Set<String>>> presetItemDebMap, String key,
                    DynamicObject dyo, String dc) {
                List<String> errorMsgs = new ArrayList<>(10);
                DynamicObject cfItem = dyo.getDynamicObject("group");
                String cfItemNum = cfItem.getString("number");
                DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
                Map<String, Set<String>> presetItemMapOfOrg = presetItemDebMap.get(key);
                // 当前数据的科目+核算维度
                Set<String> newCurrentAccountAndAssgrp = new HashSet<>(entries.size());
                // 当前组织科目表没有数据！只要当前内部不重复即可。
                if (presetItemMapOfOrg == null) {
                    // This new map is not put into presetItemDebMap, so the put below changes
                    // nothing the caller sees.
                    presetItemMapOfOrg = new HashMap<>(entries.size());
                    for (DynamicObject entry : entries) {
                        // 跟借方、贷方有关
                        if (!dc.equals(entry.getString("dc"))) {
                            continue;
                        }

                        long acctId = entry.getLong("account_id");
                        long assgrp = entry.getLong("assgrp_id");
                        String acctAssgrp = acctId + "-" + assgrp;
                        // For example, if rows 1 and 3 both give "101-0" in this direction, the
                        // add fails on row 3, and only seq 3 is reported.
                        if (!newCurrentAccountAndAssgrp.add(acctAssgrp)) {
                            // false时，就是重复的
                            errorMsgs
                                .add(String.format(ResManager.loadKDString("第%1$s条科目被现金流量项目%2$s重复预设",
                                    "PresetAccountSaveOp_5", "fi-gl-opplugin", new Object[0]),
                                    entry.getInt("seq"), cfItemNum));
                        }
                    }
                    presetItemMapOfOrg.put(cfItemNum, newCurrentAccountAndAssgrp);
                    // 当前组织的科目表有数据 做比较
                } else {
                    for (Map.Entry<String, Set<String>> presetItemMapOfOrgEntry : presetItemMapOfOrg.entrySet()) {
                        String itemNum = presetItemMapOfOrgEntry.getKey();

                        // 是当前项目number
                        if (cfItemNum.equals(itemNum)) {
                            for (DynamicObject entry : entries) {
                                // 跟借方、贷方有关
                                if (!dc.equals(entry.getString("dc"))) {
                                    continue;
                                }

                                long acctId = entry.getLong("account_id");
                                long assgrp = entry.getLong("assgrp_id");
                                String acctAssgrp = acctId + "-" + assgrp;
                                if (!newCurrentAccountAndAssgrp.add(acctAssgrp)) {
                                    // false时，就是重复的
                                    errorMsgs
                                        .add(String.format(ResManager.loadKDString("第%1$s条科目被现金流量项目%2$s重复预设。",
                                            "PresetAccountSaveOp_5", "fi-gl-opplugin", new Object[0]),
                                            entry.getInt("seq"), cfItemNum));
                                }
                            }
                            // setValue writes through to the caller's map, so later records in the
                            // same validate run compare against this record's pairs for this item
                            // and direction.
                            presetItemMapOfOrgEntry.setValue(newCurrentAccountAndAssgrp);

                            continue;
                        }

                        for (DynamicObject entry : entries) {
                            Set<String> usedAccountAssgrps = presetItemMapOfOrgEntry.getValue();
                            // 跟借方、贷方有关
                            if (!dc.equals(entry.getString("dc"))) {
                                continue;
                            }

                            long acctId = entry.getLong("account_id");
                            long assgrp = entry.getLong("assgrp_id");
                            String acctAssgrp = acctId + "-" + assgrp;
                            // For example, if item B holds "101-5" and row 2 has account 101 with
                            // dimension 5, the message reports row 2 as preset by B.
                            if (usedAccountAssgrps.contains(acctAssgrp)) {
                                errorMsgs.add(String.format(
                                    ResManager.loadKDString("第%1$s条科目被现金流量项目%2$s重复预设。", "PresetAccountSaveOp_5",
                                        "fi-gl-opplugin", new Object[0]),
                                    entry.getInt("seq"), itemNum));
                            }
                        }

                    }
                }
                // All conflicts come back as one newline-separated string, which the caller adds
                // as a single message.
                return String.join("\n", errorMsgs.toArray(new String[0]));
            }

        });
    }

}
