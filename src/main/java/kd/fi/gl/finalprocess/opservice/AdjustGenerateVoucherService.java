/*
 * Builds period-end exchange-rate adjustment vouchers from a scheme's account balances and records
 * what was adjusted. generateVoucher wraps the scheme in an AdjustSchemeInfo and fills the voucher
 * header. It then walks the balance rows: each row whose currency has a rate gets a local-only
 * adjustment entry on the profit or loss voucher, that amount is summed per currency and P/L
 * assist group, and the row's balance is queued in adjustLog. The sums then become P/L entries.
 * writeBack must run afterwards on the same instance, because it turns adjustLog into
 * gl_adjustratelog records for the saved voucher ids.
 */
package kd.fi.gl.finalprocess.opservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.AdjustSchemeInfo;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocess.info.BalanceInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.ContextUtil;

public class AdjustGenerateVoucherService implements IGenerateVoucherService {

  /**
   * Pending adjustment records keyed by the scheme's primary key. addAdjustLog fills it during
   * generation and writeBack reads it.
   */
  private Map<Long, List<AmountInfo>> adjustLog = new HashMap<>(16);
  /**
   * Caps how many balance rows prepareAssvalData scans for assist group ids, and sets the initial
   * capacity of the two maps below.
   */
  private int ASSGRPID_SIZE = 20000;
  /**
   * Assist group id mapped to its raw assvals JSON, preloaded in bulk so getAssgrpKeyByPLAccount
   * can avoid a load per row.
   */
  private Map<Long, String> assVals = new HashMap<>(ASSGRPID_SIZE);
  /**
   * Concatenated flex values of a P/L-dimension subset mapped to the assist group id that
   * FlexService assigned to it in the batch save.
   */
  private Map<String, Long> val2new = new HashMap<>(ASSGRPID_SIZE);

  private AdjustSchemeInfo schemeInfo;

  /**
   * Shared per account-tenant cache for progress values. Callers put the amountScheme and
   * completeScheme counters under the page id, and this class writes the progress percentage.
   */
  private DistributeSessionlessCache progressCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId()
    + ":" + "FPCreateVoucher");

  @Override
  public List<VoucherInfo> generateVoucher(DynamicObject schemeDyn, OperateOption option) {
    // Must come first: every later step reads vouchers, rates, flex lists and balance sums from
    // schemeInfo.
    schemeInfo = new AdjustSchemeInfo(schemeDyn, option);
    constructVoucherHead();
    List<VoucherInfo> voucherInfos = constructVoucherEntities();
    return voucherInfos;
  }

  @Override
  public void writeBack(List<GenerateVoucherReslutInfo> genreateSuccessResults) {
    // Collects one log record per queued AmountInfo for each successful voucher id of each result,
    // then saves them all in a single call.
    List<DynamicObject> adjustLogDyns = new ArrayList<>(10);
    for (GenerateVoucherReslutInfo generateVoucherReslutInfo : genreateSuccessResults) {
      List<Object> successPkIds = generateVoucherReslutInfo.getVoucherSaveResult().getSuccessPkIds();
      Set<DynamicObject> schemes = generateVoucherReslutInfo.getScheme2voucherInfos().keySet();
      for (Object voucherId : successPkIds) {
        for (DynamicObject scheme : schemes) {
          // adjustLog is keyed by the scheme's pk value and looked up here by its id field.
          // Schemes with no queued rows add nothing.
          List<AmountInfo> logInfos = adjustLog.get(scheme.getLong("id"));
          if (logInfos == null || logInfos.isEmpty()) {
            continue;
          }
          for (AmountInfo logInfo : logInfos) {
            DynamicObject adjustLogDyn = BusinessDataServiceHelper.newDynamicObject("gl_adjustratelog");
            adjustLogDyn.set("account_id", logInfo.getAccountId());
            adjustLogDyn.set("assgrp_id", logInfo.getAssgrpId());
            adjustLogDyn.set("currency_id", logInfo.getCrrencyId());
            adjustLogDyn.set("measureunit_id", logInfo.getUnitId());
            adjustLogDyn.set("endfor", logInfo.getOriAmount());
            adjustLogDyn.set("endlocal", logInfo.getLocAmount());
            // Links the log row to the saved voucher. If a result has two successful vouchers
            // (adjustment and loss), each queued row is written once per voucher.
            adjustLogDyn.set("voucherid", voucherId);
            adjustLogDyns.add(adjustLogDyn);
          }
        }
      }
    }
    SaveServiceHelper.save(adjustLogDyns.toArray(new DynamicObject[0]));
  }

  /**
   * Fills the header of the adjustment voucher held in schemeInfo in place. Booked date equals
   * business date, status is "A", there are no attachments and the source type is "2".
   */
  private VoucherInfo constructVoucherHead() {
    // 凭证头
    VoucherInfo voucherInfo = schemeInfo.getVoucherInfo();

    voucherInfo.setDesc(schemeInfo.getVoucherDesc());
    Date bizDate = schemeInfo.getBizDate();
    voucherInfo.setBizDate(bizDate);
    voucherInfo.setBookedDate(bizDate);
    voucherInfo.setPeriod(schemeInfo.getPeriodDyn().getLong("id"));
    voucherInfo.setCreator(ContextUtil.getUserId());
    voucherInfo.setAttachMent(0);
    voucherInfo.setStatus("A");
    voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
    voucherInfo.setBookType(schemeInfo.getAccountBookInfo().getBookTypeId());
    voucherInfo.setVoucherType(schemeInfo.getVoucherTypeId());
    voucherInfo.setSourceType("2");
    voucherInfo.setOrg(schemeInfo.getOrgId());

    // Resolves the ids set above into referenced objects, so it runs after all setters.
    voucherInfo.loadRefence();
    return voucherInfo;
  }

  /**
   * Creates adjustment entries row by row, then P/L entries from the summed amounts, and returns
   * only vouchers that have entries. The loss voucher is returned only when the scheme splits
   * profit and loss.
   */
  private List<VoucherInfo> constructVoucherEntities() {
    // 获取科目余额
    DataSet dataSet = schemeInfo.getBalance();
    // The try-with-resources closes the balance DataSet on every exit, including both exceptions
    // thrown below.
    try (DataSet ds = dataSet) {
      if (ds == null || !ds.hasNext()) {
        throw new GLException(GLErrorCode.common, String.format(
                ResManager.loadKDString("%s：当前方案期末调汇类科目余额为零，不需要期末调汇",
                    "AdjustGenerateVoucherService_0", "fi-gl-opplugin"), schemeInfo.getNumber()));
      }
      // 预先批量准备辅助核算数据
      boolean enCache = Boolean.parseBoolean(System.getProperty("fi.gl.adjust.prepareflex", "true"));
      if (enCache) {
        prepareAssvalData(assVals, val2new, dataSet);
      }
      // The copy is iterated only to count the rows for the progress percentage, because the
      // original is still needed for the main loop.
      DataSet copyDataSet = dataSet.copy();
      List<String> rowTotal = new ArrayList<>(8);
      copyDataSet.forEach((m) -> {
        rowTotal.add(m.getString("accountid"));
      });

      Long finish = 0L;
      final String pageId = schemeInfo.getPageId();

      // Both counters must already be in the cache as numeric strings. A missing key makes
      // Long.valueOf throw.
      Long amountScheme =  Long.valueOf((String) progressCache.get(pageId + "amountScheme"));
      Long completeScheme = Long.valueOf((String) progressCache.get(pageId + "completeScheme"));
      for (Row row : dataSet) {
        // 预生成调汇凭证分录：调整分录、损益分录
        preCreateAdjustEntry(row);
        finish ++;

        // Every 500 rows, progress = finished schemes' share plus this scheme's row share, using
        // long division. Example: amountScheme 4, completeScheme 1, 2000 rows, finish 1000 gives
        // 100/4 + 1000*100/2000/4 = 25 + 12 = 37.
        if (finish % 500 == 0 ) {
          setProgressCache(pageId + "progress", completeScheme == 0L
                  ?  String.valueOf(finish *100/rowTotal.size() / amountScheme) :
                  String.valueOf(completeScheme * 100 /amountScheme + (finish *100/rowTotal.size() / amountScheme)));
        }
      }
      // After the loop, progress is set to the end of this scheme's share. With the numbers above,
      // (1+1)*100/4 = 50.
      setProgressCache(pageId + "progress", String.valueOf((completeScheme+1) * 100 / amountScheme));
    }

    // No adjustment or loss entry means every rate-bearing row produced a zero local difference.
    if (schemeInfo.getVoucherInfo().getEntries().isEmpty() && schemeInfo.getLossVoucherInfo().getEntries().isEmpty()) {
      throw new GLException(GLErrorCode.common, String.format(
              ResManager.loadKDString("%s：当前核算组织期末调汇类科目汇率未发生变化，不需要期末调汇",
                  "AdjustGenerateVoucherService_1", "fi-gl-opplugin"), schemeInfo.getNumber()));
    }

    // P/L entries are built only after all rows are processed, because they come from the
    // completed per-key sums.
    preCreatePLEntries();

    List<VoucherInfo> voucherInfos = new ArrayList<>();
    if (!schemeInfo.getVoucherInfo().getEntries().isEmpty()) {
      voucherInfos.add(schemeInfo.getVoucherInfo());
    }
    if (schemeInfo.isSplitProfitAndLoss() && !schemeInfo.getLossVoucherInfo().getEntries().isEmpty()) {
      voucherInfos.add(schemeInfo.getLossVoucherInfo());
    }
    return voucherInfos;
  }

  /**
   * Scans the first 20001 balance rows and collects positive assist group ids. It loads their
   * assvals, and for each one builds the subset of dimensions used by the P/L account(s). It
   * batch-saves those subsets and records the returned ids in val2new.
   */
  private void prepareAssvalData(Map<Long, String> assVals, Map<String, Long> val2new, DataSet ds) {
    Set<Long> assgrpIds = new HashSet<>(ASSGRPID_SIZE);
    int i = 1;
    for (Row row : ds.copy()) {
      long assgrp = row.getLong("assgrp");
      if (assgrp > 0) {
        assgrpIds.add(assgrp);
      }
      // The check runs after the add, so the row that pushes i past 20000 is still included.
      if (i > ASSGRPID_SIZE) {
        break;
      }
      i++;
    }
    if (assgrpIds.size() > 0) {
      QFilter fids = new QFilter("id", "in", assgrpIds);
      DynamicObject[] asss = BusinessDataServiceHelper.load("gl_assist", "id, assvals", new QFilter[]{fids});
      List<FlexEntireData> flexEntires = new ArrayList<>(assgrpIds.size());
      for (DynamicObject ass : asss) {
        String assVal = ass.getString("assvals");
        assVals.put(ass.getLong("id"), assVal);
        // When split, only the profit account's dimensions are pre-saved. Otherwise the loss and
        // profit subsets are each pre-saved if that account has dimensions.
        if (schemeInfo.isSplitProfitAndLoss()) {
          flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal, schemeInfo.getProfitAccountFlexs())));
        } else {
          if (!schemeInfo.getLossAccountFlexs().isEmpty()) {
            flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal, schemeInfo.getLossAccountFlexs())));
          }
          if (!schemeInfo.getProfitAccountFlexs().isEmpty()) {
            flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal, schemeInfo.getProfitAccountFlexs())));
          }
        }
      }
      if (!flexEntires.isEmpty()) {
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        FlexService.batchSaveFlexData(mainEntity, flexEntires);
        for (FlexEntireData entry : flexEntires) {
          // Indexes the newly saved ids by their concatenated values, matching the key that
          // getAssgrpKeyByPLAccount builds later.
          val2new.put(entry.concatFlexData(), entry.getId());
        }
      }
    }
  }

  /**
   * 预生成调汇凭证分录
   *
   * @param row
   */
  private void preCreateAdjustEntry(Row row) {
    // Computes the local-currency difference between revaluing endfor at the scheme rate and the
    // booked endlocal. It then picks the loss or profit side and creates the adjustment entry. The
    // row is logged only when an entry was actually created.
    long currencyId = row.getLong("currency");

    // 期末调汇汇率表中没有本币,跳过
    ExchangeRate rate = (ExchangeRate) schemeInfo.getCurrency2rate().get(currencyId);
    if (rate == null) {
      return;
    }

    AmountInfo amountInfo = new AmountInfo();
    // 借贷方向
    String dc = row.getString("acctdc");
    amountInfo.setRate(rate.getValue());

    Long accountId = row.getLong("accountid");
    amountInfo.setAccountId(accountId);
    Long assgrpId = row.getLong("assgrp");
    amountInfo.setAssgrpId(assgrpId);
    amountInfo.setCrrencyId(currencyId);
    Long unitId = row.getLong("measureunit");
    amountInfo.setUnitId(unitId);

    BigDecimal dcDecimal = row.getBigDecimal("acctdc");
    BigDecimal oriAmount = row.getBigDecimal("endfor");
    BigDecimal locAmount = row.getBigDecimal("endlocal");

    // The logged balances are sign-applied by direction. Example: endlocal 700 with acctdc -1 logs
    // -700.
    BigDecimal locBal = locAmount.multiply(dcDecimal);
    BigDecimal oriBal = oriAmount.multiply(dcDecimal);

    // 调汇后本币 - 原本币
    locAmount = rate.getRateType().getRateCalculator()
        .calLocAmount(rate.getValue(), oriAmount, schemeInfo.getBaseCurrencyAmtPrecision())
        .subtract(locAmount);
    // 调整分录的金额借贷方向以余额表为标准
    boolean isLoss = "-1".equals(dc) && locAmount.signum() > 0
        || "1".equals(dc) && locAmount.signum() < 0;
    // 是否反向调汇
    if (schemeInfo.isReverse()) {
      // Reversal flips only the entry direction, not the loss/profit choice.
      dc = "1".equals(dc) ? "-1" : "1";
    }
    amountInfo.setDc(dc);
    if ("-1".equals(dc)) {
      // For credit entries the difference is negated. A credit-balance rise of +10 becomes a -10
      // credit entry.
      locAmount = locAmount.negate();
    }

    amountInfo.setLocAmount(locAmount);
    // Adjustment entries carry no original-currency amount; only local currency is corrected.
    amountInfo.setOriAmount(BigDecimal.ZERO);

    // 创建调整分录
    if (preCreateAdjustVoucherEntry(isLoss, amountInfo)) {
      // 插入期末调汇记录
      addAdjustLog(accountId, assgrpId, currencyId, row.getLong("measureunit"), oriBal, locBal);
    }

  }

  /**
   * 预创建调整分录
   *
   * @param isLoss
   * @param amount
   * @return
   */
  private boolean preCreateAdjustVoucherEntry(boolean isLoss, AmountInfo amount) {
    // The key is computed before the entry is created. Computing it may save new flex data even
    // when the entry is then skipped for being zero.
    String key = getSumKey(isLoss, amount);

    if (isLoss) {
      // The summed amount is added only when an entry was created, so zero differences affect
      // neither the P/L sums nor the log.
      AmountInfo usedAmount = createSingleVoucherEntry(schemeInfo.getLossVoucherInfo(), amount);
      if (usedAmount != null) {
        schemeInfo.getSumByCurrencyLossBalance().update(amount, key);
        return true;
      }
    } else {
      AmountInfo usedAmount = createSingleVoucherEntry(schemeInfo.getVoucherInfo(), amount);
      if (usedAmount != null) {
        schemeInfo.getSumByCurrencyProfitBalance().update(amount, key);
        return true;
      }
    }

    return false;
  }

  /**
   * 生成损益分录的key，用于汇总合并损益分录
   *
   * @param isLoss
   * @param amount
   * @return
   */
  private String getSumKey(boolean isLoss, AmountInfo amount) {
    // Produces "currencyKey-assgrpKey", for example "7-0" for currency 7 with no P/L assist group.
    // preCreatePLEntry splits it back on "-".
    Long assgrpId = getAssgrpIdKey(isLoss, amount);
    Long currencyId = amount.getCrrencyId();
    String currencyKey = String.valueOf(currencyId);

    // 当前损益科目币别不在期末调汇科目币别记录中，则使用本币，key格式：币别ID-损益分录辅助核算组ID
    if (isLoss) {
      // If the loss or profit account does not carry this currency, the sum falls under the base
      // currency instead.
      if (!schemeInfo.existsCurrencyIdInLossAccountCurrencyIds(currencyId)) {
        currencyKey = String.valueOf(schemeInfo.getBaseCurrencyId());
      }
    } else {
      if (!schemeInfo.existsCurrencyIdInProfitAccountCurrencyIds(currencyId)) {
        currencyKey = String.valueOf(schemeInfo.getBaseCurrencyId());
      }
    }

    return String.join("-", currencyKey, String.valueOf(assgrpId));
  }

  /**
   * 方案指定了损益分录辅助核算则直接使用，
   * 否则按损益科目的核算维度从原辅助核算中截取，无辅助核算返回0
   *
   * @param isLoss
   * @param amount
   * @return
   */
  private Long getAssgrpIdKey(boolean isLoss, AmountInfo amount) {
    Long assgrpId = amount.getAssgrpId();

    if (isLoss) {
      // A scheme-level assist group takes priority over anything derived from the row's own assist
      // group.
      if (schemeInfo.getLossAssgrpId() > 0L) {
        return schemeInfo.getLossAssgrpId();
      }
      if (assgrpId > 0L) {
        // 获取最新的辅助核算ID
        return getAssgrpKeyByPLAccount(assgrpId, schemeInfo.getLossAccountFlexs());
      }
    } else {
      if (schemeInfo.getProfitAssgrpId() > 0L) {
        return schemeInfo.getProfitAssgrpId();
      }
      if (assgrpId > 0L) {
        return getAssgrpKeyByPLAccount(assgrpId, schemeInfo.getProfitAccountFlexs());
      }
    }

    return 0L;
  }

  private Long getAssgrpKeyByPLAccount(Long assgrpId, List<String> plFlexs) {
    // Returns 0 when the P/L account has no dimensions, when the assvals are blank, or when none
    // of the row's dimensions belong to the P/L account.
    if (!plFlexs.isEmpty()) {
      String flexVal = assVals.get(assgrpId);
      if (Objects.isNull(flexVal)) {
        // Falls back to a per-thread cached load for ids not preloaded, such as rows beyond the
        // scan cap or runs with preloading disabled.
        flexVal = getFlexValByAssgrpIdFromCache(assgrpId);
      }
      if (StringUtils.isNotBlank(flexVal)) {
        Map<String, Object> flexValMap = SerializationUtils.fromJsonString(flexVal, Map.class);
        Map<String, Object> newValueMap = flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
            .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
        if (!newValueMap.isEmpty()) {
          FlexEntireData flexEntireData = ReciprocalUtils.buildFlexEntireData(newValueMap);
          // Reuses an id from the batch save when the same dimension values were pre-saved.
          // Otherwise it saves the subset now and returns the new id, which is not added to
          // val2new.
          Long newAssgrpId = val2new.get(flexEntireData.concatFlexData());
          if (newAssgrpId != null && newAssgrpId > 0) {
            return newAssgrpId;
          }
          MainEntityType mainEntity = new MainEntityType();
          mainEntity.setAlias("T_GL_ASSIST");
          mainEntity.setDBRouteKey("gl");
          return FlexService.saveFlexData(mainEntity, flexEntireData);
        }
      }
    }

    return 0L;
  }

  private Map<String, Object> getAssgrpValByPLAccount(String flexVal, List<String> plFlexs) {
    if (!plFlexs.isEmpty() && StringUtils.isNotBlank(flexVal)) {
      Map<String, Object> flexValMap = SerializationUtils.fromJsonString(flexVal, Map.class);
      Map<String, Object> newValueMap = flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
          .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
      return newValueMap;
    }
    // Returns an empty map when the account has no dimensions or the JSON is blank. When the
    // account has dimensions but the JSON has none of them, the filtered map is also empty.
    return Collections.EMPTY_MAP;
  }

  private String getFlexValByAssgrpIdFromCache(Long assgrpId) {
    String threadCacheKey = String.join("-", getClass().getName(), "assist", String.valueOf(assgrpId));
    // Scoped to the current thread and keyed by class name and id. A missing assist record yields
    // "", which later makes the caller return 0.
    return (String) ThreadCache.get(threadCacheKey, () -> {
      DynamicObject assistDyn = BusinessDataServiceHelper.loadSingleFromCache(
          "gl_assist", "assvals", new QFilter("id", "=", assgrpId).toArray());
      return assistDyn == null ? "" : assistDyn.getString("assvals");
    });
  }

  private void preCreatePLEntries() {
    // When split, profit sums go to the adjustment voucher on the profit account and loss sums go
    // to the loss voucher on the loss account.
    if (schemeInfo.isSplitProfitAndLoss()) {
      preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance().getBalances(), schemeInfo.getVoucherInfo(), schemeInfo.getProfitAccountId());
      preCreatePLEntries(schemeInfo.getSumByCurrencyLossBalance().getBalances(), schemeInfo.getLossVoucherInfo(), schemeInfo.getLossAccountId());
    } else {
      // 不拆分直接生成到调整科目上
      preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance().getBalances(), schemeInfo.getVoucherInfo(), schemeInfo.getProfitAccountId());
    }
  }

  /**
   * 预生成损益分录
   *
   * @param balances
   * @param voucherHead
   * @param accountId
   */
  private void preCreatePLEntries(Map<String, BalanceInfo> balances, VoucherInfo voucherHead, Long accountId) {
    balances.forEach((k, v) -> {
      // k = currencyId + - + assgrpId
      // v ,汇总金额
      preCreatePLEntry(voucherHead, k, v, accountId);
    });
  }

  private void preCreatePLEntry(VoucherInfo voucherHead, String k, BalanceInfo v, Long accountId) {
    // k = currencyId + - + assgrpId
    String[] split = k.split("-");

    // Ids are non-negative, so the key contains exactly one "-" separator.
    Long currencyId = Long.valueOf(split[0]);
    Long assgrpId = Long.valueOf(split[1]);

    // Defaults to a direct rate of 1 for the base currency, or for a currency with no scheme rate.
    ExchangeRate rate = new ExchangeRate();
    rate.setDirectRate(BigDecimal.ONE);
    if (!schemeInfo.getBaseCurrencyId().equals(currencyId)) {
      rate = schemeInfo.getCurrency2rate().get(currencyId) == null ? rate : (ExchangeRate) schemeInfo.getCurrency2rate().get(currencyId);
    }
    // Example: a sum of 12.345 at precision 2 becomes 12.35.
    BigDecimal endLocalSum = v.getEndLocalSum()
        .setScale(schemeInfo.getBaseCurrencyAmtPrecision(), RoundingMode.HALF_UP);

    AmountInfo amountInfo = new AmountInfo();
    amountInfo.setAccountId(accountId);
    amountInfo.setAssgrpId(assgrpId);
    amountInfo.setCrrencyId(currencyId);
    amountInfo.setRate(rate.getValue());
    RecordDirection directionToRecord = schemeInfo.getPLAccountRecordDirection();
    int recordDirection = directionToRecord.value;
    // In self-adapted mode a positive sum is booked as credit ("-1") and any other sum as debit
    // ("1"), each with the absolute amount.
    int selfAdaptedDirection = Integer.parseInt(endLocalSum.signum() > 0 ? "-1" : "1");
    int directionReadyToRecord = selfAdaptedDirection;
    BigDecimal amtReadyToRecord = endLocalSum.abs();
    // A fixed direction keeps its side. The amount is negated when the self-adapted side differs:
    // a 12.35 credit forced to debit becomes -12.35 on the debit side.
    if (!directionToRecord.ifSelfAdapted()) {
      directionReadyToRecord = recordDirection;
      boolean isSame = selfAdaptedDirection * recordDirection > 0;
      amtReadyToRecord = isSame? amtReadyToRecord: amtReadyToRecord.negate();
    }
    amountInfo.setDc(directionReadyToRecord + "");
    amountInfo.setLocAmount(amtReadyToRecord);
    amountInfo.setOriAmount(BigDecimal.ZERO);

    // 创建损益分录
    createSingleVoucherEntry(voucherHead, amountInfo);
  }

  private AmountInfo createSingleVoucherEntry(VoucherInfo voucherHead, AmountInfo amount) {
    // Returns null without creating an entry when local amount, original amount and quantity are
    // all zero. Callers use null to mean no entry was made.
    if (amount.getLocAmount().signum() == 0 && amount.getOriAmount().signum() == 0 && amount.getQty().signum() == 0) {
      return null;
    }
    VoucherEntryInfo voucherEntry = voucherHead.createNewEntry();
    voucherEntry.setDesc(schemeInfo.getVoucherDesc());
    voucherEntry.setAccount(amount.getAccountId());
    voucherEntry.setAssgrp(amount.getAssgrpId());
    voucherEntry.setCurency(amount.getCrrencyId());
    voucherEntry.setLocRate(amount.getRate());
    voucherEntry.setUnit(amount.getUnitId());
    voucherEntry.setQty(amount.getQty());

    String dc = amount.getDc();
    voucherEntry.setEntryDC(dc);

    // "1" places the local amount in the first argument of setLocAmt and any other direction in
    // the second. The original amount is always zero.
    if ("1".equals(dc)) {
      voucherEntry.setLocAmt(amount.getLocAmount(), BigDecimal.ZERO);
      voucherEntry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
    } else {
      voucherEntry.setLocAmt(BigDecimal.ZERO, amount.getLocAmount());
      voucherEntry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
    }
    return amount;
  }

  /**
   * 插入期末调汇记录
   *
   * @param accountId
   * @param assgrpId
   * @param currencyId
   * @param measureunitId
   * @param endfor
   * @param endlocal
   */
  private void addAdjustLog(long accountId, long assgrpId, long currencyId, long measureunitId, BigDecimal endfor,
      BigDecimal endlocal) {
    AmountInfo amountInfo = new AmountInfo();
    amountInfo.setAccountId(accountId);
    amountInfo.setAssgrpId(assgrpId);
    amountInfo.setCrrencyId(currencyId);
    amountInfo.setUnitId(measureunitId);
    amountInfo.setLocAmount(endlocal);
    amountInfo.setOriAmount(endfor);

    // Keyed by the scheme's primary key, which writeBack later looks up by the scheme's id field.
    long dataEntityId = (long) schemeInfo.getDataEntity().getPkValue();

    // Creates the scheme's list the first time it is needed, then appends, so rows keep processing
    // order.
    adjustLog.compute(dataEntityId, (k, v) -> {
      if (v == null) {
        v = new ArrayList<>();
      }
      v.add(amountInfo);
      return v;
    });
  }

  private void setProgressCache(String key, String value){
    // Overwrites the previous value, so readers only ever see the latest percentage.
    progressCache.put(key, value);
  }
}
