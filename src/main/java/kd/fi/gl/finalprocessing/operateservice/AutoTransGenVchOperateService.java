/*
 * Builds one period-end auto-transfer voucher from a gl_autotrans scheme. initField wraps the
 * scheme, and constructVoucher fills the voucher header and then calls createVoucherEntries. That
 * method first runs the row parsers and resolves each scheme row's leaf accounts into instance
 * maps. It then makes transfer-out entries, then transfer-in entries that read the transfer-out
 * totals, then remainder entries that balance debit against credit, and finally sorts and merges
 * the entries. The maps are filled in that order and read by later steps, so the steps cannot be
 * reordered. afterSaveVoucher links the saved vouchers back to their scheme through
 * gl_voucherrelation records.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.BalanceInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.autotrans.FinalProcessAssgrp.AssgrpValues;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.constant.basedata.MeasureUnitConstant;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.entrysort.EntrySortFactory;
import kd.fi.gl.finalprocess.entrysort.IVoucherEntrySort;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntryRow;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransAssgrpExpParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransBcmFormulaParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransCurrencyParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransFormulaValueParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransPercentExpParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransRptExpParser;
import kd.fi.gl.finalprocessing.parser.result.AutoTransDataFormula;
import kd.fi.gl.finalprocessing.validate.AutoTransGenVchValidator;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AssgrpRelationUtil;
import kd.fi.gl.util.ExcelUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Every field below is rebuilt by initField, parseExp or createVoucherEntries, so its contents
 * belong to the scheme most recently initialised on this instance. The account-keyed caches
 * accountId2dc, accountId2opAccountIds and accountId2flexs are only added to, never cleared here.
 */
public class AutoTransGenVchOperateService extends AbstractFinalProcessingOperateService {

    /**
     * Logs the amounts split per scheme row, the finished voucher and errors raised while reading
     * Excel amounts.
     */
    private static final Log logger = LogFactory.getLog(AutoTransGenVchOperateService.class);

    /**
     * Wraps the scheme data entity and the operate option. It supplies the voucher head, the
     * account book, the current period, the base currency, the account table and the exchange
     * table.
     */
    private AutoTransGenVchInfo schemeInfo;

    /**
     * Built from autoTransScheme in initField. It gives the account filter for the versioned
     * account table used in the leaf search, and the account table id used for transfer-out
     * balance queries.
     */
    private AutoTransService autoTransService;

    /**
     * Used by getAccountOnCurPeriod to check that the organisation can still use a row's account
     * before the account is resolved.
     */
    AutoTransScheme autoTransScheme;

    /**
     * Entity that afterSaveVoucher loads again by scheme id to write voucher relations.
     */
    private final static String entityName = "gl_autotrans";

    /**
     * Row identifier that joins a scheme row to its entries in every row-keyed map, such as
     * row2accountIds, row2assgrp and row2percent. The Excel settings are also looked up by this
     * key.
     */
    private final static String Key_RowId = "autorowid";

    /**
     * Assist dimension mode of a row. "2" spreads amounts over the row's configured combination
     * ids (getHgIds). "1" derives combinations from the source data, either transfer-out
     * combinations or Excel and report values.
     */
    private final static String Key_AssgrpType = "assisttranstype";

    /**
     * Data source code of a row. The three preCreate passes each act on their own subset of codes
     * and ignore the rest.
     */
    private final static String Key_DataType = "datasourcetype";

    private final static String Key_CurrencyId = "currencyid_id";

    private final static String Key_UnitId = "measureunitid_id";

    /**
     * Nested property giving the amount precision of the row currency. It is used as the
     * original-amount scale when applying percentages and splitting Excel or report totals.
     */
    private final static String Key_CurrencyScale = "currencyid.amtprecision";

    /**
     * Used both for the scheme row's direction setting (blank or "0" means automatic, "1" debit,
     * "-1" credit) and for an account's balance direction read from bd_accountview.
     */
    private final static String Key_DcType = "dc";

    private final static String KEY_SEQ = "seq";

    /**
     * Maps a row id to the leaf account ids the row posts to or reads from. It is built by
     * getRowIdAndLeafActMap before any amounts are computed.
     */
    private Map<String, Set<Long>> row2accountIds;

    /**
     * Transfer-in rows whose accounts were paired one-to-one with transfer-out accounts. It stays
     * null until leaf-to-leaf matching pairs at least one account, and getTransInAmountInfos uses
     * it to pick the per-account path.
     */
    private Set<String> sameNumberInRow;

    /**
     * Leaf account number per id, used to compare transfer-out and transfer-in numbers below the
     * first level. It is cleared at the start of each entry build.
     */
    private Map<Long, String> accountId2number = new HashMap<>();

    /**
     * Balance direction per leaf account, filled during the leaf search. handleDcByScheme loads
     * the account from cache when an id is missing here.
     */
    private Map<Long, BigDecimal> accountId2dc = new HashMap<>();

    /**
     * Maps a transfer-in leaf account to the transfer-out leaf accounts whose numbers matched it.
     * Its key set decides which transfer-in accounts survive one-to-one matching.
     */
    private Map<Long, Set<Long>> accountId2opAccountIds = new HashMap<>();

    /**
     * Flex field names of each leaf account's assist dimensions. They limit which transfer-out
     * dimension values are carried into a transfer-in combination and which extra values must be
     * added.
     */
    private Map<Long, Set<String>> accountId2flexs = new HashMap<>();

    /**
     * Per-row assist dimension configuration: combination ids, a combination DataSet, and
     * configured values per flex field or dimension number.
     */
    private Map<String, FinalProcessAssgrp> row2assgrp;

    private Map<String, AutoTransDataFormula> row2formula;

    /**
     * Report formula output. It is not keyed by row but holds the maps "dimensions", "entryrows",
     * "entryfixrows" and "dimMap" that getRptExpValue reads.
     */
    private Map<String, Object> rptReturnData;

    /**
     * Rate per row id. It is multiplied into report and Excel amounts to get local amounts, and is
     * also handed to DynamicEntryRow through the init context.
     */
    private Map<String, BigDecimal> row2rate;

    /**
     * Dimension values of each transfer-out combination id, built only after all transfer-out
     * entries exist, because its keys come from the transfer-out balance totals.
     */
    private Map<Long, FlexEntireData> transOutAssgrp2FlexEntries;

    /**
     * Percentage per row id. A missing entry is passed to multiplyPercent as zero.
     */
    private Map<String, BigDecimal> row2percent;

    /**
     * Computed formula amount keyed by row id plus "_IN" or "_OUT", read by getBCMFormulaValue.
     */
    private Map<String, BigDecimal> row2bcmFormulaCalculateInfo;

    /**
     * 解析数据源表达式
     */
    private void parseExp() {

        // Each parser reads schemeInfo and returns its own map. They must all run before any row
        // is processed, because every amount method reads these fields and would otherwise see
        // results from an earlier scheme or null.
        AutoTransAssgrpExpParser assgrpExpParser = new AutoTransAssgrpExpParser(schemeInfo);
        row2assgrp = assgrpExpParser.parse();

        AutoTransFormulaValueParser formulaValueParser = new AutoTransFormulaValueParser(schemeInfo);
        row2formula = formulaValueParser.parse();

        AutoTransCurrencyParser currencyParser = new AutoTransCurrencyParser(schemeInfo);
        row2rate = currencyParser.parse();

        AutoTransPercentExpParser percentExpParser = new AutoTransPercentExpParser(schemeInfo);
        row2percent = percentExpParser.parse();

        AutoTransRptExpParser rptExpParser = new AutoTransRptExpParser(schemeInfo);
        rptReturnData = rptExpParser.parse();

        // Its keys carry a direction suffix, so one row id can hold both a transfer-out and a
        // transfer-in value.
        AutoTransBcmFormulaParser bcmFormulaParser = new AutoTransBcmFormulaParser(schemeInfo);
        row2bcmFormulaCalculateInfo = bcmFormulaParser.parse();
    }

    /**
     * Entries are produced in three passes over the same rows. Transfer-in rows of type "1" read
     * transOutSumInfo, which is complete only after the first pass. Remainder rows need both
     * totals, so they run after the second pass. Every entry is created on the single voucher head
     * from schemeInfo, which constructVoucherHead has already filled.
     */
    private List<VoucherInfo> createVoucherEntries() {
        VoucherInfo voucherHead = schemeInfo.getVoucherInfo();
        DynamicObject scheme = schemeInfo.getDataEntity();
        DynamicObjectCollection schemeEntries = scheme.getDynamicObjectCollection("autotransentry");

        // 解析数据源
        parseExp();

        // 按方案行取末级科目
        accountId2number.clear();
        // Resolved once per build. The org comes from the voucher head, so the head must be filled
        // before this call.
        row2accountIds = getRowIdAndLeafActMap(voucherHead.getOrg(), schemeEntries);

        // Separate accumulators: transfer-out entries update the first, and every transfer-in and
        // remainder entry updates the second.
        BalanceInfo transOutSumInfo = new BalanceInfo();
        BalanceInfo transInSumInfo = new BalanceInfo();

        // 转出方案行生成凭证分录
        for (DynamicObject schemeRow : schemeEntries) {
            preCreateTransOutVoucherEntry(voucherHead, schemeRow, transOutSumInfo);
        }

        Map<Long, BigDecimal> assgrp2balancne = transOutSumInfo.getAssgrp2balancne();
        // Decodes every transfer-out combination into its dimension values, so transfer-in rows in
        // "1" mode can rebuild matching combinations for their own accounts.
        transOutAssgrp2FlexEntries = parseTransOutAssgrp(assgrp2balancne.keySet());
        // 转入方案行生成凭证分录
        for (DynamicObject schemeRow : schemeEntries) {
            // Both calls run for every row, and each returns early for data source codes it does
            // not handle, so each row is processed by at most one of them.
            preCreateExpTransInVoucherEntry(voucherHead, schemeRow, transInSumInfo);
            preCreateTransInVoucherEntry(voucherHead, schemeRow, transOutSumInfo, transInSumInfo);
        }
        // 剩余转入
        for (DynamicObject schemeRow : schemeEntries) {
            // Runs after every transfer-in row is posted, so the debit and credit difference it
            // balances already includes those entries.
            preCreateRemainTransInVoucherEntry(voucherHead, schemeRow, transOutSumInfo, transInSumInfo);
        }

        // Sorting comes before merging. The merge keeps the first entry for each key in insertion
        // order, so the sorted order survives.
        orderByEntry();
        combineVchEntry(voucherHead);

        List<VoucherInfo> list = new ArrayList<>();
        // Exactly one voucher is returned per scheme run.
        list.add(voucherHead);
        return list;
    }

    /// 预创建转出凭证分录
    private void preCreateTransOutVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, BalanceInfo transOutSumInfo) {

        List<AmountInfo> amountInfos = null;
        // 按数据源类型取值
        String dataType = schemeRow.getString(Key_DataType);
        // Codes not listed leave amountInfos null, so transfer-in and remainder rows produce
        // nothing here. "12" is served by getBCMFormulaValue with the "_OUT" suffix.
        switch (dataType) {
            case "5":// 标准公式
                amountInfos = getFormulaValue(schemeRow);
                break;
            case "8":// 取数公式
                amountInfos = getRptExpValue(schemeRow);
                break;
            case "10":// Excel公式
                amountInfos = getExcelValue(schemeRow);
                break;
            case "3":// 当期借方发生额
            case "4":// 当期贷方发生额
            case "2":// 期末合计
                amountInfos = getTransOutAmountInfos(schemeRow);
                break;
            case "12":
                amountInfos = getBCMFormulaValue(schemeRow);
                break;
        }

        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }

        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transOutSumInfo);
    }

    /**
     * Serves both directions: "12" in the transfer-out pass and "13" in the formula transfer-in
     * pass. The precomputed total is split evenly over the row's leaf accounts and, in mode "2",
     * over its configured combinations.
     */
    private List<AmountInfo> getBCMFormulaValue(DynamicObject schemeRow) {
        List<AmountInfo> amountInfoList = new LinkedList<>();
        // The suffix must match the key built by the formula parser. For example, row "r1" with
        // code 13 reads "r1_IN", and with code 12 reads "r1_OUT".
        String transDir = schemeRow.getString("datasourcetype").equals("13") ? "_IN" : "_OUT";
        String bcmFormula = schemeRow.getString(AutoTransConstant.Entry_AMT_FORMULA.key);
        // An empty formula returns an empty list, which the caller treats as nothing to post.
        if (StringUtils.isEmpty(bcmFormula)) return amountInfoList;

        Set<Long> assgrpIds = null;
        String rowId = schemeRow.getString(AutoTransGenVchOperateService.Key_RowId);
        // Only mode "2" spreads over configured combinations. Otherwise assgrpIds stays null and
        // the split uses combination 0.
        if ("2".equals(schemeRow.getString(Key_AssgrpType))) {
            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            if (finalProcessAssgrp != null) {
                assgrpIds = finalProcessAssgrp.getHgIds();
            }
        }
        amountInfoList = splitAmountByRowAccountsAndAssgrps(row2bcmFormulaCalculateInfo.get(rowId + transDir), schemeRow,
                row2accountIds.get(rowId), assgrpIds);
        return amountInfoList;
    }

    /// 预创建转入凭证分录
    private void preCreateExpTransInVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, BalanceInfo transInSumInfo) {

        List<AmountInfo> amountInfos = null;
        // 从数据源类型是公式取值
        String dataType = schemeRow.getString("datasourcetype");
        // Handles only the formula-like codes on the transfer-in side. "13" reads the "_IN"
        // suffixed value in getBCMFormulaValue.
        switch (dataType) {
            case "6":// 标准公式
                amountInfos = getFormulaValue(schemeRow);
                break;
            case "9":// 取数公式
                amountInfos = getRptExpValue(schemeRow);
                break;
            case "11":// Excel公式
                amountInfos = getExcelValue(schemeRow);
                break;
            case "13":
                amountInfos = getBCMFormulaValue(schemeRow);
                break;
        }

        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }
        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transInSumInfo);
    }

    /// 预创建转入凭证分录
    private void preCreateTransInVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, BalanceInfo transOutSumInfo,
                                              BalanceInfo transInSumInfo) {

        List<AmountInfo> amountInfos = null;
        // 从数据源类型是余额取值
        String dataType = schemeRow.getString(Key_DataType);

        // Only code "1" takes its amount from the accumulated transfer-out balances.
        switch (dataType) {
            case "1":// 转出方案行
                amountInfos = getTransInAmountInfos(transOutSumInfo, schemeRow);
                break;
        }

        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }

        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transInSumInfo);
    }

    ///预创建剩余转入分录，以借贷本位币差值
    private void preCreateRemainTransInVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, BalanceInfo transOutSumInfo,
                                                    BalanceInfo transInSumInfo) {

        List<AmountInfo> amountInfos = null;
        // 从数据源类型是余额取值
        String dataType = schemeRow.getString(Key_DataType);
        String rowId = schemeRow.getString(Key_RowId);
        switch (dataType) {
            case "7":// 剩余方案行
                // The debit and credit local totals of both passes are combined. For example,
                // transfer-out debits 100, transfer-in credits 70 and no other amounts give
                // remainAmount 100 - 70 = 30. With automatic direction, case "7" of
                // handleDcByScheme posts that 30 as a credit, which balances the voucher.
                BigDecimal remainDebitAmount = transOutSumInfo.getDebitLocalSum().add(transInSumInfo.getDebitLocalSum());
                BigDecimal remainCreditAmount = transOutSumInfo.getCreditLocalSum().add(transInSumInfo.getCreditLocalSum());
                BigDecimal remainAmount = remainDebitAmount.subtract(remainCreditAmount);

                // A zero difference means the voucher already balances, so no remainder entry is
                // made.
                if (remainAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Set<Long> assgrpIds = null;
                    FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                    if (finalProcessAssgrp != null) {
                        assgrpIds = finalProcessAssgrp.getHgIds();
                    }
                    amountInfos = splitAmountByRowAccountsAndAssgrps(remainAmount, schemeRow, row2accountIds.get(rowId), assgrpIds);
                }
                break;
        }

        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }

        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transInSumInfo);
    }

    /**
     * Shared last step of every pass. Each amount gets the row currency, the percentage and a
     * direction, and is then posted as one voucher entry. Its debit and credit are added to the
     * given accumulator, which the remainder rows depend on.
     */
    private void preCreateVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, List<AmountInfo> amountInfos,
                                       BalanceInfo balanceInfo) {
        // Logged before the percentage and direction are applied, so it shows the raw split
        // amounts.
        logger.info(String.format("amount trans at the row number %s :\n%s", schemeRow.getString(KEY_SEQ), AmountInfo.displayInfos(amountInfos)));
        // 获取凭证分录摘要
        String desc = schemeRow.getString("autodescription");
        // 若方案行上分录摘要若为空，取方案上默认摘要
        if (StringUtils.isBlank(desc)) {
            // A blank row description falls back to the scheme's default entry description.
            desc = schemeInfo.getEntryDefaultDesc();
        }
        for (AmountInfo amount : amountInfos) {
            // Applied before the zero check, so an amount that the percentage reduces to zero is
            // skipped.
            handleAmountByScheme(schemeRow, amount);
            if (amount.getLocAmount().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            AmountInfo usedAmount = createSingleVoucherEntry(voucherHead, desc, amount, schemeRow.getInt("seq"));
            // 存下凭证分录中的借贷金额用作差值计算
            balanceInfo.update(usedAmount);
        }
    }

    /**
     * 按方案的设置处理金额信息
     */
    private void handleAmountByScheme(DynamicObject schemeRow, AmountInfo amount) {
        // Currency is always forced to the row's currency, whatever the amount source returned.
        String rowId = schemeRow.getString(Key_RowId);
        amount.setCrrencyId(schemeRow.getLong(Key_CurrencyId));

        // 乘以百分比
        BigDecimal percent = Optional.ofNullable(row2percent.get(rowId)).orElse(BigDecimal.ZERO);
        // Original amounts round to the row currency precision, local amounts to the base currency
        // precision. Quantity scale is -1 when the amount has no unit; otherwise it is the unit's
        // precision.
        int oriScale = schemeRow.getInt(Key_CurrencyScale);
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt("amtprecision");
        Long measureUnitID = amount.getMeasureUnitID();

        int qtyScale = -1;
        if (measureUnitID != 0) {
            qtyScale = BusinessDataServiceHelper
                    .loadSingleFromCache(amount.getMeasureUnitID(), "bd_measureunits").getInt("precision");
        }
        // multiplyPercent receives all three scales so that each value is rounded to its own
        // precision.
        amount.multiplyPercent(percent, locScale, oriScale, qtyScale);
        // 借贷方向设置
        handleDcByScheme(schemeRow, amount);
    }

    /**
     * 借贷方向设置
     */
    private void handleDcByScheme(DynamicObject schemeRow, AmountInfo amount) {
        // Sets the entry side ("1" debit, "-1" credit) and the amount signs from the data source
        // code, the row's direction setting and the account's balance direction. The sign left on
        // the amount later decides whether the posted value is positive or a negative (red) entry.
        String dcType = schemeRow.getString(Key_DcType);
        boolean isAutoDc = StringUtils.isBlank(dcType) || "0".equals(dcType);
        String dataType = schemeRow.getString(Key_DataType);
        Long accountId = amount.getAccountId();
        // The direction is compared as a string, so it relies on the BigDecimal printing as "1" or
        // "-1".
        String accountDc = Optional.ofNullable(accountId2dc.get(accountId)).orElseGet(
                () -> BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview").getBigDecimal(Key_DcType)
        ).toString();
        // 借贷：借：1；贷：-1
        String dc = isAutoDc ? "1" : dcType;
        BigDecimal oriAmount = amount.getOriAmount();
        BigDecimal locAmount = amount.getLocAmount();

        // Transfer-in formula codes: automatic follows the account's own direction. A fixed
        // direction opposite to the account's negates the amounts. For example, a debit-nature
        // account with row dc "-1" and 50 becomes credit -50.
        switch (dataType) {
            case "6":// 标准公式
            case "9":// 取数公式
            case "11":// Excel公式
            case "13":
                // 根据科目性质判断借贷
                if (isAutoDc) {
                    dc = accountDc;
                }
                if (!dc.equals(accountDc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // Transfer-out formula codes move the value out of the account. Automatic posts to a
            // debit-nature account as credit and to a credit-nature account as debit. A fixed
            // direction equal to the account's negates, so debit-nature, automatic, 50 gives
            // credit 50.
            case "5":// 标准公式
            case "8":// 取数公式
            case "12":
            case "10":// Excel公式
                // 根据科目性质判断借贷
                if (isAutoDc && "1".equals(accountDc)) {
                    dc = "-1";
                }
                if (dc.equals(accountDc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // Rows that receive transfer-out totals: automatic takes the account direction.
            // Amounts are negated on the debit side because the transfer-out totals are carried
            // with the opposite sign.
            case "1":// 转出方案行
                if (isAutoDc) {
                    dc = accountDc;
                }
                if ("1".equals(dc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // Remainder rows: automatic posts a non-negative difference as credit and a negative
            // one as debit, both as absolute values. A fixed direction only negates the amounts on
            // the debit side.
            case "7": // 剩余方案行
                if (isAutoDc) {
                    if (locAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        dc = "-1";
                    }
                    locAmount = locAmount.abs();
                    oriAmount = oriAmount.abs();
                } else {
                    if ("1".equals(dc)) {
                        locAmount = locAmount.negate();
                        oriAmount = oriAmount.negate();
                    }
                }
                break;
            // Credit movement is posted on the debit side by default (dc stays "1"); choosing
            // credit negates it.
            case "4":// 当期贷方发生额
                if ("-1".equals(dc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // Debit movement is posted on the credit side by default; choosing debit negates it.
            case "3":// 当期借方发生额
                if (isAutoDc) {
                    dc = "-1";
                }
                if ("1".equals(dc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // Ending balance: a non-negative value is posted as credit and a negative one as
            // debit, with the amount, original amount and quantity made positive. For example, -80
            // becomes debit 80. A fixed direction that disagrees flips all three signs back, so a
            // fixed "-1" gives credit -80.
            case "2":// 期末合计
                String autoDc = locAmount.compareTo(BigDecimal.ZERO) >= 0 ? "-1" : "1";
                if (locAmount.compareTo(BigDecimal.ZERO) < 0) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                    amount.setQty(amount.getQty().negate());
                }
                if (isAutoDc) {
                    dc = autoDc;
                } else {
                    if (!dc.equals(autoDc)) {
                        locAmount = locAmount.negate();
                        oriAmount = oriAmount.negate();
                        amount.setQty(amount.getQty().negate());
                    }
                }
                break;
        }

        amount.setLocAmount(locAmount);
        amount.setOriAmount(oriAmount);

        // Only amounts without a rate get one here; divideAcct output is one such case. A zero
        // original amount keeps rate zero, and the rate is stored as an absolute value because the
        // amounts may be negative.
        if (amount.getRate() == null) {
            BigDecimal rate = BigDecimal.ZERO;
            if (BigDecimal.ZERO.compareTo(oriAmount) != 0) {
                long currencyId = schemeRow.getLong(Key_CurrencyId);
                rate = calRate(oriAmount, locAmount, currencyId);
            }
            amount.setRate(rate.abs());
        }

        amount.setDc(dc);
    }

    /**
     * 创建普通凭证分录
     */
    private AmountInfo createSingleVoucherEntry(VoucherInfo voucherHead, String desc, AmountInfo amount, int templateSeq) {
        // Copies one adjusted amount into a new entry on the voucher head. It fills in whichever
        // of price or quantity is missing and places the amounts in the debit or credit columns
        // according to dc.
        VoucherEntryInfo voucherEntry = voucherHead.createNewEntry();

        voucherEntry.setDesc(desc);

        voucherEntry.setAccount(amount.getAccountId());

        voucherEntry.setAssgrp(amount.getAssgrpId());

        voucherEntry.setCurency(amount.getCrrencyId());

        voucherEntry.setLocRate(amount.getRate());
        voucherEntry.setUnit(amount.getMeasureUnitID());

        // Currency and unit are looked up only for their price and quantity scales; either
        // defaults to 4 when not found.
        DynamicObject currencyDyo = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter("id", QCP.equals, amount.getCrrencyId()).toArray());
        DynamicObject unitDyo = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", new QFilter("id", QCP.equals, amount.getMeasureUnitID()).toArray());

        int priceScale = currencyDyo == null ? 4 : currencyDyo.getInt(CurrencyConstant.Entity_Price_Scale.key);
        int qtyScale = unitDyo == null ? 4 : unitDyo.getInt(MeasureUnitConstant.Entity_QTY_Scale.key);

        // Price is derived only when it is zero and quantity is not. For example, original 100 and
        // quantity 3 at price scale 4 give 33.3333.
        if (amount.getPrice().compareTo(BigDecimal.ZERO) == 0 && amount.getQty().compareTo(BigDecimal.ZERO) != 0) {
            voucherEntry.setPrice(amount.getOriAmount().divide(amount.getQty(), priceScale, BigDecimal.ROUND_HALF_UP));
        } else {
            voucherEntry.setPrice(amount.getPrice());
        }

        // Price is kept non-negative even when the amounts carry a negative sign.
        voucherEntry.setPrice(voucherEntry.getPrice().abs());

        // Quantity is derived from price when it is zero. For example, original 100 and price 8 at
        // quantity scale 2 give 12.50.
        if (amount.getQty().compareTo(BigDecimal.ZERO) == 0 && amount.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            voucherEntry.setQty(amount.getOriAmount().divide(amount.getPrice(), qtyScale, BigDecimal.ROUND_HALF_UP));
        } else {
            voucherEntry.setQty(amount.getQty());
        }

        voucherEntry.setTemplateSeq(templateSeq);

        String dc = amount.getDc();

        voucherEntry.setEntryDC(dc);

        // Any dc other than "1" goes to the credit columns.
        if ("1".equals(dc)) {
            voucherEntry.setLocAmt(amount.getLocAmount(), BigDecimal.ZERO);
            voucherEntry.setOriAmt(amount.getOriAmount(), BigDecimal.ZERO);
        } else {
            voucherEntry.setLocAmt(BigDecimal.ZERO, amount.getLocAmount());
            voucherEntry.setOriAmt(BigDecimal.ZERO, amount.getOriAmount());
        }

        // Returns the same object it was given, so the caller's totals use the amounts after the
        // percentage and direction were applied.
        return amount;
    }

    /**
     * Builds amounts for code "1" rows from the transfer-out totals. In one-to-one mode each
     * transfer-in account receives only the balances of the transfer-out accounts matched to it.
     * Otherwise the row's accounts share the total. Mode "1" splits per transfer-out combination,
     * rebuilding it for the receiving account; other modes use the row's configured combinations.
     * A row with no resolved accounts yields null.
     */
    private List<AmountInfo> getTransInAmountInfos(BalanceInfo transOutSumInfo, DynamicObject schemeRow) {
        String rowId = schemeRow.getString(Key_RowId);
        String assgrpType = schemeRow.getString(Key_AssgrpType);
        boolean isLeafTrans = schemeInfo.isLeafToLeaf() && sameNumberInRow != null && sameNumberInRow.contains(rowId);
        Set<Long> accountIds = row2accountIds.get(rowId);
        if (accountIds == null || accountIds.isEmpty()) {
            return null;
        }
        List<AmountInfo> amountInfos = new ArrayList<>(accountIds.size());
        // The one-to-one path applies only when the scheme is leaf-to-leaf and this row was kept
        // by the number matching in getRowIdAndLeafActMap.
        if (isLeafTrans) {
            if ("1".equals(assgrpType)) {
                Map<Long, Map<Long, BigDecimal>> account2assgrp2balance = transOutSumInfo.getAccount2assgrp2balance();
                if (account2assgrp2balance != null) {
                    // Account, then matched transfer-out account, then that account's non-zero
                    // combination balance: each balance becomes its own split onto this one
                    // receiving account.
                    for (Long accountId : accountIds) {
                        Set<Long> sameNumberOutAccounts = accountId2opAccountIds.get(accountId);
                        for (Long opAccountId : sameNumberOutAccounts) {
                            Map<Long, BigDecimal> assgrp2balance = account2assgrp2balance.get(opAccountId);
                            if (assgrp2balance != null) {
                                Map<Long, Set<Long>> accountId2assgrpIds = new HashMap<>(accountIds.size());
                                for (Entry<Long, BigDecimal> assgrp2locAmount : assgrp2balance.entrySet()) {
                                    BigDecimal amount = assgrp2locAmount.getValue();
                                    if (amount.compareTo(BigDecimal.ZERO) == 0) {
                                        continue;
                                    }
                                    // The map is reused for each balance and cleared first, so
                                    // each split sees only the current account's combinations.
                                    accountId2assgrpIds.clear();
                                    Set<Long> assgrpIds = getAutoAssgrpTransInAssgrpIds(accountId, assgrp2locAmount.getKey(), rowId);
                                    accountId2assgrpIds.put(accountId, assgrpIds);

                                    List<AmountInfo> tempAmountInfos = splitAmountByRowAccountsAndAssgrps(amount, schemeRow, accountId2assgrpIds);
                                    if (tempAmountInfos != null) {
                                        amountInfos.addAll(tempAmountInfos);
                                    }
                                }

                            }
                        }
                    }
                }
            } else {
                Set<Long> tempAccouts = new HashSet<>(1);
                for (Long accountId : accountIds) {
                    tempAccouts.clear();
                    tempAccouts.add(accountId);
                    Set<Long> sameNumberOutAccounts = accountId2opAccountIds.get(accountId);
                    // Sums the transfer-out balances of just the accounts matched to this
                    // receiving account. A zero sum is skipped.
                    BigDecimal accountIdsAmount = transOutSumInfo.getLocBalanceByAccountIds(sameNumberOutAccounts);

                    if (accountIdsAmount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    Set<Long> assgrpIds = null;
                    FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                    if (finalProcessAssgrp != null) {
                        assgrpIds = finalProcessAssgrp.getHgIds();
                    }
                    List<AmountInfo> tempAmountInfos = splitAmountByRowAccountsAndAssgrps(accountIdsAmount, schemeRow, tempAccouts, assgrpIds);
                    if (tempAmountInfos != null) {
                        amountInfos.addAll(tempAmountInfos);
                    }
                }
            }
        } else {

            if ("1".equals(assgrpType)) {
                Map<Long, BigDecimal> assgrp2balance = transOutSumInfo.getAssgrp2balancne();

                Map<Long, Set<Long>> accountId2assgrpIds = new HashMap<>(accountIds.size());
                // Non-zero balances of each transfer-out combination are shared across all the
                // row's accounts. For example, combination h1 with 90 and two accounts gives about
                // 45 each, each tagged with its own rebuilt combination.
                for (Entry<Long, BigDecimal> assgrp2locAmount : assgrp2balance.entrySet()) {
                    BigDecimal amount = assgrp2locAmount.getValue();
                    if (amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    accountId2assgrpIds.clear();
                    for (Long accountId : accountIds) {
                        Set<Long> assgrpIds = getAutoAssgrpTransInAssgrpIds(accountId, assgrp2locAmount.getKey(), rowId);
                        accountId2assgrpIds.put(accountId, assgrpIds);
                    }

                    List<AmountInfo> tempAmountInfos = splitAmountByRowAccountsAndAssgrps(amount, schemeRow, accountId2assgrpIds);
                    if (tempAmountInfos != null) {
                        amountInfos.addAll(tempAmountInfos);
                    }
                }

            } else {
                // The plain case: the whole transfer-out ending local total is split evenly over
                // the row's accounts and configured combinations.
                BigDecimal endLocalSum = transOutSumInfo.getEndLocalSum();
                if (endLocalSum.compareTo(BigDecimal.ZERO) != 0) {
                    Set<Long> assgrpIds = null;
                    FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                    if (finalProcessAssgrp != null) {
                        assgrpIds = finalProcessAssgrp.getHgIds();
                    }
                    amountInfos = splitAmountByRowAccountsAndAssgrps(endLocalSum, schemeRow, accountIds, assgrpIds);
                }
            }

        }
        return amountInfos;
    }

    /**
     * 按转出核算维度组合生成转入科目的核算维度ID
     */
    private Set<Long> getAutoAssgrpTransInAssgrpIds(Long accountId, Long assgrpId, String rowId) {
        // The entity type describes the assist table so that FlexService.saveFlexData can return a
        // combination id for a set of dimension values. The result is empty when the account's
        // dimensions or the transfer-out combination are unknown.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        Set<Long> result = new HashSet<>();
        Set<String> accountFlexs = accountId2flexs.get(accountId);
        FlexEntireData flexEntireData = transOutAssgrp2FlexEntries.get(assgrpId);
        if (accountFlexs != null && flexEntireData != null) {
            // A copy is used because removal marks dimensions as already covered. Afterwards
            // inAccountFlexs holds only the dimensions the receiving account needs but the
            // transfer-out combination lacks.
            Set<String> inAccountFlexs = new HashSet<>(accountFlexs);
            List<FlexData> newFlexDatas = new ArrayList<>();
            for (FlexData flexData : flexEntireData.getFlexDatas()) {
                String propId = flexData.getPropId();
                if (inAccountFlexs.remove(propId)) {
                    newFlexDatas.add(flexData);
                }
            }

            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            // Missing dimensions are filled from the row's configured values, which can produce
            // several combinations. For example, transfer-out {customer C1, dept D1} with account
            // dimensions {customer, project} and project values {P1, P2} gives customer C1 with
            // P1, and customer C1 with P2.
            List<List<FlexData>> extAssgrpFlexData = buildExtAssgrp(flexEntireData, finalProcessAssgrp, inAccountFlexs);

            if (extAssgrpFlexData != null && !extAssgrpFlexData.isEmpty()) {
                for (List<FlexData> list : extAssgrpFlexData) {
                    FlexEntireData newEntireData = new FlexEntireData();
                    list.addAll(newFlexDatas);
                    newEntireData.setFlexDatas(list);
                    long hgId = FlexService.saveFlexData(mainEntity, newEntireData);
                    result.add(hgId);
                }
            } else {
                FlexEntireData newEntireData = new FlexEntireData();
                newEntireData.setFlexDatas(newFlexDatas);
                long hgId = FlexService.saveFlexData(mainEntity, newEntireData);
                result.add(hgId);
            }

        }

        return result;
    }

    /**
     * 根据映射转换RowId,Account, 科目转换是1对N(因为长短编码原因, 1个被转入科目可能对应多个父级转出科目)
     *
     * @param orgId                 会计主体
     * @param autoTransParamEntry 方案行信息
     * @return 方案行ID与其末级科目ID的映射
     */
    private Map<String, Set<Long>> getRowIdAndLeafActMap(Long orgId, DynamicObjectCollection autoTransParamEntry) {
        // Resolves each row's account, in its version for the current period, to leaf accounts and
        // records their number, direction and dimensions. Type "1" rows on parent accounts and
        // types 2, 3 and 4 are held apart, so that leaf-to-leaf schemes can pair them by number
        // before they are published.
        Map<String, Set<Long>> resultMap = new HashMap<>();
        Map<String, Set<Long>> inAccountMap = new HashMap<>();
        Map<String, Set<Long>> outAccoutMap = new HashMap<>();

        // 根据主体、科目表过滤科目Id及其子级科目
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        orgFilter = orgFilter.and(new QFilter("accounttable", QCP.equals, schemeInfo.getAccountTableId()));
        // Becomes false as soon as any type "1" row uses a leaf account. Transfer-out rows then
        // keep all their accounts.
        boolean isInAccountsAllParent = true;// 转入数据源的科目是否都是父级科目
        for (DynamicObject entryRow : autoTransParamEntry) {
            String rowid = entryRow.getString(Key_RowId);
            DynamicObject account = getAccountOnCurPeriod(entryRow);
            long accoutId = account.getLong("id");
            boolean isleaf = account.getBoolean("isleaf");
            String number = account.getString("number");

            Set<Long> leafAccounts = new HashSet<>();

            // A leaf account is used directly, and its dimension flex fields come from its check
            // items via bd_asstacttype.
            if (isleaf) {
                leafAccounts.add(accoutId);
                accountId2number.put(accoutId, number);
                accountId2dc.put(accoutId, account.getBigDecimal(Key_DcType));
                DynamicObjectCollection entries = account.getDynamicObjectCollection("checkitementry");
                Set<Long> flexIds = (Set<Long>) entries.stream().map(x -> x.getLong("asstactitem_id")).collect(Collectors.toSet());
                Map<Object, DynamicObject> flexDyns =
                        BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "flexfield", new QFilter("id", QCP.in, flexIds).toArray());
                Set<String> flexs = flexDyns.values().stream().map(x -> x.getString("flexfield")).collect(Collectors.toSet());
                accountId2flexs.put(accoutId, flexs);
            } else {
                Set<String> parentAccounts = new HashSet<>();
                parentAccounts.add(number);
                // A parent account is expanded to all descendant leaves. The search records each
                // leaf's number, direction and dimensions itself.
                getLeafAccountIds(parentAccounts, leafAccounts, orgFilter);
            }

            /// 这里做合并数据源为1的科目与其他类型的科目得到的科目Id
            int datasourcetype = entryRow.getInt(Key_DataType);
            // Type "1" rows with leaf accounts and all other codes go straight into the result.
            // Types 2, 3 and 4 wait in outAccoutMap, and type "1" parents wait in inAccountMap.
            switch (datasourcetype) {
                case 1: // 转出方案行
                    if (!isleaf) {
                        inAccountMap.put(rowid, leafAccounts);
                    } else {
                        isInAccountsAllParent = false;
                        resultMap.put(rowid, leafAccounts);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    outAccoutMap.put(rowid, leafAccounts);
                    break;
                default:
                    resultMap.put(rowid, leafAccounts);
            }
        }

        //// 一对一结转时按去掉一级科目编码后的编码匹配转出与转入科目
        if (schemeInfo.isLeafToLeaf() && !outAccoutMap.isEmpty() && !inAccountMap.isEmpty()) {
            // The first-level code length is stripped from both numbers before comparing. For
            // example, with topIndex 4, "660101" and "410101" both reduce to "01" and match.
            int topIndex = getAccountTopIndex();

            for (Entry<String, Set<Long>> outEntry : outAccoutMap.entrySet()) {
                Set<Long> outAccounts = outEntry.getValue();
                Set<Long> newOutAccounts = new HashSet<>(outAccounts.size());
                for (Entry<String, Set<Long>> inEntry : inAccountMap.entrySet()) {
                    // A fresh copy per transfer-out row, from which matched accounts are removed.
                    // Within one transfer-in row, each receiving account is matched to at most one
                    // account of this transfer-out row.
                    Set<Long> inAccounts = new HashSet<>(inEntry.getValue());
                    for (Long outAccount : outAccounts) {
                        Iterator<Long> iterator = inAccounts.iterator();
                        while (iterator.hasNext()){
                            Long inAccount = iterator.next();
                            if (compareAccountNumberAndWriteRelationMap(topIndex, outAccount, inAccount)) {
                                newOutAccounts.add(outAccount);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // A transfer-out row that matched anything is narrowed to its matched accounts.
                // Rows with no match are not put into the result at this point.
                if (!newOutAccounts.isEmpty()) {
                    resultMap.put(outEntry.getKey(), newOutAccounts);
                }

                //当方案行中的转入科目包含末级科目时需转出方案行全部使用
                if (!isInAccountsAllParent) {
                    // Overrides the narrowing: when any transfer-in row uses a leaf account, the
                    // transfer-out row keeps every leaf account.
                    resultMap.put(outEntry.getKey(), outAccounts);
                }

            }

            // 如果有一对一的情况,只保留匹配上的转入科目
            Set<Long> allInAccounts = accountId2opAccountIds.keySet();
            if (!allInAccounts.isEmpty()) {
                if (sameNumberInRow == null) {
                    sameNumberInRow = new HashSet<>(inAccountMap.size());
                }
                Iterator<Entry<String, Set<Long>>> iterator = inAccountMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<String, Set<Long>> inEntry = iterator.next();
                    Set<Long> inAccounts = inEntry.getValue();
                    inAccounts.retainAll(allInAccounts);
                    if (inAccounts.isEmpty()) {
                        iterator.remove();
                    }
                }

                /// 记录一对一结转的转入方案行
                sameNumberInRow.addAll(inAccountMap.keySet());
                resultMap.putAll(inAccountMap);
            }
        } else {
            // Without one-to-one matching, every row keeps all its leaf accounts.
            resultMap.putAll(outAccoutMap);
            resultMap.putAll(inAccountMap);
        }

        return resultMap;
    }

    /**
     * Returns the row's account in the version valid for the current period. It stops the
     * operation when the organisation has lost access to the account. When version resolution
     * fails with error code "acct", it records a row error on the scheme and falls back to the
     * stored account; any other failure is rethrown.
     */
    private DynamicObject getAccountOnCurPeriod(DynamicObject entryRow) {
        long orgID = schemeInfo.getAccountBookInfo().getOrgId();
        long bookTypeID = schemeInfo.getAccountBookInfo().getBookTypeId();
        Long accountID = entryRow.getLong(AutoTransConstant.Entity_Account.toIDString());
        // 组织已无该科目的使用权限时提示修改方案
        if (autoTransScheme.getSelfBaseDatas("bd_accountview", new Long[]{accountID}).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("该组织已没有科目%s的权限，请重新修改方案", "AutoTransGenVchOperateService_6",
                    "fi-gl-opplugin"), entryRow.getString(AutoTransConstant.Entity_Account.toNumberString())));
        }

        DynamicObject accountDyo = BusinessDataServiceHelper.loadSingle(accountID, "bd_accountview");
        String accountNumber = accountDyo.getString("number");

        DynamicObject periodDyo = schemeInfo.getCurPeroid();

        try {
            return AccountRefUtils
                    .getCurAccountForDap(new AccountVersionReplaceParam(orgID, 0L, 0L, 0L, accountNumber, periodDyo, bookTypeID, accountDyo, 0L));
        } catch (KDBizException e) {
            if (e.getErrorCode().getCode().equals("acct")) {
                String msg = e.getMessage();
                toOperateErrorInfo(schemeInfo.getDataEntity(),
                        String.format(
                                ResManager.loadKDString("第%1$s行分录 %2$s 科目%3$s", "AutoTranGenVchOperateService_0",
                                        "fi-gl-opplugin"), entryRow.get(KEY_SEQ),
                                accountNumber, msg));
                return accountDyo;
            } else {
                throw e;
            }
        }
    }

    /**
     * The account table's level setting is read as dash-separated lengths, and the first one is
     * the first-level code length. For example, "4-2-2" gives 4. It returns 0 when the table or
     * setting is missing, so numbers are then compared whole.
     */
    private int getAccountTopIndex() {
        long accountTableId = schemeInfo.getAccountTableId();
        int topIndex = 0;
        DynamicObject accountTableDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttable", "accountlevel",
                new QFilter("id", QCP.equals, accountTableId).toArray());
        if (accountTableDyn != null) {
            String accountlevel = accountTableDyn.getString("accountlevel");
            if (accountlevel != null) {
                String topIndexStr = accountlevel.split("-")[0];
                topIndex = Integer.parseInt(topIndexStr);
            }
        }
        return topIndex;
    }

    /**
     * Returns whether the two numbers match after the first-level code. On a match it also records
     * the transfer-out account under the receiving account in accountId2opAccountIds, which later
     * decides which receiving accounts survive.
     */
    private boolean compareAccountNumberAndWriteRelationMap(int topIndex, Long outAccount, Long inAccount) {
        String outNumber = accountId2number.get(outAccount);
        String inNumber = accountId2number.get(inAccount);

        if (StringUtils.isNotBlank(outNumber) && StringUtils.isNotBlank(inAccount)) {
            String outLeafNumber = outNumber.substring(topIndex);
            String inLeafNumber = inNumber.substring(topIndex);
            if (outLeafNumber.equalsIgnoreCase(inLeafNumber)) {
                if (accountId2opAccountIds.get(inAccount) == null) {
                    Set<Long> outAccounts = new HashSet<>();
                    outAccounts.add(outAccount);
                    accountId2opAccountIds.put(inAccount, outAccounts);
                } else {
                    accountId2opAccountIds.get(inAccount).add(outAccount);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the account tree one level per call. Children of every given parent are fetched in one
     * query, leaves are added to leafs, and non-leaf children become the next call's parents.
     * parentNumbers is cleared and refilled, so the caller's set is changed. The recursion stops
     * when a level has no non-leaf children.
     */
    private void getLeafAccountIds(Set<String> parentNumbers, Set<Long> leafs, QFilter orgFilter) {
        QFilter parentFilter = new QFilter("parent.number", QCP.in, parentNumbers);

        QFBuilder acctFilterBuilder = autoTransService.getAccountFilterInVersion(parentFilter.and(orgFilter));
        // Selecting the flex field through the check items can return a leaf once per dimension,
        // so flex names are merged into a set per account. leafs, being a set, keeps one id.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getLeafAccountIds", "bd_accountview",
                "id,isleaf,number,dc,checkitementry.asstactitem.flexfield flexfield", acctFilterBuilder.toArray(), null);

        try {
            parentNumbers.clear();
            for (Row row : ds) {
                long id = row.getLong("id");
                String number = row.getString("number");
                if (row.getBoolean("isleaf")) {
                    leafs.add(id);
                    accountId2number.put(id, number);
                    accountId2dc.put(id, row.getBigDecimal(Key_DcType));
                    accountId2flexs.compute(id, (k, v) -> {
                        if (v == null) {
                            v = new HashSet<>();
                        }
                        v.add(row.getString("flexfield"));
                        return v;
                    });

                } else {
                    parentNumbers.add(number);
                }
            }
            if (parentNumbers.size() > 0) {
                getLeafAccountIds(parentNumbers, leafs, orgFilter);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

    }

    /**
     * 凭证分录合并
     */
    private void combineVchEntry(VoucherInfo voucherHead) {
        // Merges entries with the same account, combination, currency, unit, description and
        // direction. Debit and credit amounts and quantities are added into the first entry found
        // for each key. When the summed quantity is not zero, price is recomputed as getOriAmt()
        // divided by that quantity. For example, 100 over 3 plus 50 over 2 gives 150 / 5 = 30.
        VoucherEntryCollection entrys = voucherHead.getEntries();

        Map<String, VoucherEntryInfo> map = new LinkedHashMap<>();
        new Random(entrys.size()).ints(entrys.size()).iterator();

        for (VoucherEntryInfo entry : entrys) {
            String key = entry.getAccount() + "-" + entry.getAssgrp() + "-" + entry.getCurency() + "-" + entry.getUnit() + "-" + entry.getDesc() + "-"
                    + entry.getEntryDC();
            VoucherEntryInfo tmEntryInfo = map.get(key);
            if (tmEntryInfo == null) {
                map.put(key, entry);
            } else {
                BigDecimal debitLocal = tmEntryInfo.getDebLoc();
                BigDecimal debitFor = tmEntryInfo.getDebOri();
                BigDecimal creditLocal = tmEntryInfo.getCreLoc();
                BigDecimal creditFor = tmEntryInfo.getCreOri();
                BigDecimal qty = tmEntryInfo.getQty();
                tmEntryInfo.setDebLoc(debitLocal.add(entry.getDebLoc()));
                tmEntryInfo.setDebOri(debitFor.add(entry.getDebOri()));
                tmEntryInfo.setCreLoc(creditLocal.add(entry.getCreLoc()));
                tmEntryInfo.setCreOri(creditFor.add(entry.getCreOri()));
                tmEntryInfo.setQty(qty.add(entry.getQty()));

                if (tmEntryInfo.getQty().compareTo(BigDecimal.ZERO) != 0) {
                    tmEntryInfo.setPrice(
                            tmEntryInfo.getOriAmt().divide(tmEntryInfo.getQty(), BigDecimal.ROUND_HALF_UP).setScale(entry.getPrice().scale(),
                                    BigDecimal.ROUND_HALF_UP));
                }
            }
        }

        // Entries are rebuilt from the map in first-seen order, so the sorted order from
        // orderByEntry is kept.
        entrys.clear();
        for (VoucherEntryInfo entry : map.values()) {
            entrys.add(entry);
        }
    }

    /**
     * 标准公式取值：按方案行对应的公式查询余额
     */
    private List<AmountInfo> getFormulaValue(DynamicObject schemeRow) {
        // Reads one summed balance for the formula's account, currency and optional unit over a
        // period span. It narrows the balance to the formula's combinations if any, then splits
        // the result over the row's accounts and, in mode "2", its combinations. A row without a
        // formula returns null; no balance row gives an empty list.
        String rowId = schemeRow.getString(Key_RowId);
        AutoTransDataFormula rowFormula = row2formula.get(rowId);
        if (rowFormula == null) {
            return null;
        }

        List<AmountInfo> amountInfos = new ArrayList<>(10);

        long orgId = schemeInfo.getOrgId();

        long bookTypeId = schemeInfo.getAccountBookInfo().getBookTypeId();
        long accountTableId = schemeInfo.getAccountTableId();
        long periodId = schemeInfo.getCurPeriodId();
        long startPeriodId = periodId;
        long endPeriodId = periodId;
        // Ranges "2", "3" and "4" widen the span to the periods of the same type and year. "2"
        // adds the current quarter, "3" adds quarters 1 and 2 or 3 and 4, and "4" adds nothing
        // more. For example, a current period in quarter 3 with range "3" spans from the first
        // period of quarter 3 to the last of quarter 4.
        if ("2".equals(rowFormula.getPeriodRange()) || "3".equals(rowFormula.getPeriodRange())
                || "4".equals(rowFormula.getPeriodRange())) {// 按季、半年、年取期间范围,其余按当期
            DynamicObject curPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            QFilter periodType = new QFilter("periodtype", QCP.equals, curPeriodDyo.getLong(GLField.id_("periodtype")));
            QFilter periodYear = new QFilter("periodyear", QCP.equals, curPeriodDyo.getLong("periodyear"));
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(periodType);
            qFilters.add(periodYear);
            if ("2".equals(rowFormula.getPeriodRange())) {
                QFilter periodQuarter = new QFilter("periodquarter", QCP.equals, curPeriodDyo.getLong("periodquarter"));
                qFilters.add(periodQuarter);
            } else if ("3".equals(rowFormula.getPeriodRange())) {
                Integer[] periodQuarters = null;
                if (curPeriodDyo.getInt("periodquarter") > 2) {
                    periodQuarters = new Integer[]{3, 4};
                } else {
                    periodQuarters = new Integer[]{1, 2};
                }
                QFilter periodQuarter = new QFilter("periodquarter", QCP.in, periodQuarters);
                qFilters.add(periodQuarter);
            }
            DynamicObjectCollection periods =
                    QueryServiceHelper.query("bd_period", "id", qFilters.toArray(new QFilter[0]), "begindate asc");
            // If no period matches, the span stays the current period.
            if (!CollectionUtils.isEmpty(periods)) {
                startPeriodId = periods.get(0).getLong("id");
                endPeriodId = periods.get(periods.size() - 1).getLong("id");
            }
        }

        QueryParam queryParam = new QueryParam();

        queryParam.setAccountFilter(new QFilter("id", QCP.equals, rowFormula.getAccountId()));
        queryParam.setCurrencyIds(new Long[]{rowFormula.getCurrencyId()});
        long unitId = rowFormula.getUnitId();
        if (GLUtil.isPkValNotNull(unitId)) {
            queryParam.setMeasureUnitIds(new Long[]{unitId});
        }
        queryParam.setOnlyLeafAcctBal(true);
        String locAmountKey = rowFormula.getLocAmountKey();
        String oriAmountKey = rowFormula.getOriAmountKey();
        DataSet balanceSet = BalanceQueryExecutor.getInstance()
                .getBalance(locAmountKey + ", " + oriAmountKey + ", assgrp", new Long[]{orgId}, bookTypeId, accountTableId, startPeriodId, endPeriodId,
                        queryParam);

        DataSet hgIdSet = rowFormula.getHgIdSet();
        if (hgIdSet != null) {
            // The inner join keeps only balances whose combination is in the formula's combination
            // set.
            balanceSet = balanceSet.join(hgIdSet, JoinType.INNER).on("assgrp", "hg").select(new String[]{locAmountKey, oriAmountKey}).finish();
        }
        // Grouping with no keys sums every remaining balance row into one.
        balanceSet = balanceSet.groupBy().sum(locAmountKey).sum(oriAmountKey).finish();
        if (balanceSet.hasNext()) {
            Row row = balanceSet.next();

            Set<Long> assgrpIds = null;
            if ("2".equals(schemeRow.getString(Key_AssgrpType))) {
                FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                if (finalProcessAssgrp != null) {
                    assgrpIds = finalProcessAssgrp.getHgIds();
                }
            }

            String accountDCInFormula =
                    BusinessDataServiceHelper.loadSingleFromCache(rowFormula.getAccountId(), "bd_accountview").getString(Key_DcType);

            // Ending values are multiplied by the formula account's direction (1 or -1). For
            // example, with direction -1, -500 becomes 500, so the amount is expressed on the
            // account's own side. Movement values are used as they are.
            BigDecimal locAmount = rowFormula.getLocAmountKey().startsWith("end") ? row.getBigDecimal(locAmountKey).multiply(
                    new BigDecimal(accountDCInFormula)) : row.getBigDecimal(locAmountKey);

            BigDecimal oriAmount = rowFormula.getOriAmountKey().startsWith("end") ? row.getBigDecimal(oriAmountKey).multiply(
                    new BigDecimal(accountDCInFormula)) : row.getBigDecimal(oriAmountKey);
            amountInfos = splitLocAndOriAmount(locAmount, oriAmount, schemeRow, row2accountIds.get(rowId), assgrpIds);
        }
        return amountInfos;
    }

    /**
     * 将按公式获取的 原币和本位币按照方案中的科目和辅助核算等分,以及舍尾差计算 出现舍尾差时,期本位币优先 传入的原币本位币必须是余额的正负方向
     */

    private List<AmountInfo> splitLocAndOriAmount(BigDecimal locAmount, BigDecimal oriAmount, DynamicObject schemeRow, Set<Long> accountIds,
                                                  Set<Long> assgrpIds) {
        // Splits both the local and the original amount evenly over accounts times combinations,
        // with rounding remainders placed on the last piece. A null or empty account set returns
        // null, and no combinations means a single combination 0. The rate is computed once from
        // the full totals.
        if (accountIds == null || accountIds.isEmpty()) {
            return null;
        }
        if (assgrpIds == null) {
            assgrpIds = new HashSet<>(1);
        }
        if (assgrpIds.isEmpty()) {
            assgrpIds.add(0L);
        }
        // For example, 2 accounts and 3 combinations give 6 pieces.
        int splitSize = accountIds.size() * assgrpIds.size();
        List<AmountInfo> amountInfos = new ArrayList<>(splitSize);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(),
                new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency,
                        AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        int oriScale = (Integer) transEntryRow.getInnerProperty(new PropertyKey[]{AutoTransConstant.Entry_Currency,
                CurrencyConstant.Entity_AMT_Scale});
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key);
        long currencyId = schemeRow.getLong(Key_CurrencyId);
        // 汇率分录设置汇率使用 计算的汇率
        BigDecimal rate = calRate(oriAmount, locAmount, currencyId);

        BigDecimal count = new BigDecimal(splitSize);
        // Per-piece amounts are rounded to their currency scales; getRemainValue gives the last
        // piece what is left. For example, 100.00 over 3 at scale 2 gives 33.33, 33.33 and 33.34.
        BigDecimal rowLocAmount = locAmount.divide(count, locScale, RoundingMode.HALF_UP);
        BigDecimal rowOriAmount = oriAmount.divide(count, oriScale, RoundingMode.HALF_UP);

        BigDecimal remainLocAmount = getRemainValue(locAmount, count, locScale);
        BigDecimal remainOriAmount = getRemainValue(oriAmount, count, oriScale);

        Long currencyID = (Long) transEntryRow.getPropertyPK(AutoTransConstant.Entry_Currency);
        Long measureUnitID = (Long) transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);
        BigDecimal price = transEntryRow.getBigDecimal(AutoTransConstant.Entry_PRICE);

        BigDecimal qtySummary = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
        int qtyScale = transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit,
                MeasureUnitConstant.Entity_QTY_Scale});
        // Quantity is split the same way, at the unit's quantity scale.
        BigDecimal qtyAvr = qtySummary.divide(count, qtyScale, RoundingMode.HALF_UP);
        BigDecimal qtyRemainInTail = getRemainValue(qtySummary, count, qtyScale);
        int index = 1;
        for (Long accountId : accountIds) {
            for (Long assgrpId : assgrpIds) {
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setAccountId(accountId);
                amountInfo.setAssgrpId(assgrpId);
                amountInfo.setCrrencyId(currencyID);
                if (index == splitSize) {
                    amountInfo.setLocAmount(remainLocAmount);
                    amountInfo.setOriAmount(remainOriAmount);
                } else {
                    amountInfo.setLocAmount(rowLocAmount);
                    amountInfo.setOriAmount(rowOriAmount);
                }
                amountInfo.setRate(rate);

                amountInfo.setQty(index < splitSize ? qtyAvr : qtyRemainInTail);
                amountInfo.setMeasureUnitID(measureUnitID);
                amountInfo.setPrice(price);

                amountInfos.add(amountInfo);
                index++;
            }
        }
        return amountInfos;

    }

    /**
     * Like splitLocAndOriAmount, but only the local amount is split. Each piece's original amount
     * is derived from its local amount with the row's rate and the currency's rate calculator, so
     * the original amounts follow the rate, not a split total. The last piece's original amount is
     * derived from the remainder.
     */
    private List<AmountInfo> splitAmountByRowAccountsAndAssgrps(BigDecimal locAmount, DynamicObject schemeRow, Set<Long> accountIds, Set<Long> assgrpIds) {
        if (accountIds == null || accountIds.isEmpty()) {
            return null;
        }
        if (assgrpIds == null) {
            assgrpIds = new HashSet<>(1);
        }
        if (assgrpIds.isEmpty()) {
            assgrpIds.add(0L);
        }
        int splitSize = accountIds.size() * assgrpIds.size();
        List<AmountInfo> amountInfos = new ArrayList<>(splitSize);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(),
                new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency,
                        AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        int oriScale = (Integer) transEntryRow.getInnerProperty(new PropertyKey[]{AutoTransConstant.Entry_Currency,
                CurrencyConstant.Entity_AMT_Scale});
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key);

        long currencyId = schemeRow.getLong(Key_CurrencyId);
        IRateCalculator rateCalculator = getRateCalculator(currencyId);

        BigDecimal rate = transEntryRow.getBigDecimal(AutoTransConstant.Entry_Rate);

        BigDecimal count = new BigDecimal(splitSize);

        BigDecimal rowLocAmount = locAmount.divide(count, locScale, RoundingMode.HALF_UP);

        BigDecimal rowOriAmount = rateCalculator.calOriAmount(rate, rowLocAmount, oriScale);

        BigDecimal remainLocAmount = getRemainValue(locAmount, count, locScale);

        Long currencyID = (Long) transEntryRow.getPropertyPK(AutoTransConstant.Entry_Currency);
        Long measureUnitID = (Long) transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);
        BigDecimal price = transEntryRow.getBigDecimal(AutoTransConstant.Entry_PRICE);

        BigDecimal qtySummary = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
        int qtyScale = transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit,
                MeasureUnitConstant.Entity_QTY_Scale});
        BigDecimal qtyAvr = qtySummary.divide(count, qtyScale, RoundingMode.HALF_UP);
        BigDecimal qtyRemainInTail = getRemainValue(qtySummary, count, qtyScale);
        int index = 1;
        for (Long accountId : accountIds) {
            for (Long assgrpId : assgrpIds) {
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setAccountId(accountId);
                amountInfo.setAssgrpId(assgrpId);
                amountInfo.setCrrencyId(currencyID);
                if (index == splitSize) {
                    amountInfo.setLocAmount(remainLocAmount);
                    amountInfo.setOriAmount(rateCalculator.calOriAmount(rate, remainLocAmount, oriScale));
                } else {
                    amountInfo.setLocAmount(rowLocAmount);
                    amountInfo.setOriAmount(rowOriAmount);
                }
                amountInfo.setRate(rate);
                amountInfo.setQty(index < splitSize ? qtyAvr : qtyRemainInTail);
                amountInfo.setMeasureUnitID(measureUnitID);
                amountInfo.setPrice(price);

                amountInfos.add(amountInfo);
                index++;
            }
        }
        return amountInfos;

    }

    /**
     * Context handed to every DynamicEntryRow built from a scheme row, holding the formula results
     * map and the per-row rates under the rate property's name.
     */
    private Map<String, Object> getEntryRowInitContext() {
        Map<String, Object> initContext = new HashMap<>(8);
        initContext.put("row2bcmFormulaCalculateInfo", row2bcmFormulaCalculateInfo);
        initContext.put(AutoTransConstant.Entry_Rate.toString(), row2rate);
        return initContext;
    }

    /**
     * Variant where each account has its own combinations. The piece count is the sum of the
     * combination counts. Null or empty combination sets are replaced in the map by a set holding
     * 0. For example, A with {h1, h2} and B with none gives 3 pieces.
     */
    private List<AmountInfo> splitAmountByRowAccountsAndAssgrps(BigDecimal locAmount, DynamicObject schemeRow,
            Map<Long, Set<Long>> accountId2AsssgrpIds) {
        if (accountId2AsssgrpIds == null || accountId2AsssgrpIds.isEmpty()) {
            return null;
        }
        int splitSize = 0;
        for (Entry<Long, Set<Long>> k2v : accountId2AsssgrpIds.entrySet()) {
            Long accountId = k2v.getKey();
            Set<Long> assgrpIds = k2v.getValue();
            if (assgrpIds == null) {
                assgrpIds = new HashSet<>(1);
            }
            if (assgrpIds.isEmpty()) {
                assgrpIds.add(0L);
            }
            // Replacing the value of an existing key does not structurally change the map, so it
            // is allowed while iterating its entries.
            accountId2AsssgrpIds.put(accountId, assgrpIds);
            splitSize += assgrpIds.size();
        }

        List<AmountInfo> amountInfos = new ArrayList<>(splitSize);
        BigDecimal count = new BigDecimal(splitSize);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(),
                new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency,
                        AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        int oriScale = (Integer) transEntryRow.getInnerProperty(new PropertyKey[]{AutoTransConstant.Entry_Currency,
                CurrencyConstant.Entity_AMT_Scale});
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key);
        long currencyId = schemeRow.getLong(Key_CurrencyId);
        IRateCalculator rateCalculator = getRateCalculator(currencyId);
        BigDecimal rate = transEntryRow.getBigDecimal(AutoTransConstant.Entry_Rate);
        BigDecimal rowLocAmount = locAmount.divide(count, locScale, RoundingMode.HALF_UP);
        BigDecimal rowOriAmount = rateCalculator.calOriAmount(rate, rowLocAmount, oriScale);

        BigDecimal remainLocAmount = getRemainValue(locAmount, count, locScale);

        Long currencyID = (Long) transEntryRow.getPropertyPK(AutoTransConstant.Entry_Currency);
        Long measureUnitID = (Long) transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);

        int qtyScale = transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit,
                MeasureUnitConstant.Entity_QTY_Scale});
        BigDecimal price = transEntryRow.getBigDecimal(AutoTransConstant.Entry_PRICE);

        BigDecimal qtySummary = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
        BigDecimal qtyAvr = qtySummary.divide(count, qtyScale, RoundingMode.HALF_UP);
        BigDecimal qtyRemainInTail = getRemainValue(qtySummary, count, qtyScale);

        int index = 1;
        for (Entry<Long, Set<Long>> k2v : accountId2AsssgrpIds.entrySet()) {
            Long accountId = k2v.getKey();
            Set<Long> assgrpIds = k2v.getValue();
            for (Long assgrpId : assgrpIds) {
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setAccountId(accountId);
                amountInfo.setAssgrpId(assgrpId);
                amountInfo.setCrrencyId(currencyID);
                if (index == splitSize) {
                    amountInfo.setLocAmount(remainLocAmount);
                    amountInfo.setOriAmount(rateCalculator.calOriAmount(rate, remainLocAmount, oriScale));
                } else {
                    amountInfo.setLocAmount(rowLocAmount);
                    amountInfo.setOriAmount(rowOriAmount);
                }
                amountInfo.setMeasureUnitID(measureUnitID);
                amountInfo.setQty(index < splitSize ? qtyAvr : qtyRemainInTail);
                amountInfo.setPrice(price);
                amountInfo.setRate(rate);

                amountInfos.add(amountInfo);
                index++;
            }
        }
        return amountInfos;

    }

    /**
     * Returns the total minus all the other pieces: total - round(total / count) * (count - 1).
     * For example, 100 over 3 at scale 2 gives 100 - 33.33 * 2 = 33.34. A count of 1 returns the
     * total at the given scale.
     */
    private BigDecimal getRemainValue(BigDecimal totalAmount, BigDecimal count, int locScale) {
        BigDecimal avgAmount = totalAmount.divide(count, locScale, RoundingMode.HALF_UP);
        BigDecimal remainAmount = totalAmount.subtract(avgAmount.multiply(count.subtract(BigDecimal.ONE))).setScale(locScale, RoundingMode.HALF_UP);
        return remainAmount;
    }

    /**
     * Decodes combination ids into their dimension values. Numeric values come from gl_assist_bd
     * and text values from gl_assist_txt, and both merge into one FlexEntireData per id, tagged
     * LONG or STRING. Ids with no rows are absent from the result.
     */
    private Map<Long, FlexEntireData> parseTransOutAssgrp(Set<Long> assgrpIds) {
        Map<Long, FlexEntireData> map = new HashMap<>();

        {
            DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd", "hg,asstype,assval",
                    new QFilter[]{new QFilter("hg", QCP.in, assgrpIds)}, null);
            try {
                for (Row row : dSet) {
                    Long id = row.getLong("hg");
                    String type = row.getString("asstype");
                    Long val = row.getLong("assval");
                    FlexEntireData flexEntireData = map.get(id);
                    if (flexEntireData == null) {
                        flexEntireData = new FlexEntireData();
                        List<FlexData> flexDatas = new ArrayList<>();
                        flexEntireData.setFlexDatas(flexDatas);
                        map.put(id, flexEntireData);
                    }
                    // FlexData is an inner class, so it is created through its owning
                    // FlexEntireData instance.
                    FlexData flexData = flexEntireData.new FlexData(type, val);
                    flexData.setDbType(FlexFieldDataType.LONG);

                    flexEntireData.getFlexDatas().add(flexData);
                }
            } finally {
                if (dSet != null) {
                    dSet.close();
                }
            }
        }

        {
            DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_txt", "hg,asstype,assval",
                    new QFilter[]{new QFilter("hg", QCP.in, assgrpIds)}, null);

            try {
                for (Row row : dSet) {
                    Long id = row.getLong("hg");
                    String type = row.getString("asstype");
                    String val = row.getString("assval");
                    FlexEntireData flexEntireData = map.get(id);
                    if (flexEntireData == null) {
                        flexEntireData = new FlexEntireData();
                        List<FlexData> flexDatas = new ArrayList<>();
                        flexEntireData.setFlexDatas(flexDatas);
                        map.put(id, flexEntireData);
                    }
                    FlexData flexData = flexEntireData.new FlexData(type, val);
                    flexData.setDbType(FlexFieldDataType.STRING);
                    flexEntireData.getFlexDatas().add(flexData);
                }
            } finally {
                if (dSet != null) {
                    dSet.close();
                }
            }
        }

        return map;

    }

    /**
     * Builds every combination of the row's configured values for the dimensions the receiving
     * account still needs. For example, project {P1, P2} and region {R1} give P1 with R1, and P2
     * with R1. It returns null when the row has no configuration or no values, and an empty list
     * when none of the dimensions are configured.
     */
    private List<List<FlexData>> buildExtAssgrp(FlexEntireData flexEntireData, FinalProcessAssgrp finalProcessAssgrp, Set<String> inAccountFlexs) {
        if (finalProcessAssgrp == null) {
            return null;
        }
        Map<String, AssgrpValues> flex2values = finalProcessAssgrp.getFlex2values();
        if (flex2values.isEmpty()) {
            return null;
        }

        List<List<FlexData>> listEntireData = new ArrayList<>();
        for (String flex : inAccountFlexs) {
            AssgrpValues assgrpValues = flex2values.get(flex);
            if (assgrpValues == null) {
                continue;
            }
            Boolean isBaseData = assgrpValues.getIsBaseData();
            Set<Object> values = assgrpValues.getValues();

            // The first configured dimension seeds one list per value. Each later dimension
            // multiplies every existing list by its values.
            if (listEntireData.isEmpty()) {// 首次添加
                for (Object v : values) {
                    List<FlexData> flexDatas = new ArrayList<>();
                    FlexData flexData = flexEntireData.new FlexData(flex, v);
                    if (isBaseData) {
                        flexData.setDbType(FlexFieldDataType.LONG);
                    } else {
                        flexData.setDbType(FlexFieldDataType.STRING);
                    }
                    flexDatas.add(flexData);
                    listEntireData.add(flexDatas);
                }
            } else {
                List<List<FlexData>> tempListEntireData = new ArrayList<>();
                for (Object v : values) {
                    for (List<FlexData> flexDatas : listEntireData) {
                        FlexData flexData = flexEntireData.new FlexData(flex, v);
                        if (isBaseData) {
                            flexData.setDbType(FlexFieldDataType.LONG);
                        } else {
                            flexData.setDbType(FlexFieldDataType.STRING);
                        }
                        List<FlexData> tmpflexDatas = new ArrayList<>();
                        tmpflexDatas.addAll(flexDatas);
                        tmpflexDatas.add(flexData);
                        tempListEntireData.add(tmpflexDatas);
                    }
                }
                // A dimension with no values leaves the existing lists unchanged instead of wiping
                // them.
                if (!tempListEntireData.isEmpty()) {
                    listEntireData.clear();
                    listEntireData.addAll(tempListEntireData);
                }
            }
        }
        return listEntireData;
    }

    /**
     * No values means combination 0; otherwise the id is built from the flex field to value map.
     */
    private long getExcelAssgrpId(Map<String, Object> flexFieldValueMap) {
        return flexFieldValueMap.isEmpty() ? 0 : ReciprocalUtils.rebuildAssgrpId(flexFieldValueMap);
    }

    /**
     * Turns report dimension numbers into value ids and builds a combination id. Base data is
     * looked up by its entity's number property, assistant data in bos_assistantdata_detail, and
     * manual text is used as the value itself. In mode "2", a value is kept only if it is among
     * the row's configured base-data ids. The first id accepted per dimension wins.
     */
    private long getAssgrpId(Map<String, String> groupvalueMap, String rowIdVal, String assgrpTypeVal) {
        Map<String, Object> flexFieldValueMap = new HashMap<>();
        FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowIdVal);

        // 查询核算维度类型
        DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "name,number,flexfield,valuetype,valuesource",
                new QFilter("number", QCP.in, groupvalueMap.keySet()).toArray(), null);

        try {
            String entityId = null;
            while (dt.hasNext()) {
                Row row = dt.next();
                String valuetype = row.getString("valuetype");
                String flexfield = row.getString("flexfield");
                String number = row.getString("number");
                String dimensiondetailNum = groupvalueMap.get(number);

                String numProp = "number";
                if (AssistValueType.isBaseData(valuetype)) {
                    entityId = row.getString("valuesource");
                    BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                    numProp = entityType.getNumberProperty();
                } else if (AssistValueType.isAssistData(valuetype)) {
                    entityId = "bos_assistantdata_detail";
                } else if (AssistValueType.isManualTxt(valuetype)) {
                    flexFieldValueMap.put(flexfield, dimensiondetailNum);
                    continue;
                }
                // 用编码查询核算维度值的ID
                DataSet assistvalue = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id",
                        new QFilter(numProp, QCP.equals, dimensiondetailNum).toArray(), null);
                try {
                    while (assistvalue.hasNext()) {
                        Long valueId = assistvalue.next().getLong("id");

                        if ("2".equals(assgrpTypeVal)) {
                            AssgrpValues assgrpValues = finalProcessAssgrp.getFlex2values().get(flexfield);
                            if (assgrpValues != null && assgrpValues.getIsBaseData()) {
                                Set<Object> assgrpids = assgrpValues.getValues();
                                if (assgrpids == null || !assgrpids.contains(valueId)) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }

                        flexFieldValueMap.put(flexfield, valueId);
                        break;
                    }
                } finally {
                    if (assistvalue != null) {
                        assistvalue.close();
                    }
                }

            }
        } finally {
            if (dt != null) {
                dt.close();
            }
        }

        return flexFieldValueMap.isEmpty() ? 0 : ReciprocalUtils.rebuildAssgrpId(flexFieldValueMap);
    }

    /**
     * Returns null when the row has no assist configuration. The caller then queries balances
     * without a combination join.
     */
    private DataSet getTransOutAssgrpDataSet(String rowId) {
        DataSet result = null;
        FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
        if (finalProcessAssgrp != null) {
            result = finalProcessAssgrp.getHgIdSet();
        }
        return result;
    }

    /**
     * Reads the workbook at the attachment url. Each setting row with a page and a position
     * becomes a column of values keyed by the dimension number, or "moneycolumn" for the amount
     * row. Base data and assistant data names are turned into ids, and a name that is not found
     * becomes "" so the lists stay aligned by index with the amount column. A later row with the
     * same key replaces an earlier one.
     */
    private Map<String, Object> resolve(String url, DynamicObjectCollection entry) {

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = service.getInputStream(url);
        Workbook book = ExcelUtils.readExcel(url, in);

        Map<String, Object> params = new HashMap<>();
        params.put("filepath", url);
        String entityId = null;
        for (DynamicObject entryRow : entry) {
            Map<String, Object> rowparam = new HashMap<>();

            int page = entryRow.getInt("page");

            String position = entryRow.getString("position");

            // A zero page or blank position skips the setting row entirely.
            if (page == 0 || kd.bos.util.StringUtils.isEmpty(position)) {// 页码和位置都不能为空
                continue;
            }

            rowparam.put("page", page);
            rowparam.put("position", position);

            Map<String, Integer> excelPosition = resolvePosition(position);

            int column = excelPosition.get("column");
            int startRow = excelPosition.get("start");
            int endRow = excelPosition.get("end");

            List<String> values = new ArrayList<>();

            try {
                values = ExcelUtils.getColumnSet(book, page, column, startRow, endRow);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("从EXCEL获取数据失败，请检查取数设置", "AutoTransGenVchOperateService_0",
                        "fi-gl-opplugin"));
            }
            DynamicObject assgrp = entryRow.getDynamicObject("assgrp");

            String entrykey;

            if (assgrp != null) {
                String valuetype = assgrp.getString("valuetype");
                String nameProp = "name";
                if ("1".equals(valuetype)) {// 基础资料
                    entityId = assgrp.getString("valuesource_id");
                    BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                    nameProp = entityType.getNameProperty();
                } else if ("2".equals(valuetype)) {// 辅助资料
                    entityId = "bos_assistantdata_detail";
                } else {// 手工录入,无需查出转为ID
                    // Manual-text dimensions are skipped before being stored, so they never reach
                    // the result map.
                    continue;
                }

                if (!values.isEmpty()) {
                    QFBuilder qfBuilder = new QFBuilder(nameProp, QCP.in, values);
                    // Organisation lookups are limited to rows with isbizorg "1", so hidden system
                    // organisations are never used as dimension values.
                    if ("bos_org".equals(entityId)) {
                        // 系统隐藏的组织不允许被辅助核算
                        qfBuilder.add("isbizorg", QCP.equals, "1");
                    }
                    DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id," + nameProp, qfBuilder.toArray(), null);

                    try {
                        Map<String, Object> nameIdMap = new HashMap<>(16);
                        while (dt.hasNext()) {
                            Row row = dt.next();
                            nameIdMap.put(row.getString(nameProp), row.getString("id"));
                        }
                        List<String> ids = new ArrayList<>();
                        for (String name : values) {
                            String id = (String) nameIdMap.get(name);
                            if (id == null) {
                                ids.add("");
                                continue;
                            }
                            ids.add(id);
                        }
                        // 用名称获取ID
                        rowparam.put("values", ids);
                    } finally {
                        if (dt != null) {
                            dt.close();
                        }
                    }
                }
                Map<String, Object> assgrpMap = new HashMap<>();
                rowparam.put("assgrp", assgrpMap);
                assgrpMap.put("number", assgrp.getString("number"));
                assgrpMap.put("entity", entityId);
                assgrpMap.put("flexfield", assgrp.getString("flexfield"));

                entrykey = assgrp.getString("number");
            } else {
                entrykey = "moneycolumn";
                rowparam.put("values", values);
            }

            params.put(entrykey, rowparam);// 编码是唯一的

        }

        return params;
    }

    /**
     * 解析Excel位置公式(如A1:A3),返回列号及起止行号
     *
     * @param position 位置公式
     */
    private Map<String, Integer> resolvePosition(String position) {

        // Parses a single-column range such as "a2 : a10". After upper-casing and removing spaces
        // it becomes "A2:A10", giving the column of "A", start 2 and end 10. Letters must come
        // before digits, all parts must name the same column, and the end row is taken from the
        // last part.
        position = position.toUpperCase().replace(" ", "");

        String[] splits = position.split(":");
        Map<String, Integer> result = new HashMap<>();

        try {
            // More than three parts is rejected; up to three are accepted, and the middle part
            // only affects the column check.
            if (splits.length > 3) {
                throw new KDBizException(
                        ResManager.loadKDString("ERROR:位置格式输入有误：请输入(A1:A3)", "AutoTransGenVchOperateService_1", "fi-gl-opplugin"));
            }

            for (int i = 0; i < splits.length; i++) {

                boolean isLastLetter = true; // 字母必须在数字之前,例如A1E错误
                int index = 0;
                for (int j = 0; j < splits[i].length(); j++) {
                    Character c = splits[i].charAt(j);
                    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                        if (!isLastLetter) {
                            throw new KDBizException(ResManager.loadKDString("ERROR:位置格式输入有误：请输入(A1:A3)", "AutoTransGenVchOperateService_1",
                                    "fi-gl-opplugin"));
                        }
                        isLastLetter = true;
                    } else if (c >= '0' && c <= '9') {
                        // index marks the first digit, which splits the column letters from the
                        // row number.
                        index = index == 0 ? j : index;
                        isLastLetter = false;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("ERROR:位置包含非法字符", "AutoTransGenVchOperateService_2", "fi-gl-opplugin"));
                    }
                }

                int column = ExcelUtils.excelColStrToNum(splits[i].substring(0, index));

                if (result.get("column") == null) {
                    result.put("column", column);
                } else if (result.get("column") != column) {
                    throw new Exception();
                }

                int row = Integer.parseInt(splits[i].substring(index));

                if (i == 0) {
                    result.put("start", row);
                    result.put("end", row);
                } else {
                    result.put("end", row);
                }
            }
        } catch (Exception e) {
            // Messages from this method's own checks start with "ERROR:" and are shown without
            // that prefix. Any other failure, such as a bad number or a column mismatch, becomes
            // the generic Excel setting message.
            String message = e.getMessage();
            if (message != null && message.startsWith("ERROR")) {
                message = message.replace("ERROR:", "");
            } else {
                message =
                        ResManager.loadKDString("从EXCEL获取数据失败，请检查取数设置", "AutoTransGenVchOperateService_0", "fi-gl-opplugin");
            }
            throw new KDBizException(message);
        }

        return result;
    }

    /**
     * Returns the flex field names of the account's assist dimensions; the result is empty when
     * the account has none.
     */
    private Set<String> getAcctFlexFields(DynamicObject account) {
        DynamicObjectCollection acctEntry = account.getDynamicObjectCollection("checkitementry");
        Set<Object> itemids = new HashSet<>();
        for (DynamicObject row : acctEntry) {
            itemids.add(row.getDynamicObject("asstactitem").getPkValue());
        }
        Set<String> flexFields = new HashSet<>();
        if (!itemids.isEmpty()) {
            DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "flexfield",
                    new QFilter("id", QCP.in, itemids).toArray(), null);
            try {
                while (dt.hasNext()) {
                    flexFields.add(dt.next().getString("flexfield"));
                }
            } finally {
                if (dt != null) {
                    dt.close();
                }
            }
        }

        return flexFields;
    }

    /**
     * 不支持Excel表格里混合核算提取,所以只能全部都有核算类型或都没有核算类型两种情况,且支持多辅助核算取值
     */
    private List<AmountInfo> getExcelValue(DynamicObject schemeRow) {
        // Reads each Excel setting of the row and sums amounts per account and combination, with
        // the local amount equal to the value times the row rate. It then splits the totals over
        // the row's leaf accounts. Mode "2" splits the grand total over the configured
        // combinations; otherwise divideAcct splits each combination's total. A missing or empty
        // amount column returns null for the whole row.
        long orgid = schemeInfo.getVoucherInfo().getOrg();
        List<AmountInfo> amountInfos = new ArrayList<>();
        DynamicObject acct = getAccountOnCurPeriod(schemeRow);
        Set<String> flexFields = getAcctFlexFields(acct);
        String rowId = schemeRow.getString(Key_RowId);

        Map<Object, DynamicObject> excelSettings = BusinessDataServiceHelper.loadFromCache("gl_autotransexcelseting",
                new QFilter("autorowid", QCP.equals, rowId).toArray());

        BigDecimal acctDcVal = acct.getBigDecimal(Key_DcType);
        String assgrpTypeVal = schemeRow.getString(Key_AssgrpType);
        int amtprecision = schemeRow.getInt(Key_CurrencyScale);

        for (Map.Entry<Object, DynamicObject> entry : excelSettings.entrySet()) {

            Map<String, Map<String, Object>> sumAcctInfo = new HashMap<>();

            DynamicObject setting = entry.getValue();
            DynamicObjectCollection settingEntry = setting.getDynamicObjectCollection("entryentity");

            String url = setting.getString("filepath");

            Map<String, Object> expMap = null;
            try {
                expMap = resolve(url, settingEntry);
            } catch (Exception e) {
                if (e instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(ResManager.loadKDString("读取EXCEL文件失败，请重新上传", "AutoTransGenVchOperateService_3", "fi-gl-opplugin"));
                }
                throw e;
            }

            if (expMap == null) {
                return null;
            }

            Map<String, Object> moneyparam = (Map<String, Object>) expMap.get("moneycolumn");

            if (moneyparam == null) {
                return null;
            }

            List<String> moneyValues = (List<String>) moneyparam.get("values");

            if (moneyValues.isEmpty()) {
                return null;
            }

            for (int i = 0; i < moneyValues.size(); i++) {

                try {

                    // A cell that is not a number fails here and is reported through the catch
                    // below as an amount error.
                    BigDecimal value = new BigDecimal(moneyValues.get(i));

                    Map<String, Object> flexFieldValueMap = new HashMap<>();
                    Map<String, String> flexFieldEntityMap = new HashMap<>();

                    for (Map.Entry<String, Object> expMapEntry : expMap.entrySet()) {
                        String assgrpNum = expMapEntry.getKey();
                        if ("moneycolumn".equals(assgrpNum) || "filepath".equals(assgrpNum)) {
                            continue;
                        }
                        Map<String, Object> rowparam = (Map<String, Object>) expMapEntry.getValue();
                        Map<String, Object> assgrpMap = (Map<String, Object>) rowparam.get("assgrp");
                        String flexfield = (String) assgrpMap.get("flexfield");
                        String entity = (String) assgrpMap.get("entity");
                        List<String> values = (List<String>) rowparam.get("values");

                        String detailValue = values.get(i);
                        if (StringUtils.isEmpty(detailValue)) {
                            continue;
                        }
                        Long detailLongValue = Long.valueOf(detailValue);

                        // Mode "1" takes every dimension column's value. The other mode accepts
                        // only a value among the row's configured base-data ids and stops after
                        // the first such dimension.
                        if ("1".equals(assgrpTypeVal)) {

                            if (values.size() > i && !kd.bos.util.StringUtils.isEmpty(detailValue)) {
                                flexFieldValueMap.put(flexfield, detailLongValue);
                                flexFieldEntityMap.put(flexfield, entity);
                            }
                        } else {
                            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                            if (finalProcessAssgrp == null) {
                                continue;
                            }
                            AssgrpValues assgrpValues = finalProcessAssgrp.getValuesByAssgrpNumber(assgrpNum);
                            if (assgrpValues == null || !assgrpValues.getIsBaseData()) {
                                continue;
                            }
                            Set<Object> baseDataValues = assgrpValues.getValues();

                            if (baseDataValues != null && !kd.bos.util.StringUtils.isEmpty(detailValue) && baseDataValues.contains(detailLongValue)) {
                                flexFieldValueMap.put(flexfield, detailLongValue);
                                flexFieldEntityMap.put(flexfield, entity);
                                break;
                            }
                        }

                    }

                    Set<String> unUseFieldKeySet = new HashSet<>();
                    Set<String> usedfieldKeySet = flexFieldValueMap.keySet();
                    for (String flexField : flexFields) {
                        if (!usedfieldKeySet.contains(flexField)) {
                            unUseFieldKeySet.add(flexField);
                        }
                    }

                    // Each chosen value may fill the account's other dimensions through configured
                    // relations between dimensions, for the voucher's organisation.
                    if (!usedfieldKeySet.isEmpty()) {
                        for (Map.Entry<String, Object> entrymap : flexFieldValueMap.entrySet()) {
                            String entity = flexFieldEntityMap.get(entrymap.getKey());
                            Object fromval = entrymap.getValue();
                            Map<String, Object> assgrpValByRelation = AssgrpRelationUtil.getAssgrpValByRelation(entrymap.getKey(), unUseFieldKeySet,
                                    entity, fromval, orgid);
                            flexFieldValueMap.putAll(assgrpValByRelation);
                        }
                    }

                    long assgrpId = getExcelAssgrpId(flexFieldValueMap);
                    // The account id and combination id are joined into one key, so rows with the
                    // same combination add up. For example, 40 and 60 under one key give 100, and
                    // 100 times the rate as the local amount.
                    String sumkey = acct.getPkValue() + "" + assgrpId;

                    Map<String, Object> acctInfo = sumAcctInfo.get(sumkey);

                    BigDecimal rate = row2rate.get(rowId);

                    if (acctInfo == null) {

                        acctInfo = new HashMap<>();

                        acctInfo.put("accountid", acct.getPkValue());
                        acctInfo.put("endfor", value);
                        acctInfo.put("endlocal", value.multiply(rate));
                        acctInfo.put("hgid", assgrpId);
                        acctInfo.put("dc", acctDcVal);
                        acctInfo.put("currency", acctDcVal);
                        acctInfo.put("amtprecision", amtprecision);

                    } else {
                        acctInfo.put("endfor", value.add((BigDecimal) acctInfo.get("endfor")));
                        acctInfo.put("endlocal", value.multiply(rate).add((BigDecimal) acctInfo.get("endlocal")));
                    }
                    sumAcctInfo.put(sumkey, acctInfo);

                } catch (Exception e) {
                    logger.error(e);
                    throw new KDBizException(String.format(ResManager
                            .loadKDString("取金额异常，请检查取数设置%s", "AutoTransGenVchOperateService_4", "fi-gl-opplugin"), Strings.nullToEmpty(e.getMessage())));
                }
            }

            // 金额合并后再细分科目辅助核算
            if ("2".equals(schemeRow.getString(Key_AssgrpType))) {
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (Map<String, Object> v : sumAcctInfo.values()) {
                    sumAmount = sumAmount.add((BigDecimal) v.get("endlocal"));
                }

                Set<Long> leafAccts = row2accountIds.get(rowId);
                Set<Long> assgrpIds = null;
                FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                if (finalProcessAssgrp != null) {
                    assgrpIds = finalProcessAssgrp.getHgIds();
                }
                amountInfos = splitAmountByRowAccountsAndAssgrps(sumAmount, schemeRow, leafAccts, assgrpIds);
            } else {
                // 按末级科目均分
                divideAcct(rowId, amountInfos, sumAcctInfo);
            }
        }
        return amountInfos;
    }

    /**
     * Splits each summed account and combination total evenly over the row's leaf accounts at the
     * stored precision, with the last account taking the remainder. For example, 10.00 over 3
     * gives 3.33, 3.33 and 3.34. Pieces keep the combination id; the rate is left unset, so
     * handleDcByScheme computes it. A row with no leaf accounts adds nothing.
     */
    private void divideAcct(String rowIdVal, List<AmountInfo> amountInfos, Map<String, Map<String, Object>> sumAcctInfo) {
        Set<Long> leafAccts = row2accountIds.get(rowIdVal);
        if (leafAccts == null || leafAccts.isEmpty()) {
            return;
        }
        for (Entry<String, Map<String, Object>> entry : sumAcctInfo.entrySet()) {

            Map<String, Object> acctInfos = entry.getValue();

            if (leafAccts.isEmpty()) {
                AmountInfo amountInfo = new AmountInfo();

                amountInfo.setAssgrpId((Long) acctInfos.get("hgid"));
                amountInfo.setDc(acctInfos.get(Key_DcType).toString());
                amountInfo.setAccountId((Long) acctInfos.get("accountid"));
                amountInfo.setLocAmount((BigDecimal) acctInfos.get("endlocal"));
                amountInfo.setOriAmount((BigDecimal) acctInfos.get("endfor"));
                amountInfos.add(amountInfo);
                continue;
            }

            int index = 1;
            BigDecimal endfor = (BigDecimal) acctInfos.get("endfor");
            BigDecimal endlocal = (BigDecimal) acctInfos.get("endlocal");
            int amtprecision = (int) acctInfos.get("amtprecision");

            BigDecimal size = new BigDecimal(leafAccts.size());
            BigDecimal lastSize = new BigDecimal(leafAccts.size() - 1);

            for (Long leafacct : leafAccts) {
                AmountInfo amountInfo = new AmountInfo();

                amountInfo.setAssgrpId((Long) acctInfos.get("hgid"));
                amountInfo.setDc(acctInfos.get(Key_DcType).toString());
                amountInfo.setAccountId(leafacct);

                BigDecimal endFor, endLocal;
                if (leafAccts.size() != index++) {
                    endFor = endfor.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP);
                    endLocal = endlocal.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    endFor = endfor.subtract(endfor.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP).multiply(lastSize));
                    endLocal = endlocal.subtract(endlocal.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP).multiply(lastSize));
                }
                amountInfo.setLocAmount(endLocal);
                amountInfo.setOriAmount(endFor);

                amountInfos.add(amountInfo);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<AmountInfo> getRptExpValue(DynamicObject schemeRow) {
        List<AmountInfo> amountInfos = new ArrayList<>();
        DynamicObject acct = getAccountOnCurPeriod(schemeRow);
        int amtprecision = schemeRow.getInt(Key_CurrencyScale);
        long currencyID = schemeRow.getLong(Key_CurrencyId);
        DynamicObjectCollection assgrpEntry = acct.getDynamicObjectCollection("checkitementry");

        Map<String, String> dimensions = (Map<String, String>) rptReturnData.get("dimensions");
        Map<String, Object> entryrows = (Map<String, Object>) rptReturnData.get("entryrows");
        Map<String, Object> entryFixRows = (Map<String, Object>) rptReturnData.get("entryfixrows");
        Map<String, String> dimMap = (Map<String, String>) rptReturnData.get("dimMap");
        if (entryrows == null) {
            return amountInfos;
        }

        String rowId = schemeRow.getString(Key_RowId);

        Map<List<String>, BigDecimal> entryrow = (Map<List<String>, BigDecimal>) entryrows.get(rowId);

        // A row with no keyed amounts is treated as a fixed report row and reads entryfixrows.
        boolean isFixReportType = (entryrow == null);
        // 核算维度索引
        List<Map<String, Object>> dimensionInfos = new ArrayList<>();

        for (int j = 0; j < assgrpEntry.size(); j++) {
            DynamicObject asstactitem = assgrpEntry.get(j).getDynamicObject("asstactitem");
            String assgrpNum = asstactitem.getString("number");
            String assgrpName = asstactitem.getString("name");

            int index = 0;
            // Report dimensions are matched to the account's check items by name, after optional
            // renaming through dimMap. index is the dimension's position in the key list, counted
            // in the map's iteration order.
            for (Entry<String, String> entry : dimensions.entrySet()) {
                String dimNameAfterMap = entry.getValue();
                if (dimMap != null) {
                    dimNameAfterMap = dimMap.getOrDefault(entry.getValue(), entry.getValue());
                }
                index++;
                if (assgrpName.equals(dimNameAfterMap)) {// 通过核算维度名称映射
                    Map<String, Object> dimensionInfo = new HashMap<>();
                    dimensionInfo.put("number", assgrpNum);
                    dimensionInfo.put("index", index - 1);
                    dimensionInfos.add(dimensionInfo);
                }
            }
        }

        // 获取取数参数
        String assgrpTypeVal = schemeRow.getString(Key_AssgrpType);

        // 获取报表数据
        Map<String, Map<String, Object>> sumAcctInfo = new HashMap<>(16);

        if (!isFixReportType) {
            for (Entry<List<String>, BigDecimal> entry : entryrow.entrySet()) {

                List<String> key = entry.getKey();
                BigDecimal value = entry.getValue();
                Map<String, String> groupvalueMap = new HashMap<>();
                for (Map<String, Object> dimensionInfo : dimensionInfos) {
                    int index = (int) dimensionInfo.get("index");
                    String dimensiondetailNum = key.get(index);// 取出对应核算维度的值
                    String dimensionNum = (String) dimensionInfo.get("number");
                    // Mode "1" keeps every mapped value. The other mode keeps only values whose
                    // number is among the row's configured base-data numbers.
                    if ("1".equals(assgrpTypeVal)) {
                        groupvalueMap.put(dimensionNum, dimensiondetailNum);
                    } else {
                        FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                        if (finalProcessAssgrp == null) {
                            continue;
                        }
                        AssgrpValues assgrpValues = finalProcessAssgrp.getValuesByAssgrpNumber(dimensionNum);
                        if (assgrpValues == null) {
                            continue;
                        }
                        List<String> baseDataNumbers = assgrpValues.getBaseDataNumbers();
                        if (baseDataNumbers == null || !baseDataNumbers.contains(dimensiondetailNum)) {
                            continue;
                        }
                        groupvalueMap.put(dimensionNum, dimensiondetailNum);
                    }
                }

                // 获取核算维度Id
                long assgrpId = getAssgrpId(groupvalueMap, rowId, assgrpTypeVal);

                BigDecimal acctDcVal = acct.getBigDecimal(Key_DcType);
                String sumkey = acct.getPkValue() + "" + assgrpId;

                Map<String, Object> acctInfo = sumAcctInfo.get(sumkey);

                BigDecimal rate = row2rate.get(rowId);

                if (acctInfo == null) { // 设置金额

                    acctInfo = new HashMap<>();

                    acctInfo.put("accountid", acct.getPkValue());
                    acctInfo.put("endfor", value);
                    acctInfo.put("endlocal", value.multiply(rate));
                    acctInfo.put("hgid", assgrpId);
                    acctInfo.put("dc", acctDcVal);
                    acctInfo.put("currency", acctDcVal);
                    acctInfo.put("amtprecision", amtprecision);

                } else {
                    acctInfo.put("endfor", value.add((BigDecimal) acctInfo.get("endfor")));
                    acctInfo.put("endlocal", value.multiply(rate).add((BigDecimal) acctInfo.get("endlocal")));
                }

                sumAcctInfo.put(sumkey, acctInfo);
            }
        } else {

            String sumkey = acct.getPkValue() + "" + 0L;
            Map<String, Object> acctInfo = sumAcctInfo.getOrDefault(sumkey, new HashMap<>());

            Object fixAmt = entryFixRows.get(rowId);
            // Fixed amounts that are not BigDecimal are converted through their string form; a
            // missing amount counts as zero.
            if (fixAmt != null && !(fixAmt instanceof BigDecimal)) {
                fixAmt = new BigDecimal(fixAmt.toString());
            }
            BigDecimal fixForAmt = Optional.ofNullable((BigDecimal) fixAmt).orElse(BigDecimal.ZERO);

            acctInfo.put("accountid", acct.getPkValue());
            acctInfo.put("endfor", fixForAmt);
            BigDecimal rate = row2rate.get(rowId);
            acctInfo.put("endlocal", fixForAmt.multiply(rate));

            acctInfo.put("hgid", 0L);// 取报表数据 辅助核算没意义

            BigDecimal acctDcVal = acct.getBigDecimal(Key_DcType);

            acctInfo.put("dc", acctDcVal);
            acctInfo.put("currency", currencyID);
            acctInfo.put("amtprecision", amtprecision);

            sumAcctInfo.put(sumkey, acctInfo);
        }

        // 金额合并后再细分科目辅助核算
        if ("2".equals(schemeRow.getString(AutoTransGenVchOperateService.Key_AssgrpType))) {
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (Map<String, Object> v : sumAcctInfo.values()) {
                sumAmount = sumAmount.add((BigDecimal) v.get("endlocal"));
            }

            Set<Long> leafAccts = row2accountIds.get(rowId);
            Set<Long> assgrpIds = null;
            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            if (finalProcessAssgrp != null) {
                assgrpIds = finalProcessAssgrp.getHgIds();
            }
            amountInfos = splitAmountByRowAccountsAndAssgrps(sumAmount, schemeRow, leafAccts, assgrpIds);
        } else {
            // 按末级科目均分
            divideAcct(rowId, amountInfos, sumAcctInfo);
        }

        return amountInfos;
    }

    /**
     * 转出方案行清单
     */
    private List<AmountInfo> getTransOutAmountInfos(DynamicObject schemeRow) {

        // Reads current-period balances of the row's leaf accounts in the row currency. It takes
        // debit movement for "3", credit movement for "4" and ending balance for "2", and gives
        // one amount per returned balance row with its own rate and quantity. Zero balances are
        // returned too; preCreateVoucherEntry skips them after the percentage is applied.
        String rowId = schemeRow.getString(Key_RowId);
        Set<Long> accountIds = row2accountIds.get(rowId);
        // 没有科目则无余额数
        if (accountIds == null || accountIds.isEmpty()) {
            return null;
        }
        String selector = "account, assgrp, measureunit";
        String locAmountKey = null;
        String oriAmountKey = null;
        String qtyAmountKey = null;
        String sourceType = schemeRow.getString("datasourcetype");

        switch (sourceType) {
            case "3":// 当期借方发生额
                locAmountKey = "debitlocal";
                oriAmountKey = "debitfor";
                qtyAmountKey = "debitqty";
                break;
            case "4":// 当期贷方发生额
                locAmountKey = "creditlocal";
                oriAmountKey = "creditfor";
                qtyAmountKey = "creditqty";
                break;
            case "2":// 期末合计
                locAmountKey = "endlocal";
                oriAmountKey = "endfor";
                qtyAmountKey = "endqty";
                break;
            default:
                return null;
        }

        selector += ", " + locAmountKey + ", " + oriAmountKey + "," + qtyAmountKey;

        long orgId = schemeInfo.getOrgId();
        long bookTypeId = schemeInfo.getAccountBookInfo().getBookTypeId();
        // Uses the versioned account table from autoTransService rather than the scheme's own
        // table id.
        long accountTableId = autoTransService.getAccountTableInVersion();
        long curPeriodId = schemeInfo.getCurPeriodId();

        QueryParam param = new QueryParam();

        QFilter accountFilter = new QFilter("id", QCP.in, accountIds);
        param.setAccountFilter(accountFilter);

        long currencyId = schemeRow.getLong(Key_CurrencyId);
        param.setCurrencyIds(new Long[]{currencyId});

        String assgrpType = schemeRow.getString(Key_AssgrpType);

        DataSet assgrpDs = null;
        if ("2".equals(assgrpType)) {
            assgrpDs = getTransOutAssgrpDataSet(rowId);
            // 如果科目有辅助核算类型但没有辅助核算要满足转出组合则返回空
            if (assgrpDs != null) {
                // copy() checks emptiness without using up the original DataSet. An empty
                // combination set means nothing qualifies, so no entries are made.
                if (assgrpDs.copy().isEmpty()) {
                    assgrpDs.close();
                    return null;
                }
            }
        }

        param.setOnlyLeafAcctBal(true);
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[]{orgId}, bookTypeId, accountTableId, curPeriodId,
                curPeriodId, param);

        if (assgrpDs != null) {
            // The inner join keeps only balances whose combination is among the row's configured
            // combinations.
            balance = balance.join(assgrpDs, JoinType.INNER).on("assgrp", "hg")
                    .select(new String[]{"assgrp", locAmountKey, oriAmountKey, qtyAmountKey, "account", "measureunit"}, null).finish();
        }

        List<AmountInfo> result = new ArrayList<>(accountIds.size());
        for (Row row : balance) {

            AmountInfo amountInfo = new AmountInfo();
            amountInfo.setAccountId(row.getLong("account"));
            amountInfo.setAssgrpId(row.getLong("assgrp"));

            BigDecimal locAmount = row.getBigDecimal(locAmountKey);
            BigDecimal oriAmount = row.getBigDecimal(oriAmountKey);
            amountInfo.setLocAmount(locAmount);
            amountInfo.setOriAmount(oriAmount);
            BigDecimal rate = calRate(oriAmount, locAmount, currencyId);
            amountInfo.setRate(rate);

            amountInfo.setQty(row.getBigDecimal(qtyAmountKey));
            amountInfo.setMeasureUnitID(row.getLong("measureunit"));
            amountInfo.setPrice(schemeRow.getBigDecimal(AutoTransConstant.Entry_PRICE.toString()));
            result.add(amountInfo);
        }
        return result;
    }

    /**
     * Relations are written in afterSaveVoucher instead, once for all schemes.
     */
    @Override
    public void saveVoucherRelations(Long id, List<VoucherInfo> voucherInfos, OperationResult operationResult) {
        // Nothing to do
    }

    /**
     * 保存方案与生成凭证的关联关系
     */
    @Override
    public void afterSaveVoucher(HashMap<Long, OperationResult> opResult) {
        // For each scheme id, looks up the vouchers saved successfully for that scheme and creates
        // one effective gl_voucherrelation of type "2" per voucher, linking the scheme to the
        // voucher and its period. All relations are saved in a single call at the end.
        super.afterSaveVoucher(opResult);
        if (opResult == null) {
            return;
        }
        Set<Long> schemeIds = new HashSet<>(opResult.keySet());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject[] schemeDyns = BusinessDataServiceHelper.load(schemeIds.toArray(), entityType);
        List<DynamicObject> relationDyn = new ArrayList<>();
        for (DynamicObject schemeInfo : schemeDyns) {
            long schemeid = schemeInfo.getLong("id");
            OperationResult result = opResult.get(schemeid);
            List<Object> ids = result.getSuccessPkIds();
            QFilter fids = new QFilter("id", QCP.in, ids);
            DynamicObjectCollection voucherDyns = QueryServiceHelper.query("gl_voucher", "id,period", new QFilter[]{fids});
            // A scheme whose vouchers cannot be found gets no relation.
            if(voucherDyns.size() == 0){
               continue;
            }
            for (DynamicObject voucherDyn : voucherDyns) {
                DynamicObject amortschemevoucherref = BusinessDataServiceHelper.newDynamicObject("gl_voucherrelation");
                amortschemevoucherref.set("type", "2");
                amortschemevoucherref.set("iseffective", 1);
                amortschemevoucherref.set("targentity", voucherDyn.get("id"));
                amortschemevoucherref.set("srcentity", schemeInfo.get("id"));
                amortschemevoucherref.set("period", voucherDyn.get("period"));
                relationDyn.add(amortschemevoucherref);
            }
        }
        SaveServiceHelper.save(relationDyn.toArray(new DynamicObject[0]));
    }

    /**
     * 凭证分录排序
     */
    private void orderByEntry() {
        // Applies the scheme's chosen entry order. An unknown sort type gets no strategy and
        // leaves the entries in creation order.
        DynamicObject autoDyn = schemeInfo.getDataEntity();
        VoucherInfo voucherInfo = schemeInfo.getVoucherInfo();
        String sortType = autoDyn.getString("voucherentrysort");
        IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType);
        if (entrySort != null) {
            entrySort.SortVchEntryRows(voucherInfo);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator receives the org and book type field names of the scheme.
        e.addValidator(new AutoTransGenVchValidator("org", "bookstype"));
    }

    @Override
    public void initField(DynamicObject dataEntity) {
        // Must run before constructVoucher. The service depends on the scheme wrapper, so
        // autoTransScheme is built before autoTransService.
        schemeInfo = new AutoTransGenVchInfo(dataEntity, operateOption);
        autoTransScheme = new AutoTransScheme(dataEntity);
        autoTransService = new AutoTransService(autoTransScheme);
    }

    @Override
    public List<VoucherInfo> constructVoucher() {
        // The header must come first, because entry creation reads the head's org and posts its
        // entries onto the same voucher object.
        constructVoucherHead();
        List<VoucherInfo> voucherInfos = constructVoucherEntities();
        logger.info(String.format("scheme \"%s\" will generate the voucher :\n%s", schemeInfo.getDataEntity().get("billno"), schemeInfo.getVoucherInfo()));
        return voucherInfos;
    }

    /**
     * Fills the shared voucher head from the scheme: dates, period, creator, book type, voucher
     * type and organisation, with status "A" and no attachments. A missing business date stops the
     * operation, because the dates and the rate lookups depend on it.
     */
    private VoucherInfo constructVoucherHead() {

        AccountBookInfo accountBookInfo = schemeInfo.getAccountBookInfo();
        DynamicObject periodDyn = schemeInfo.getPeriodDyn();
        Date bizDate = schemeInfo.getBizDate();
        if (bizDate == null) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("请设置当前记账日期的期间", "AutoTransGenVchOperateService_5",
                    "fi-gl-opplugin")});
        }
        VoucherInfo voucherInfo = schemeInfo.getVoucherInfo();

        voucherInfo.setDesc(schemeInfo.getVoucherDesc());

        voucherInfo.setBizDate(bizDate);

        voucherInfo.setBookedDate(bizDate);

        voucherInfo.setPeriod(periodDyn.getLong("id"));

        voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));

        voucherInfo.setAttachMent(0);

        voucherInfo.setStatus("A");

        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));

        voucherInfo.setBookType(accountBookInfo.getBookTypeId());

        voucherInfo.setVoucherType(schemeInfo.getVoucherTypeId());

        voucherInfo.setSourceType(schemeInfo.getSourceType());

        voucherInfo.setOrg(accountBookInfo.getOrgId());

        // Loads the referenced objects for the ids set above.
        voucherInfo.loadRefence();
        return voucherInfo;
    }

    private List<VoucherInfo> constructVoucherEntities() {

        List<VoucherInfo> list = createVoucherEntries();

        return list;
    }

    @Override
    public void initPropsToPrepare() {
        // Adds the scheme entry, its account and the quantity, rate, currency, unit and
        // quantity-source properties, plus each row's seq and account, to the properties loaded
        // with the scheme.
        super.initPropsToPrepare();
        super.propToPrepare.add(AutoTransConstant.Prop_Entry);
        super.propToPrepare.add(AutoTransConstant.Entry_Key_Account);
        super.propToPrepare.addAll(Arrays
                .asList(new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency,
                        AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_QTY_FROM}));
        super.putPropsToPrepare(AutoTransConstant.Prop_Entry, AutoTransConstant.Entity_Seq, AutoTransConstant.Entity_Account);
    }

    @Override
    public String getEndingProcessType() {
        // A scheme built without data supplies the process type.
        return new AutoTransScheme().getEndingProcessType();
    }

    /**
     * Derives the rate from the original and local amounts at the rate precision for this currency
     * pair, exchange table and business date. A zero original amount gives rate 1 instead of
     * dividing by zero.
     */
    private BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, long currencyId) {
        long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        Date bizDate = schemeInfo.getBizDate();
        IRateCalculator rateCalculator = getRateCalculator(currencyId);
        int ratePrecision = RateServiceHelper.getRatePrecision(currencyId, baseCurrencyId, schemeInfo.getExchangeTableId(), bizDate);
        BigDecimal rate = oriAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : rateCalculator.calRate(oriAmount, locAmount, ratePrecision);
        return rate;
    }

    /**
     * The rate type for the currency pair on the business date decides how rates and original
     * amounts are calculated.
     */
    private IRateCalculator getRateCalculator(long currencyId) {
        long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        Date bizDate = schemeInfo.getBizDate();
        RateType rateType = RateServiceHelper.getRateType(currencyId, baseCurrencyId, bizDate);
        return rateType.getRateCalculator();
    }
}
