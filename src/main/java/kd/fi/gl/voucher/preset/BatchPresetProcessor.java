/*
 * Streams voucher entry rows through a PresetBatch. When a batch is full or the
 * organisation/account-table group changes, it resolves shortcut cash flow items for the whole
 * batch in one lookup, totals each voucher's validation figures, and hands entry and voucher
 * parameter arrays to a VoucherBatchProcessor. Callers invoke create, then processing for every
 * row in voucher-id order, then endProcess once. The PresetBatch is the shared state: afterAddRow
 * fills its param table row by row, and doCurrentBatchPreset drains it before reset clears it. The
 * VoucherPresetParm collects cash flow item ids per voucher, and they are written to the temporary
 * voucher table at the end.
 */
package kd.fi.gl.voucher.preset;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherSaveValidatorParam;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;

public class BatchPresetProcessor {

    private TimerFactory.Timer timer;

    /**
     * Derives a cash flow item's assistant value id from the account's assistant value JSON, used
     * only when autosetcfassgrp is on.
     */
    private CashFLowItemFlexValueGetter cashFLowItemFlexValueGetter;

    /**
     * Receives per-entry and per-voucher parameter arrays, is told of each new voucher, and is
     * finished in endProcess.
     */
    private VoucherBatchProcessor voucherBatchProcessor;

    /**
     * Row buffer for the current org/account-table group, reused across batches through reset.
     */
    private PresetBatch batch;

    /**
     * 是否存在快捷生成现金流量项目
     */
    private boolean existsPresetItem;

    /**
     * 凭证预设的相关参数，存到临时凭证表中
     */
    private VoucherPresetParm param;

    /**
     * Instances come only from create, which wires all collaborators.
     */
    private BatchPresetProcessor() {
    }

    /**
     * Checks once whether any gl_presetcashflowitem record exists; when none does, every shortcut
     * step is skipped for the whole run. batchSize sizes both the preset batch and the voucher
     * batch processor.
     */
    protected static BatchPresetProcessor create(int batchSize, VoucherPresetParm param) {
        BatchPresetProcessor batchPresetProcessor = new BatchPresetProcessor();
        batchPresetProcessor.cashFLowItemFlexValueGetter = new CashFLowItemFlexValueGetter();
        batchPresetProcessor.voucherBatchProcessor = VoucherBatchProcessor.create(batchSize);
        batchPresetProcessor.batch = PresetBatch.create(batchSize);
        batchPresetProcessor.existsPresetItem = QueryServiceHelper.exists("gl_presetcashflowitem", null);
        batchPresetProcessor.timer = TimerFactory.getTimer(batchPresetProcessor.getClass());
        batchPresetProcessor.param = param;
        return batchPresetProcessor;
    }

    /**
     * Order matters here. nextVoucher must run before tryAddRow so that a finished voucher's head
     * is already in the batch map when a full batch is preset. afterAddRow runs after any reset so
     * that the row's preset parameters land in the batch that now holds the row. A refused row
     * goes to addRow, which skips the group and size checks, so it always starts the fresh batch.
     */
    protected void processing(VoucherHead voucherHead, Row row) {
        // 切换到新的凭证（包括第一张凭证）时，通知凭证批处理器
        if (batch.nextVoucher(voucherHead)) {
            voucherBatchProcessor.processing();
        }
        // 如果该行添加失败，执行预设和写入凭证操作，然后再添加该行
        if (!batch.tryAddRow(voucherHead,row)) {
            timer.time("BatchPresetProcessor_doCurrentBatchPreset start");
            doCurrentBatchPreset();
            timer.time("BatchPresetProcessor_doCurrentBatchPreset end");
            // reset keeps the current voucher's org and account table as the new group, which
            // matches the row added next.
            batch.reset();
            batch.addRow(row);
        }
        // 添加后续操作，计算现金流量入参等
        afterAddRow(row);
    }

    /**
     * Only the shortcut lookup keys are recorded here; item lookup happens later, once per batch.
     * Example: mainstatus "1" on a cash account skips the first branch, and then suppstatus "1" on
     * a non-profit-and-loss account records only a SUPP key. A blank account long number yields no
     * key at all.
     */
    private void afterAddRow(Row row) {
        // 如果存在快捷生成现金流量项目，则解析凭证分录的快捷码参数存入参数表
        // 主要现金流量状态为1的非现金类科目同时预设主要和次要现金流量，否则次要状态为1的非损益类科目只预设次要现金流量
        Table<Long, PresetType, PresetCashFlowItemParam> paramTable = batch.getParamTable();
        if (existsPresetItem) {
            if ("1".equals(row.getString("mainstatus")) && (!GLUtil.isCashAcct(row))) {
                long entryId = row.getLong("entryid");
                // Both keys use the entry id, so doCurrentBatchPreset can fetch them with the same
                // id.
                buildPresetParam(row, false).ifPresent(tuple -> {
                    paramTable.put(entryId, PresetType.MAIN, tuple.item1);
                    paramTable.put(entryId, PresetType.SUPP, tuple.item2);
                });
            } else if ("1".equals(row.getString("suppstatus")) && (!GLUtil.isPLAcct(row.getLong("entries.account.accounttype")))) {
                // With onlySupp, item1 is null, so only item2 is put; a Guava HashBasedTable
                // rejects null values.
                buildPresetParam(row, true).ifPresent(tuple -> {
                    PresetCashFlowItemParam param = paramTable.put(row.getLong("entryid"), PresetType.SUPP, tuple.item2);
                });
            }
        }
    }

    /**
     * 最后一组执行目标操作
     */
    protected void endProcess() {
        // uploadLastVoucher must come before the final preset so that the last voucher's head is
        // in the map and gets its voucher parameter.
        batch.uploadLastVoucher();
        doCurrentBatchPreset();
        voucherBatchProcessor.endProcess();
        // The temporary table write comes after the voucher batch processor has finished, using
        // the item ids gathered while presetting.
        TempVoucherCFService.updateOrInsert(param.getVoucherIds(), param.getvId2orgId(), param.getVoucher2Cashflow());
        // No last voucher remains after uploadLastVoucher, so this reset also clears the group.
        batch.reset();
    }

    /**
     * Runs once per batch. Each row's entry parameter is an Object[6]: [0] main item id, [1] main
     * amount, [2] supp item id, [3] supp amount, [4] main cash flow assistant value id, [5] entry
     * id. Voucher parameters are built only for heads in the map, so a voucher still being read
     * keeps accumulating totals in its VoucherSaveValidatorParam across batches until it is
     * finished.
     */
    private void doCurrentBatchPreset() {
        // 批量快捷生成现金流量
        Table<Long, PresetType, PresetCashFlowItemParam> paramTable = batch.getParamTable();
        Map<PresetCashFlowItemParam, DynamicObject> itemMap;
        if (existsPresetItem) {
            // A single lookup covers every distinct key in the batch, scoped by the batch group.
            itemMap = loadPresetItem(paramTable);
        } else {
            itemMap = Collections.emptyMap();
        }

        for (Row row : batch.getProcessRowList()) {
            Object[] param = null;
            long id = row.getLong("id");
            VoucherHead voucherHead = batch.getProcessVoucherHeadMap().get(id);
            // Rows of the voucher still being read have no head in the map yet, so its head is
            // taken from lastVoucherHead.
            voucherHead = voucherHead == null ? batch.getLastVoucherHead() : voucherHead;

            VoucherSaveValidatorParam cp = voucherHead.getVoucherSaveValidatorParam();

            long mainCfItemId = row.getLong("entries.maincfitem");
            long suppCfItemId = row.getLong("entries.suppcfitem");
            long mainCfAssgrpId = row.getLong("entries.maincfassgrp");
            long entryId = row.getLong("entryid");
            long accountTypeId = row.getLong("entries.account.accounttype");
            String accountAssgrpValue = row.getString("entries.assgrp.value");
            BigDecimal mainCfAmount = row.getBigDecimal("entries.maincfamount");
            BigDecimal suppCfAmount = row.getBigDecimal("entries.suppcfamount");
            BigDecimal debitLoc = row.getBigDecimal("entries.debitlocal");
            BigDecimal creditLoc = row.getBigDecimal("entries.creditlocal");
            String mainStatus = row.getString("mainstatus");
            String suppStatus = row.getString("suppstatus");

            // Ids of 0 or below count as absent.
            boolean existsMainCfItem = mainCfItemId > 0;
            boolean existsMainCfAssgrp = mainCfAssgrpId > 0;
            // 手动输入的现金流量项目需要计算辅助核算，自动生成的在自动生成的方法中计算
            boolean needSetMainCfFlexValue = existsMainCfItem && !existsMainCfAssgrp;

            /*************************统计数据************************************/

            cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
            // With the line above, total[0] sums local debits and total[1] sums local credits over
            // every row of the voucher.
            cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);

            boolean isCash = GLUtil.isCashAcct(row);
            boolean isPLAcct = GLUtil.isPLAcct(accountTypeId);
            if (isCash) {// 现金类科目
                if (!cp.isHashCash()) {
                    cp.setHashCash(true);
                }
                // Net cash movement is debit minus credit: debit 100 and credit 0 adds 100.
                cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
            } else {// 非现金类科目
                // These flags only ever switch from false to true, so one qualifying entry marks
                // the whole voucher.
                if (!cp.isNotC_NotPL() && !isPLAcct) {
                    cp.setNotC_NotPL(true);
                }

                if (!cp.isHasPL() && isPLAcct) {
                    cp.setHasPL(true);
                }

                // A manually entered main item is loaded from cache and summed. If the load
                // returns null, sumMainCfAmt is still called and marks the voucher as needing
                // design.
                if (mainCfItemId != 0) {
                    DynamicObject mainItem = BusinessDataServiceHelper.loadSingleFromCache(mainCfItemId, "gl_cashflowitem");
                    sumMainCfAmt(cp, mainItem, isPLAcct, mainCfAmount);
                    if (isPLAcct && !cp.isPlMainCf()) {
                        cp.setPlMainCf(true);
                    }
                }

                if (suppCfItemId != 0) {
                    // cashAmt[2] sums supplementary amounts; the supplementary-first case below
                    // adds its generated amounts here too.
                    cp.getCashAmt()[2] = cp.getCashAmt()[2].add(suppCfAmount);
                }
                // Read for each non-cash row from the voucher's organisation, defaulting to false.
                boolean autoSetCfAssGrp = SystemParamHelper.getBooleanParam("autosetcfassgrp", voucherHead.getOrgId(), Boolean.FALSE);

                /*************************自动生成现金流量************************************/
                if (existsPresetItem) {
                    // A lookup gives null when the row recorded no key or when loadPresetItem
                    // found no item for it.
                    PresetCashFlowItemParam mainParam = paramTable.get(entryId, PresetType.MAIN);
                    PresetCashFlowItemParam suppParam = paramTable.get(entryId, PresetType.SUPP);
                    DynamicObject mainItem = mainParam == null ? null : itemMap.get(mainParam);
                    DynamicObject suppItem = suppParam == null ? null : itemMap.get(suppParam);
                    // 是否找到了主要现金流量
                    if (mainItem != null) {
                        // These are placeholders. setMainCF fills the main item, amount and entry
                        // id, and fills the supplementary slots only when a supp item applies;
                        // slot 4 stays 0 unless autosetcfassgrp is on.
                        param = new Object[]{0, BigDecimal.ZERO, 0, BigDecimal.ZERO, 0, 0};
                        boolean flag = setMainCF(mainItem, suppItem, row, param);
                        // 自动生成主要现金流量后，按参数设置其辅助核算，且后续不再需要设置
                        if (flag) {
                            if (autoSetCfAssGrp) {
                                // The assistant value is derived against the generated main item
                                // id, read back from param[0].
                                param[4] = cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(row.getString("entries.assgrp.value")),
                                        Long.parseLong(param[0].toString()));
                            }
                            needSetMainCfFlexValue = false;
                        }
                        // 汇总自动生成的主要现金流量金额
                        sumMainCfAmt(cp, mainItem, isPLAcct, (BigDecimal) param[1]);
                    }
                    // 自动生成无主要现金流量 次要优先
                    else if (suppItem != null && !isPLAcct &&
                                    ("0".equals(mainStatus) && ("1".equals(suppStatus) || "2".equals(suppStatus) || "3".equals(suppStatus)))
                    ) {
                        // Supplementary-first case: it applies only when the main status is "0",
                        // the supp status is "1", "2" or "3", and the account is not profit and
                        // loss. The row's own main item and amount are kept, and the generated
                        // supp amount is credit minus debit, e.g. credit 80 and debit 0 gives 80.
                        param = new Object[]{0, 0, 0, 0, 0, 0};
                        param[0] = mainCfItemId;
                        param[1] = mainCfAmount;
                        param[2] = suppItem.getLong("id");
                        param[3] = creditLoc.subtract(debitLoc);
                        // get is unguarded, so voucher2Cashflow must already hold a collection for
                        // this voucher id.
                        if (mainCfItemId != 0) {
                            this.param.getVoucher2Cashflow().get(row.getLong("id")).add(mainCfItemId);
                        }
                        this.param.getVoucher2Cashflow().get(row.getLong("id")).add(suppItem.getLong("id"));
                        // A manual main item without an assistant value gets a derived one;
                        // otherwise the existing assistant value id is kept.
                        if (needSetMainCfFlexValue && autoSetCfAssGrp) {
                            param[4] = cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue), mainCfItemId);
                        } else {
                            param[4] = mainCfAssgrpId;
                        }
                        param[5] = entryId;

                        needSetMainCfFlexValue = false;
                        cp.getCashAmt()[2] = cp.getCashAmt()[2].add((BigDecimal) param[3]);

                    }
                }

                // Remaining case: a manual main item lacking an assistant value, with no shortcut
                // result. The row's stored values are resent with the derived value id, but only
                // when one was found (an id above 0).
                if (needSetMainCfFlexValue && autoSetCfAssGrp) {
                    long cashFlowFlexValueId = cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue), mainCfItemId);
                    if (cashFlowFlexValueId > 0) {
                        param = new Object[]{0, 0, 0, 0, 0, 0};
                        param[0] = mainCfItemId;
                        param[1] = mainCfAmount;
                        param[2] = suppCfItemId;
                        param[3] = suppCfAmount;
                        param[4] = cashFlowFlexValueId;
                        param[5] = entryId;
                    }
                }

                if (isPLAcct) {
                    // cashAmt[1] accumulates profit-and-loss credit minus debit: credit 30 and
                    // debit 10 adds 20.
                    cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
                }

            }
            // Cash-account rows, and non-cash rows that match none of the cases, send no entry
            // parameter.
            if (param != null) {
                voucherBatchProcessor.addEntryParam(id, param);
            }
        }

        for (VoucherHead voucherHead : batch.getProcessVoucherHeadMap().values()) {
            Object[] param = buildVoucherParam(voucherHead);
            voucherBatchProcessor.addVoucherParam(voucherHead.getId(), param);
        }
    }

    /**
     * The main amount is credit minus debit, negated when the item's direction is "o"; e.g. credit
     * 0, debit 200 on an "o" item gives 200. The supp item is applied only for a profit-and-loss
     * account with a non-operating main item (debit minus credit) or for a non-profit-and-loss
     * account with an operating main item (credit minus debit). Returns true whenever cfItem is
     * non-null.
     */
    private boolean setMainCF( DynamicObject cfItem, DynamicObject suppItem, Row row, Object[] param) {

        if (cfItem != null) {
            BigDecimal dc = BigDecimal.ONE;
            if ("o".equals(cfItem.getString("direction"))) {
                dc = dc.negate();
            }
            param[0] = cfItem.getLong("id");
            param[1] = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal")).multiply(dc);
            this.param.getVoucher2Cashflow().get(row.getLong("id")).add(cfItem.getLong("id"));
            if (suppItem != null) {
                // 判断次要是否生成
                boolean isdealactivity = cfItem.getBoolean("isdealactivity");
                boolean isPL = GLUtil.isPLAcct(row.getLong("entries.account.accounttype"));
                if (isPL && !isdealactivity) {
                    param[2] = suppItem.getLong("id");
                    param[3] = row.getBigDecimal("entries.debitlocal").subtract(row.getBigDecimal("entries.creditlocal"));
                    this.param.getVoucher2Cashflow().get(row.getLong("id")).add(suppItem.getLong("id"));
                } else if (!isPL && isdealactivity) {
                    param[2] = suppItem.getLong("id");
                    param[3] = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal"));
                    this.param.getVoucher2Cashflow().get(row.getLong("id")).add(suppItem.getLong("id"));
                }
            }
            param[5] = row.getLong("entryid");
            return true;
        }
        return false;
    }

    /**
     * Items with direction "o" subtract from cashtotalused and all others add to it; e.g. amount
     * 50 on an "o" item lowers it by 50. needDesign is raised once a profit-and-loss entry uses a
     * non-operating item, a non-profit-and-loss entry uses an operating item, or the item is null.
     * cashAmt[0] nets only operating items, using the same sign rule.
     */
    private void sumMainCfAmt(VoucherSaveValidatorParam cp, DynamicObject mainItem, boolean isPLAcct, BigDecimal mainCFAmt) {
        if (mainItem != null) {
            if (!cp.isHashMainCf()) {
                cp.setHashMainCf(true);
            }
            boolean in = true;
            if ("o".equals(mainItem.getString("direction"))) {
                cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
                in = false;
            } else {
                cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
            }
            boolean isDealactivity = mainItem.getBoolean("isdealactivity");
            if (!cp.isNeedDesign()) {
                if (isPLAcct) {
                    // 损益类非经营
                    if (!isDealactivity) {
                        cp.setNeedDesign(true);
                    }
                } else {
                    // 非损益类经营
                    if (isDealactivity) {
                        cp.setNeedDesign(true);
                    }
                }
            }
            if (isDealactivity) {
                cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCFAmt)
                        : cp.getCashAmt()[0].subtract(mainCFAmt);
            }
        } else {
            if (!cp.isNeedDesign()) {
                cp.setNeedDesign(true);
            }
        }
    }

    /**
     * Builds lookup keys from the entry's account, assistant group and debit/credit direction. The
     * main key is created with "1" and the supp key with "3"; otherwise they are identical.
     * Returns empty when the account long number is blank, so no lookup is made for that row.
     */
    private Optional<Tuple<PresetCashFlowItemParam, PresetCashFlowItemParam>> buildPresetParam(Row row, boolean onlySupp) {
        long accId = row.getLong("entries.account");
        String accLongNum = row.getString("entries.account.longnumber");
        if (StringUtils.isBlank(accLongNum)) {
            return Optional.empty();
        }

        long assGrpId = row.getLong("entries.assgrp");
        String assGrpVal = row.getString("entries.assgrp.value");
        String dc = row.getString("entries.entrydc");
        return onlySupp ? Optional.of(Tuple.create(null, PresetCashFlowItemParam.create(accId, accLongNum, assGrpId, assGrpVal, dc, "3")))
                : Optional.of(Tuple.create(PresetCashFlowItemParam.create(accId, accLongNum, assGrpId, assGrpVal, dc, "1"),
                PresetCashFlowItemParam.create(accId, accLongNum, assGrpId, assGrpVal, dc, "3")));
    }

    /**
     * 根据入参获取快捷生成的现金流量项目，不存在的不放入结果
     *
     * @param entryParamTable 由凭证分录ID和主次类型确定参数值
     * @return 以快捷码参数为键，对应的现金流量项目对象为值
     */
    private Map<PresetCashFlowItemParam, DynamicObject> loadPresetItem(Table<Long, PresetType, PresetCashFlowItemParam> entryParamTable) {
        // Keys from different entries can be equal, so distinct makes each key looked up only
        // once; nulls are dropped.
        List<PresetCashFlowItemParam> paramList = entryParamTable.values().stream()
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        // All keys are resolved against the batch group's organisation and account table, which is
        // why a batch never mixes groups.
        Map<PresetCashFlowItemParam, Long> presetCashFlowItemIdMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList,
                batch.getBatchGroup().getOrgId(), batch.getBatchGroup().getAccTabId());
        Map<Object, DynamicObject> itemIdDynMap = BusinessDataServiceHelper
                .loadFromCache(presetCashFlowItemIdMap.values().toArray(), "gl_cashflowitem");
        Map<PresetCashFlowItemParam, DynamicObject> result = new HashMap<>(presetCashFlowItemIdMap.size());
        for (Map.Entry<PresetCashFlowItemParam, Long> entry : presetCashFlowItemIdMap.entrySet()) {
            DynamicObject value = itemIdDynMap.get(entry.getValue());
            // Keys whose item fails to load from cache are left out, so callers see null for them.
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    /**
     * The voucher parameter starts as [main status, supp status, voucher id], and
     * CashFlowItemHelper.setCFStatus then works on it using the accumulated validation figures.
     */
    private Object[] buildVoucherParam(VoucherHead voucherHead) {
        Object[] param = new Object[]{
                voucherHead.getMainStatus(),
                voucherHead.getSuppStatus(),
                voucherHead.getId()
        };
        CashFlowItemHelper.setCFStatus(param, voucherHead.getVoucherSaveValidatorParam());
        return param;
    }
}
