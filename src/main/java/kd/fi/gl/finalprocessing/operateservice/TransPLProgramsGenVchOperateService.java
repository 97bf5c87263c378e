/*
 * Builds profit-and-loss transfer vouchers for one transfer scheme. It reads the period-end
 * balances of the scheme's P&L accounts and turns each balance into an entry that clears it. It
 * then adds offsetting entries on the year-profit account. Balance rows are deduplicated and
 * handled in batches of batchSize; in each batch, assist groups are translated into new groups
 * that keep only the year-profit account's dimensions, before sums are kept per currency, group
 * and unit. When a voucher reaches batchSize entries it is written early in its own transaction,
 * its header row is deleted and its entry ids are recorded, so updateSeq can later renumber them
 * or deleteDirtyEntryRows can remove them. Duplicate keys, merge-group PKs and cached rate
 * precisions live in instance fields and are not cleared between calls on the same instance.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.finalprocessing.validate.TransPLProgramsGenVchValidator;
import kd.fi.gl.reciprocal.FlexSaveService;
import kd.fi.gl.util.GLUtil;

/**
 * 损益结转方案执行服务
 */
public class TransPLProgramsGenVchOperateService extends AbstractFinalProcessingOperateService {

    private static final Log logger = LogFactory.getLog(TransPLProgramsGenVchOperateService.class);
    /**
     * Scheme settings built from the operated entity in initField; every later step reads book,
     * period, accounts and switches from it, so initField must run before constructVoucher.
     */
    private TransPLProgramInfo info;
    /**
     * 当前方案范围里同一账簿下损益科目币别 在本次结转中出现的集合（判重）
     */
    private final Map<String, Map<String, Set<Long>>> transPLKeyInCurGen = new HashMap<>(16);
    /**
     * 凭证id:科目编码:分录主键集合，用于按科目编码排序分录
     */
    private final Map<Long, Map<String/* 科目编码 */, Set<Long>/* 分录主键集合 */>> transPLAccountNumberSortMap = new HashMap<>(16);
    /**
     * 核算项目旧值:新值映射关系
     */
    private final Map<Long, Long> assistValueMap = new HashMap<>();
    /**
     * 是否合并分录
     */
    private boolean isMerge = false;

    /**
     * 合并分录时 组号:凭证id映射关系
     */
    private Map<String, Long> mergeGroupKeyVoucherIdMap = new HashMap<>(16);
    /**
     * 是否超大量分录凭证
     */
    private boolean isHugeEntries = false;
    /**
     * 已保存分录行数
     */
    private int save_rows = 0;
    /**
     * Shared limit for three things: balance rows per batch, entries a voucher holds before an
     * early save, and rows per seq update statement.
     */
    private int batchSize = 10000;
    /**
     * Most distinct nonzero assist-group ids placed in one IN query against t_gl_assist.
     */
    private int assBatchSize = 999;
    /**
     * Holds the voucher or vouchers being built together with their per-key sums; which holder a
     * balance goes to follows the debit or credit side of its P&L type.
     */
    private VoucherInfoDTO voucherInfoDTO = new VoucherInfoDTO();

    /**
     * Milliseconds spent translating assist groups and on early saves; reset at the start of each
     * buildVoucherEntryInfo and only written to the log.
     */
    private int assCostTotal = 0;
    private int saveCostTotal = 0;

    // 预估总行数基数，用于估算方案内的进度
    private Long defaultTotalRows = 100000L;

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Validation is handed to TransPLProgramsGenVchValidator, given the org and book field
        // names.
        e.addValidator(new TransPLProgramsGenVchValidator("org", "book"));
    }

    @Override
    public void initField(final DynamicObject dataEntity) {
        // Rebuilt for each data entity, so all later steps read settings from the entity passed
        // here together with the current operate option.
        this.info = new TransPLProgramInfo(dataEntity, operateOption);
    }


    /**
     * The head is filled before the entries because entries copy org and period from the voucher,
     * and the balance query uses its booked date.
     */
    @Override
    public List<VoucherInfo> constructVoucher() {
        // 1、处理主表
        constructVoucherHead();
        // 2、处理分录
        final List<VoucherInfo> voucherInfos = this.constructVoucherEntries();
        return voucherInfos;
    }


    @Override
    public String getEndingProcessType() {
        return "gl_transplprogram";
    }

    /**
     * 构造凭证信息
     */
    private void constructVoucherHead() {
        // The voucher owned by info is filled in place; voucherInfoDTO later starts from this same
        // object.
        final VoucherInfo voucherInfo = info.getVoucherInfo();
        final AccountBookInfo bookInfo = info.getAccountBookInfo();
        voucherInfo.setAttachMent(0);
        voucherInfo.setOrg(bookInfo.getOrgId());
        voucherInfo.setBookType(bookInfo.getBookTypeId());
        voucherInfo.setSourceType("1");
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        final DynamicObject curPeriod = info.getCurPeroid();
        // Business and booking dates are both the current period's end date, which is also the
        // date balances are queried at.
        final Date endDate = curPeriod.getDate("enddate");
        voucherInfo.setBizDate(endDate);
        voucherInfo.setBookedDate(endDate);
        voucherInfo.setPeriod(info.getCurPeriodId());
        voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));
        voucherInfo.setVoucherType(info.getVoucherTypeId());
        voucherInfo.loadRefence();

        // Merge mode is on whenever the option holds a MergeVoucherEntries variable, whatever its
        // value.
        isMerge = getOption().containsVariable("MergeVoucherEntries");
        if (isMerge) {
            // The first voucher seen for a group key gives its PK; later calls with that key on
            // this instance reuse it, so their entries target one voucher. Example: two schemes
            // with group key G and PKs 11 and 12 both end up with 11.
            Long mergeVoucherId = mergeGroupKeyVoucherIdMap.computeIfAbsent(voucherInfo.getGruopKey(), k -> (Long) voucherInfo.getPK());
            voucherInfo.setPK(mergeVoucherId);
        }
    }

    /**
     * 根据损益类科目的期末余额（本币、原币、数量）构造凭证分录
     *
     * @return List<VoucherInfo> 一个或者多个凭证实体
     */
    private List<VoucherInfo> constructVoucherEntries() {
        // The aliases are the column names read from each balance row in spiltDataBuildVoucherNew;
        // renaming one needs the matching getLong or getString call changed too.
        final String selectField = "account.number accountnumber,account.dc accountdc,account.id accountid,"
            + "measureunit.id measureunitid,assgrp.id assistGrpID,currency.id currencyid," + "account.isqty accountIsQty,endqty,"
            + "endlocal,endfor,account.pltype pltype,account.masterid masterid";
        final AccountBookInfo accountBookInfo = info.getAccountBookInfo();
        final QueryParam queryParam = buildQueryParam();
        return buildVoucherEntryInfo(accountBookInfo, queryParam, selectField);
    }

    /**
     * 构建查询条件
     */
    private QueryParam buildQueryParam() {
        final QueryParam queryParam = new QueryParam();
        // 损益科目
        QFilter accountFilter = new QFilter("accounttype.accounttype", "=", "4");
        // 结转损益 设置的损益科目信息
        final Map<Long, Long> hmPLAccount = info.getHmPLAccount();
        // With an empty account map only the account type condition applies, so every account of
        // that type in the book is transferred.
        if (!hmPLAccount.isEmpty()) {
            accountFilter = accountFilter.and(new QFilter("id", "in", hmPLAccount.keySet()));
        }
        queryParam.setAccountFilter(accountFilter);
        return queryParam;
    }

    private List<VoucherInfo> buildVoucherEntryInfo(final AccountBookInfo accountBookInfo, final QueryParam queryParam, final String selectField) {
        // Cost counters restart per scheme so the log line covers this scheme only.
        assCostTotal = 0;
        saveCostTotal = 0;
        final long queryBalanceStart = System.currentTimeMillis();
        // Balances are read as of the booked date set in constructVoucherHead; the try closes the
        // DataSet even when a row throws.
        try (final DataSet dataSet = this.getBalance(accountBookInfo, selectField, queryParam, info.getVoucherInfo().getBookedDate())) {
            final long queryBalanceEnd = System.currentTimeMillis();
            logger.info("[trans_pl_huge_rows][query_balance_cost]查询余额耗时: {} ms", queryBalanceEnd - queryBalanceStart);
            // Must run before any row is handled, as batches add entries and sums into the holders
            // it prepares.
            this.voucherInfoDTO.initVoucherInfoAndPLSums(info.isByPl(), info.getVoucherInfo(), this.isMerge);
            List<BalanceDTO> batchList = new ArrayList<>();
            int balanceRows = 0;
            boolean hasBalanceData = false;
            while (dataSet.hasNext()) {
                if (!hasBalanceData) {
                    hasBalanceData = true;
                }
                // Counts every fetched row, including ones later dropped as repeats, so progress
                // and the empty check reflect rows read, not entries made.
                ++balanceRows;
                final Row rs = dataSet.next();
                this.spiltDataBuildVoucherNew(rs, batchList);
                // Batches stay at batchSize rows so assist translation and summing work on bounded
                // sets; the same list is reused after clearing.
                if (batchList.size() >= this.batchSize) {
                    this.dealBatchList(batchList);
                    batchList.clear();
                }
                // Progress is refreshed once per batchSize rows read, e.g. at row 10000, 20000 and
                // so on.
                if (balanceRows % this.batchSize == 0) {
                    this.cacheSchemeProgressRuuningRows(balanceRows, this.voucherInfoDTO.getPLSumSize());
                }
            }
            // Raised only when the query returned no row at all; rows that net to zero still pass
            // and simply produce no entries.
            if (!hasBalanceData) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("当前方案损益类科目余额为零，不需要结转损益。", "TransPLProgramsGenVchOperateService_0",
                    "fi-gl-opplugin", new Object[0]));
            }
            // 最后一批
            this.dealBatchList(batchList);
            // Year-profit entries are built only after every batch, including the last partial
            // one, has added its sums; an empty last batch is ignored by dealBatchList.
            List<VoucherInfo> voucherInfos = this.addPlacctEntry0New();
            final long transPLEnd = System.currentTimeMillis();
            logger.info("[trans_pl_huge_rows][create_entries_cost][balanceRows: {}]生成分录耗时: {} ms, assCostTotal:{}, saveCostTotal:{}", balanceRows,
                transPLEnd - queryBalanceEnd, assCostTotal, saveCostTotal);
            // After an early save, the entries already in the database get their order from
            // updateSeq, so in-memory sorting is skipped.
            if (isHugeEntries) {
                return voucherInfos;
            } else {
                // 排序分录
                for (final VoucherInfo voucherInfo : voucherInfos) {
                    final VoucherEntryCollection entries = voucherInfo.getEntries();
                    logger.info("[trans_pl_huge_rows][entries_rows]凭证分录行数: {}", entries.size());
                    // Sorting by account number text, then numbering from 1, gives the order
                    // updateSeq also uses. Example: numbers 6001, 5101, 6401 end as seq 1 = 5101,
                    // 2 = 6001, 3 = 6401.
                    entries.sort(Comparator.comparing(VoucherEntryInfo::getAccNumber));
                    int i = 1;
                    for (final VoucherEntryInfo voucherEntryInfo : entries) {
                        voucherEntryInfo.setSeq(i++);
                    }
                }
                final long sortEnd = System.currentTimeMillis();
                logger.info("[trans_pl_huge_rows][sort_time]凭证分录按科目排序耗时: {} ms", sortEnd - transPLEnd);
                return voucherInfos;
            }
        }
    }

    /**
     * 根据借贷不平添加结转损益分录
     */
    private List<VoucherInfo> addPlacctEntry0New() {
        // One element per voucher being built; when debit and credit sides are split there are
        // two, each with its own sums.
        List<VoucherInfoDTO.VoucherInfoAndPLSum> voucherInfoAndPLSumList = this.voucherInfoDTO.getVoucherInfoAndPLSumList();
        List<VoucherInfo> voucherInfos = new ArrayList<>();
        for (final VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum : voucherInfoAndPLSumList) {
            // Year-profit entries are added before preSaveVoucher, so the voucher handed on
            // already contains them.
            this.addPlVoucherEntryInfoByConditionNew(voucherInfoAndPLSum);
            this.preSaveVoucher(voucherInfos, voucherInfoAndPLSum.voucherInfo);
        }
        return voucherInfos;
    }

    /**
     * 按汇总值追加结转损益分录
     */
    private void addPlVoucherEntryInfoByConditionNew(final VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum) {
        // Base-currency amounts gathered across all keys are emitted once at the end by
        // sumTransByBCAndUnit, after keys that keep their own currency got entries directly.
        final Long plAcct = info.getYearProfitAcct();
        HashMap<String, List<BigDecimal>> localCurSumMap = new HashMap<>();
        for (final Map.Entry<String, HashMap<String, BigDecimal>> entry : voucherInfoAndPLSum.plSumMap.entrySet()) {
            genVouchereByCondition(voucherInfoAndPLSum.voucherInfo, plAcct, localCurSumMap, entry.getKey(),
                entry.getValue());
        }
        sumTransByBCAndUnit(localCurSumMap, voucherInfoAndPLSum.voucherInfo);
    }

    /**
     * 设置缓存方案进度(计算方案个数)
     */
    @Override
    protected void cacheSchemeProgressBegin(final int totalScheme) {
        super.cacheSchemeProgressBegin(totalScheme);
        String pageId = this.getOptionPageId();
        // Stores the scheme count and resets the completed count under keys prefixed with the page
        // id; without a page id nothing is cached.
        if (StringUtils.isNotEmpty(pageId)) {
            this.setProgressCache(pageId + "amountScheme", String.valueOf(totalScheme));
            this.setProgressCache(pageId + "completeScheme", "0");
        }
    }

    /**
     * 设置缓存方案进度(完成方案+1)
     */
    @Override
    protected void cacheSchemeProgressRuuning(final int completeScheme) {
        super.cacheSchemeProgressRuuning(completeScheme);
        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            this.setProgressCache(pageId + "completeScheme", String.valueOf(completeScheme));
        }
    }

    /**
     * 设置缓存批次进度(每处理一批余额行更新)
     */
    private void cacheSchemeProgressRuuningRows(int rows, int plSumSize) {
        // With no page id the reads use keys beginning with the text null, and the check below
        // stops any write.
        String pageId = getOptionPageId();
        String amountSchemeStr = this.getProgressCache(pageId + "amountScheme");
        String completeSchemeStr = this.getProgressCache(pageId + "completeScheme");
        if (StringUtils.isNotEmpty(pageId) && StringUtils.isNotEmpty(amountSchemeStr) && StringUtils.isNotEmpty(completeSchemeStr)) {
            // The row estimate always exceeds rows, so the in-scheme share stays below one
            // scheme's slice. Example: 2 schemes, 1 done, 20000 rows, 500 sums give an estimate of
            // 120500, 2000000 / 120500 = 16, 16 / 2 = 8, plus 100 / 2 = 50, so 58.
            Long estTotalRows = defaultTotalRows + rows + plSumSize;
            Long amountScheme = Long.parseLong(amountSchemeStr);
            Long completeScheme = Long.parseLong(completeSchemeStr);
            // rows * 100 is computed as int before the long division, and both divisions truncate.
            Long progressPercent = completeScheme * 100 / amountScheme + (rows * 100 / estTotalRows) / amountScheme;
            this.setProgressCache(pageId + "progress", String.valueOf(progressPercent));
        }
    }

    /**
     * 设置缓存进度
     */
    @Override
    protected void cacheSchemeProgressEnd() {
        super.cacheSchemeProgressEnd();
        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            // Completion of all schemes is shown as 99.
            this.setProgressCache(pageId + "progress", "99");
        }
    }

    private String getOptionPageId() {
        // Page id from the operate option, or null when it is absent.
        return this.getOption().getVariableValue("pageId", null);
    }

    @Override
    protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {
        logger.info("[trans_pl_huge_rows][updateSeq][isHugeEntries]: {}", isHugeEntries);
        // Only runs with early saves; otherwise entries were sorted and numbered in memory before
        // saving.
        if (!isHugeEntries) {
            return;
        }
        // 把dbVoucherInfos的分录按科目编码分组，保证生成的凭证和分录的排序一致
        for (VoucherInfo voucherInfo : dbVoucherInfos) {
            // Adds the entries from the final write to those recorded at each early save, so every
            // entry of each voucher is renumbered.
            this.addToAccountNumberSortMap(voucherInfo);
        }
        // Each voucher's inner map is a TreeMap, so account numbers come out in ascending text
        // order; within one account, entries keep the order they were recorded.
        for (Map.Entry<Long, Map<String, Set<Long>>> voucherAndEntries : this.transPLAccountNumberSortMap.entrySet()) {
            Long vid = voucherAndEntries.getKey();
            Map<String, Set<Long>> accountNumberEntryIdsMap = voucherAndEntries.getValue();
            // Numbering restarts at 1 for each voucher.
            int seq = 1;
            // 从1开始
            logger.info("[trans_pl_huge_rows][sorted accountNumbers]: {}", accountNumberEntryIdsMap.keySet());
            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<String, Set<Long>> accountAndEntryIds : accountNumberEntryIdsMap.entrySet()) {
                Set<Long> entryIds = accountAndEntryIds.getValue();
                for (Long entryId : entryIds) {
                    Object[] param = new Object[]{seq++, vid, entryId};
                    params.add(param);
                    // Statements are sent in chunks of batchSize rows; the remainder goes out
                    // after the loop.
                    if (params.size() == batchSize) {
                        updateSeqBatch(params);
                        params.clear();
                    }
                }
            }
            if (params.size() > 0) {
                updateSeqBatch(params);
            }
        }
    }

    /**
     * Each parameter row is seq, voucher id, entry id, in the order of the placeholders.
     */
    private void updateSeqBatch(List<Object[]> params) {
        //按会计科目排序重新更新凭证分录的fseq列
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucherentry set fseq = ? where fid = ? and fentryid = ? ", params);
    }

    /**
     * 事务单独删除没保存完的分录行
     */
    @Override
    protected void deleteDirtyEntryRows() {
        logger.info("deleteDirtyEntryRows isHugeEntries: {}", isHugeEntries);
        // Only runs with early saves; it deletes every entry row of the vouchers recorded in the
        // sort map, in a new transaction independent of the caller's.
        if (!isHugeEntries) {
            return;
        }
        // 单独删没保存完的
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                Set<Long> voucherIds = this.transPLAccountNumberSortMap.keySet();
                logger.info("deleteDirtyEntryRows isHugeEntries: {}, voucherIds: {}", isHugeEntries, voucherIds);
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_voucherentry where ").appendIn(" fid", new ArrayList<>(voucherIds));
                DB.execute(DBRoute.of("gl"), sqlBuilder);
            } catch (Exception e) {
                logger.error("deleteDirtyEntryRows error: {}", e.getMessage(), e);
                // Rolls back the delete and rethrows, so the caller still sees the failure.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Checks one balance row, drops repeats and queues the rest as BalanceDTO; nothing is added to
     * vouchers here.
     */
    private void spiltDataBuildVoucherNew(final Row rs, List<BalanceDTO> batchList) {
        final BigDecimal zero = info.getZero();
        final Set<Long> accountIdSet = info.getNotEnableAccount();
        final Long acctId = rs.getLong("accountid");
        final String accountnumber = rs.getString("accountnumber");
        // A missing account id aborts the whole scheme, naming the account number taken from the
        // row.
        if (acctId == null) {
            throw new GLException(GLErrorCode.common, String.format("%1$s%2$s%3$s", ResManager.loadKDString("科目编码为：", "TransPLProgramsGenVchOperateService_1",
                "fi-gl-opplugin", new Object[0]), rs.getString("accountnumber"),
                ResManager.loadKDString("的数据有误，找不到数据", "TransPLProgramsGenVchOperateService_2", "fi-gl-opplugin", new Object[0])));
        }
        // An account listed as not enabled aborts the scheme instead of being skipped.
        if (accountIdSet.contains(acctId)) {
            throw new GLException(GLErrorCode.common,
                String.format("%1$s%2$s%3$s", ResManager.loadKDString("当前方案存在编码为 ", "TransPLProgramsGenVchOperateService_3", "fi-gl-opplugin", new Object[0]),
                    accountnumber, ResManager.loadKDString("禁用状态科目，不能结转损益", "TransPLProgramsGenVchOperateService_4", "fi-gl-opplugin", new Object[0])));
        }
        final long curId = rs.getLong("currencyid");
        final long grpId = rs.getLong("assistGrpID");
        // Assist values are not read from the balance; they are resolved per batch from
        // t_gl_assist.
        String assvals = null;
        final String acctDC = rs.getString("accountdc");
        // Null amounts become the scheme's zero, so later arithmetic never meets null.
        final BigDecimal loc = rs.getBigDecimal("endlocal") != null ? rs.getBigDecimal("endlocal") : zero;
        final BigDecimal org = rs.getBigDecimal("endfor") != null ? rs.getBigDecimal("endfor") : zero;
        final BigDecimal qty = rs.getBigDecimal("endqty") != null ? rs.getBigDecimal("endqty") : zero;
        final Long measureunitId = rs.getLong("measureunitid");
        final long acctBookTypeID = info.getAccountBookInfo().getBookTypeId();
        final long orgID = info.getAccountBookInfo().getOrgId();
        final long acctMasterID = rs.getLong("masterid");
        // A repeat of org, book type, account master, currency, unit and assist group is dropped
        // before any amount is used.
        if (this.checkRepeatAndAddTransPLKey(orgID, acctBookTypeID, acctMasterID, curId, grpId, measureunitId)) {
            return;
        }
        final String pltype = rs.getString("pltype");
        BalanceDTO balanceDTO = BalanceDTO.build(acctId, accountnumber, curId, grpId, assvals, acctDC, loc, org, qty, measureunitId, acctMasterID, pltype, acctBookTypeID, orgID);
        batchList.add(balanceDTO);
    }

    /**
     * 检查是否重复, 并将本次添加的键值保存
     *
     * @param orgID          组织ID
     * @param acctBookTypeID 账簿类型ID
     * @param acctMasterID   科目masterID
     * @param curId          币别ID
     * @param grpId          核算项目组合ID
     * @param measureunitId  计量单位ID
     * @return true：重复 false：非重复
     */
    private boolean checkRepeatAndAddTransPLKey(long orgID, long acctBookTypeID, long acctMasterID, long curId, long grpId, Long measureunitId) {
        // Keys are dash-joined text. Example: org 100 and book type 2 give 100-2; master 55,
        // currency 1 and unit 7 give 55-1-7. The group id set under them decides repeats.
        String orgBookKey = StringUtils.join(new Object[]{orgID, acctBookTypeID}, "-");
        String accountCurUnitKey = StringUtils.join(new Object[]{acctMasterID, curId, measureunitId}, "-");
        final Set<Long> grpIdSet = this.transPLKeyInCurGen.computeIfAbsent(orgBookKey, k1 -> new HashMap<>()).computeIfAbsent(accountCurUnitKey, k2 -> new HashSet<>());
        // Set.add returns false for an id already present, which is reported as a repeat; the map
        // is never cleared here, so repeats count across all calls on this instance.
        final boolean notRepeat = grpIdSet.add(grpId);
        return !notRepeat;
    }

    /**
     * 分批处理余额数据：下放核算项目并构造凭证分录
     */
    private void dealBatchList(List<BalanceDTO> batchList) {
        if (CollectionUtils.isEmpty(batchList)) {
            return;
        }
        // The map is rebuilt per batch; the 0 to 0 entry lets balances without an assist group
        // pass getYearAssitGrpIdNew unchanged.
        this.assistValueMap.clear();
        assistValueMap.put(0L, 0L);
        Set<Long> assgrpIdSet = new HashSet<>(this.assBatchSize);
        for (final BalanceDTO balanceDTO : batchList) {
            // Group 0 carries no assist values and is never looked up.
            if (balanceDTO.grpId == 0) {
                continue;
            }
            assgrpIdSet.add(balanceDTO.grpId);
            // Each full set of assBatchSize distinct ids is queried at once so no IN list grows
            // past that size; the rest is queried after the loop.
            if (assgrpIdSet.size() == this.assBatchSize) {
                Map<String, Long> assistValues = queryAssvals(assgrpIdSet);
                this.buildAssistValueMap(assistValues);
                assgrpIdSet.clear();
            }
        }
        Map<String, Long> assistValues = queryAssvals(assgrpIdSet);
        this.buildAssistValueMap(assistValues);

        // Sums and entries are built only after every group of the batch is translated, as
        // putPlSum needs the new ids.
        for (BalanceDTO balanceDTO : batchList) {
            this.putPlSumAndSetAccEntryNew(balanceDTO);
        }
    }

    private Map<String, Long> queryAssvals(Set<Long> assgrpIdSet) {
        // An empty id set returns an empty map without querying.
        if (assgrpIdSet.size() == 0) {
            return Collections.emptyMap();
        }
        Map<String, Long> assistValues = new HashMap<>(assgrpIdSet.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fvalue from t_gl_assist where ").appendIn("fid", new ArrayList<>(assgrpIdSet));
        Map<Long, String> resultMap = new HashMap<>(assgrpIdSet.size());
        try (DataSet dataSet = DB.queryDataSet("transPL.queryAssvals", new DBRoute("gl"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                resultMap.put(row.getLong("fid"), row.getString("fvalue"));
            }
        }
        // Every requested id must have a row, or the scheme fails. The result is inverted to value
        // text mapped to id, because new groups are matched by value text.
        for (Long assgrpid : assgrpIdSet) {
            String assJsonVals = resultMap.get(assgrpid);
            if (null == assJsonVals) {
                throw new KDBizException(String.format("assgrpid: %s not found value from t_gl_assist", assgrpid));
            }
            assistValues.put(assJsonVals, assgrpid);
        }
        return assistValues;
    }

    private void putPlSumAndSetAccEntryNew(BalanceDTO balanceDTO) {
        // The P&L type picks the debit or credit holder; sums and the account entry go to the same
        // holder.
        final boolean isCreDC = isCreDC(balanceDTO.pltype);
        final VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum = this.voucherInfoDTO.getVoucherInfoAndPLSum(isCreDC);
        // Sums use the translated group through putPlSum, while the account entry keeps the
        // balance's original group id.
        this.putPlSum(balanceDTO.curId, balanceDTO.loc, balanceDTO.org, balanceDTO.grpId, balanceDTO.qty, balanceDTO.measureunitId, voucherInfoAndPLSum.plSumMap);
        this.setVoucherEntryInfoByAcctdc(voucherInfoAndPLSum.voucherInfo, balanceDTO.grpId, balanceDTO.curId, balanceDTO.acctId, balanceDTO.acctDC, balanceDTO.loc, balanceDTO.org,
            balanceDTO.qty, balanceDTO.measureunitId, balanceDTO.accountnumber);
    }

    /**
     * 构建核算项目旧值:新值的映射关系
     *
     * @param assistValues oldValueString - oldId
     */
    private void buildAssistValueMap(Map<String, Long> assistValues) {
        if (CollectionUtils.isEmpty(assistValues)) {
            return;
        }
        long buildAssistValueMapStart = System.currentTimeMillis();

        // Only the assist dimensions the year-profit account uses are carried over; values of
        // other dimensions in the old group are dropped. The map's keys build the flex entity
        // type, and its values name both the flex properties and the JSON fields read.
        final HashMap<Long, String> flexMap = info.getYearProfitAcctBasedataUsedFlexProperties();
        FlexEntityType fet = FlexEntityMetaUtils.getBasedataPropFlexEntityType("gl_voucher", "account", 2, new ArrayList<>(flexMap.keySet()));
        Map<String, FlexProperty> flexPropertyMap = this.getFlexPropertyMap(flexMap);

        List<FlexEntireData> fetList = new ArrayList<>(assistValues.size());
        Map<String, String> keyMap = new HashMap<>(assistValues.size());
        for (String assvals : assistValues.keySet()) {
            // Each old value text is parsed as JSON into a map keyed by those names.
            Map valueMap = (Map) SerializationUtils.fromJsonString(assvals, Map.class);
            FlexEntireData fet1 = new FlexEntireData();
            List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(flexMap.size());
            // 所有包含的核算项目
            for (Map.Entry<Long, String> entry : flexMap.entrySet()) {
                String v = entry.getValue();
                Object value = valueMap.get(v);
                // A dimension absent from the old group is left out rather than stored empty.
                if (value == null) {
                    continue;
                }
                FlexEntireData data = new FlexEntireData();
                FlexEntireData.FlexData flexData = data.new FlexData(flexPropertyMap.get(v), value);
                // Integer and Long values are stored as LONG data, anything else as STRING.
                if (value instanceof Long || value instanceof Integer) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                } else {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                }
                flexDatas.add(flexData);
            }
            fet1.setFlexDatas(flexDatas);
            // concatFlexData gives the text that the batch save returns ids under, so keyMap links
            // old value text to that text.
            keyMap.put(assvals, fet1.concatFlexData());
            fetList.add(fet1);
        }
        final long batchSaveFlexDataStart = System.currentTimeMillis();
        // One batch save creates or finds groups for the whole set and returns their ids keyed by
        // concatenated text.
        Map<String, Long> newAssgrpIdMap = FlexSaveService.batchSaveFlexData((MainEntityType) fet, fetList);
        final long batchSaveFlexDataEnd = System.currentTimeMillis();
        final long assSaveCost = batchSaveFlexDataEnd - batchSaveFlexDataStart;
        logger.info("[trans_pl_huge_rows][buildAssistValueMap] assSaveCost: {}", assSaveCost);
        for (Map.Entry<String, Long> entry : assistValues.entrySet()) {
            Long newAssgrpId = newAssgrpIdMap.get(keyMap.get(entry.getKey()));
            // Records old group id to new group id; a text missing from the save result maps to
            // null, which getYearAssitGrpIdNew then rejects.
            assistValueMap.put(entry.getValue(), newAssgrpId);
        }
        long buildAssistValueMapEnd = System.currentTimeMillis();
        long assCost = buildAssistValueMapEnd - buildAssistValueMapStart;
        this.assCostTotal += assCost;
        logger.info("[trans_pl_huge_rows][buildAssistValueMap]assCost: {}", assCost);
    }

    /**
     * One flex property per distinct name, looked up again for each translation batch.
     */
    private Map<String, FlexProperty> getFlexPropertyMap(HashMap<Long, String> flexMap) {
        Map<String, FlexProperty> flexPropertyMap = new HashMap<>(flexMap.size());
        for (final String propId : flexMap.values()) {
            FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(propId);
            flexPropertyMap.put(propId, flexProperty);
        }
        return flexPropertyMap;
    }

    /**
     * 根据结转币别和配置条件生成凭证分录
     */
    private void genVouchereByCondition(final VoucherInfo vch, final Long plAcct, final HashMap<String, List<BigDecimal>> sumMap, final String k, final HashMap<String, BigDecimal> v) {
        // The key is curId_grpId_unitId as built in putPlSum, e.g. 1_305_0 for currency 1, group
        // 305 and an untracked unit.
        final String[] spilt = k.split("_");
        final Long curId = Long.valueOf(spilt[0]);
        final String grpIdStr = String.valueOf(spilt[1]);
        final Long unitId = Long.valueOf(spilt[2]);
        final BigDecimal loc = v.get("loc");
        final BigDecimal org = v.get("org");
        final BigDecimal qty = v.get("qty");
        //非按本位币结转，且本年利润科目的币别包含该币别时，按该币别直接生成结转分录
        if (!info.isTransByBaseCurrency() && containYearProfitAcctCurrency(curId)) {
            if (info.isByAsstTrans()) {//按核算项目结转
                Long assArpId = 0L;
                // A configured scheme group overrides the key's group; group 0 stays 0.
                if (info.getAssgrpId() > 0L) {
                    assArpId = info.getAssgrpId();
                } else if (!"0".equals(grpIdStr)) {
                    assArpId = Long.valueOf(grpIdStr);
                }
                addPlacctEntry(vch, plAcct, assArpId, curId, unitId, qty, loc, org);
            } else {
                addPlacctEntry(vch, plAcct, 0L, curId, unitId, qty, loc, org);
            }
        } else {// 否则按本位币汇总
            // Otherwise only local amount and quantity are summed, and the original amount is
            // dropped. The key is grpId_unit when transferring by assist group, else the unit
            // alone; units the scheme does not track become 0.
            String key = "";
            if (info.isByAsstTrans()) {
                key = info.isContainPLUnit(unitId) ? grpIdStr + "_" + unitId : grpIdStr + "_" + 0;
            } else {//数量单位做为key
                key = info.isContainPLUnit(unitId) ? unitId + "" : "0";
            }
            // The list holds the local sum at 0 and the quantity sum at 1; a new list starts with
            // the first values. Example: local 100, then 50 under 305_0, gives 150.
            final List<BigDecimal> list = sumMap.get(key) == null ? new ArrayList<>(2) : sumMap.get(key);
            BigDecimal locsum;
            BigDecimal qtysum;
            if (list.isEmpty()) {
                locsum = loc;
                qtysum = qty;
            } else {
                locsum = list.get(0).add(loc);
                qtysum = list.get(1).add(qty);
            }
            list.clear();
            list.add(locsum);
            list.add(qtysum);
            sumMap.put(key, list);
        }
    }

    /**
     * A null currency set means no restriction, so every currency counts as accepted.
     */
    private boolean containYearProfitAcctCurrency(final long orgCurId) {
        final Set<Long> currencySet = info.getYearProfitAcctCurrencyIds();
        if (currencySet != null) {
            return currencySet.contains(orgCurId);
        }
        return true;
    }

    /**
     * 合并汇总之后的结转损益数据
     */
    private HashMap<String, HashMap<String, BigDecimal>> joinSumMap(final HashMap<String, HashMap<String, BigDecimal>> plDebSum, final HashMap<String, HashMap<String, BigDecimal>> plCreSum) {
        // Keys present in both maps get summed loc, org and qty, and keys only in plCreSum are
        // added as they are; putAll copies inner map references, so the sums are written into
        // plDebSum's inner maps as well.
        final HashMap<String, HashMap<String, BigDecimal>> sumMap = new HashMap<>();
        sumMap.putAll(plDebSum);
        plCreSum.forEach((k, v) -> {
            if (sumMap.get(k) != null) {
                final BigDecimal locsum = sumMap.get(k).get("loc").add(v.get("loc"));
                final BigDecimal orgsum = sumMap.get(k).get("org").add(v.get("org"));
                final BigDecimal qtysum = sumMap.get(k).get("qty").add(v.get("qty"));
                sumMap.get(k).put("loc", locsum);
                sumMap.get(k).put("org", orgsum);
                sumMap.get(k).put("qty", qtysum);
            } else {
                sumMap.put(k, v);
            }
        });
        return sumMap;
    }

    /**
     * 根据本币汇总值，按单位（及核算项目）生成本位币结转分录
     */
    public void sumTransByBCAndUnit(final HashMap<String, List<BigDecimal>> sumMap, final VoucherInfo vch) {
        final Long plAcct = info.getYearProfitAcct();
        // Every entry made here is in the book's base currency with zero original amount, so
        // addPlacctEntry sets a rate of 1.
        final Long baseCurId = info.getAccountBookInfo().getBaseCurrencyId();
        final Long plassgrpid = info.getAssgrpId();//一级核算
        if (!sumMap.isEmpty()) {
            sumMap.forEach((k, v) -> {
                Long unitId = 0L;
                Long assArpId = 0L;
                // Keys are grpId_unit or just unit, matching what genVouchereByCondition built.
                final String[] spilt = k.split("_");
                if (info.isByAsstTrans()) {
                    if (plassgrpid > 0) {
                        assArpId = plassgrpid;
                    } else {
                        String assGrpStr = spilt[0];
                        if (!assGrpStr.equals("0")) {
                            assArpId = Long.valueOf(assGrpStr);
                        }
                    }
                    unitId = Long.valueOf(spilt[1]);
                } else {
                    unitId = Long.valueOf(spilt[0]);
                }
                // v holds the local sum at 0 and the quantity at 1.
                addPlacctEntry(vch, plAcct, assArpId, baseCurId, unitId, v.get(1), v.get(0), BigDecimal.ZERO);
            });
        }
    }

    /**
     * 新增结转损益分录
     */
    private void addPlacctEntry(final VoucherInfo vch, final Long plAcct, final Long assGrapId, final Long currencyId, final Long unitId, final BigDecimal qty, final BigDecimal locSum, final BigDecimal orgSum) {
        // A zero local sum makes no entry, even when quantity or original amount is nonzero.
        if (locSum.signum() == 0) {
            return;
        }
        // 分录达到批量行数时先保存，防止凭证体量过大
        VoucherInfo voucherInfo1 = appendEntrySave(vch);
        // The entry must go on the voucher appendEntrySave returns, which after an early save is a
        // reset one.
        final VoucherEntryInfo entry = voucherInfo1.createNewEntry();
        // 结转分录的科目为本年利润科目
        entry.setAccount(plAcct);
        entry.setAccNumber(info.getYearProfitAcctNumber());
        entry.setCurency(currencyId);
        entry.setDesc(info.getVoucherDesc());
        entry.setAssgrp(assGrapId);
        // 组织、期间
        entry.setOrg(voucherInfo1.getOrg());
        entry.setPeriod(voucherInfo1.getPeriod());
        // 汇率：原币为零时为1，否则按原币与本位币计算并取绝对值
        final BigDecimal lex;
        // The rate is 1 without an original amount; otherwise the rate calculator derives it from
        // original and local sums at the table's precision, with the sign removed.
        if (orgSum.compareTo(info.getZero()) == 0) {
            lex = BigDecimal.ONE;
        } else {
            final long baseCurrencyId = info.getBaseCurrencyId();
            final int ratePrecision = GLUtil.getRatePrecision(info.getExchangeTableId(), currencyId, info.getBaseCurrencyId(), info.getCurPeriodEndDate());
            final RateType rateType = RateServiceHelper.getRateType(currencyId, baseCurrencyId, info.getCurPeriodEndDate());
            lex = rateType.getRateCalculator().calRate(orgSum, locSum, ratePrecision).abs();
        }
        entry.setLocRate(lex);
        // A negative sum becomes a credit, a positive one a debit. Example: revenue with balance
        // -500 adds -500 here, so the profit account is credited 500; an expense of 300 gives a
        // profit debit of 300.
        if (locSum.compareTo(info.getZero()) < 0) {
            setVoucherEntryInfo(entry, "-1", info.getZero(), locSum.abs(), info.getZero(), orgSum.abs(), qty);
        } else {
            setVoucherEntryInfo(entry, "1", locSum.abs(), info.getZero(), orgSum.abs(), info.getZero(), qty);
        }
        //结转损益数量处理：单价按已设置的数量计算
        if (info.isContainPLUnit(unitId)) {
            setMunit(entry, unitId, orgSum, currencyId);
        }
    }

    /**
     * Saves early when the voucher already holds exactly batchSize entries. It is written in its
     * own transaction, its header row is deleted so only the entry rows stay, and its entries are
     * recorded for renumbering or cleanup. Example: with 10000 entries present, the 10001st
     * triggers the save and lands on the voucher from resetVoucherInfo.
     */
    private VoucherInfo appendEntrySave(final VoucherInfo vch) {
        final VoucherEntryCollection entries = vch.getEntries();
        if (entries.size() == batchSize) {
            long batchEntrySaveStart = System.currentTimeMillis();
            this.isHugeEntries = true;
            this.setExpireDate(vch);
            final DynamicObject voucher = vch.toDynamicObject();
            final DynamicObjectType vchDType = voucher.getDynamicObjectType();
            // save_rows is only logged.
            this.save_rows += batchSize;
            logger.info("[trans_pl_huge_rows][save_rows]: {}", save_rows);
            try (final TXHandle tx = TX.requiresNew()) {
                try {
                    BusinessDataWriter.save(vchDType, new Object[]{voucher});
                    // Deleting the header by the saved PK leaves the entry rows under that voucher
                    // id in t_gl_voucherentry.
                    DB.execute(DBRoute.of("gl"), "delete from t_gl_voucher where fid=?", new Object[]{voucher.getPkValue()});
                } catch (Exception e) {
                    // Rollback undoes both the save and the header delete, and the error still
                    // reaches the caller.
                    tx.markRollback();
                    throw e;
                }
            }
            // Reached only after the transaction commits, so updateSeq and deleteDirtyEntryRows
            // see only saved entries.
            this.addToAccountNumberSortMap(vch);
            long batchEntrySaveEnd = System.currentTimeMillis();
            final long saveCost = batchEntrySaveEnd - batchEntrySaveStart;
            this.saveCostTotal += saveCost;
            logger.info("[trans_pl_huge_rows][batchEntrySave]cost: {}", saveCost);
            return this.voucherInfoDTO.resetVoucherInfo(vch);
        }
        return vch;
    }

    /**
     * 把分录按会计科目编码分组存放
     */
    private void addToAccountNumberSortMap(VoucherInfo vch) {
        // Voucher id and entry ids are read as Long; account numbers go into a TreeMap for sorted
        // output, and entry ids into a LinkedHashSet that keeps insertion order and ignores
        // repeats.
        final DynamicObject voucher = vch.toDynamicObject();
        final Object vid = voucher.getPkValue();
        final VoucherEntryCollection entries = vch.getEntries();
        final Map<String, Set<Long>> accountNumberEntryIdsMap = this.transPLAccountNumberSortMap.computeIfAbsent((Long) vid, k -> new TreeMap<>());
        for (final VoucherEntryInfo voucherEntryInfo : entries) {
            final Long entryId = (Long) voucherEntryInfo.getEntryId();
            String accNumber = voucherEntryInfo.getAccNumber();
            accountNumberEntryIdsMap.computeIfAbsent(accNumber, k -> new LinkedHashSet<>()).add(entryId);
        }
    }

    /**
     * 按币别、核算项目、计量单位汇总结转损益金额
     */
    private void putPlSum(final long curId, final BigDecimal loc, final BigDecimal org, long grpId, final BigDecimal qty, final long measureunitId, final HashMap<String, HashMap<String, BigDecimal>> plSumMap) {
        // A fixed scheme group replaces every group; otherwise the id translated in dealBatchList
        // is used, so keys never carry old group ids.
        if (info.getAssgrpId() > 0) {
            grpId = info.getAssgrpId();
        } else {//取下放后的新核算项目ID
            grpId = this.getYearAssitGrpIdNew(grpId);
        }
        // Key format is curId_grpId_unit, with unit 0 when the scheme does not track the balance's
        // unit. Example: currency 1, new group 305 and an untracked unit give 1_305_0.
        String key = curId + "_" + grpId;
        if (info.isContainPLUnit(measureunitId)) {
            key = key + "_" + measureunitId;
        } else {
            key = key + "_" + 0;
        }
        if (plSumMap.get(key) == null) {
            final HashMap<String, BigDecimal> sumMap = new HashMap<>();
            sumMap.put("loc", loc);
            sumMap.put("org", org);
            sumMap.put("qty", qty);
            plSumMap.put(key, sumMap);
        } else {
            // A null part counts as zero, then each amount is added to its running total.
            final BigDecimal locSum = plSumMap.get(key).get("loc");
            final BigDecimal orgSum = plSumMap.get(key).get("org");
            final BigDecimal qtySum = plSumMap.get(key).get("qty");
            final BigDecimal plLocSum = locSum == null ? info.getZero().add(loc) : locSum.add(loc);
            final BigDecimal plOrgSum = orgSum == null ? info.getZero().add(org) : orgSum.add(org);
            final BigDecimal plQtySum = qtySum == null ? info.getZero().add(qty) : qtySum.add(qty);
            plSumMap.get(key).put("loc", plLocSum);
            plSumMap.get(key).put("org", plOrgSum);
            plSumMap.get(key).put("qty", plQtySum);
        }
    }

    /**
     * 获取下放后的新ID
     */
    private long getYearAssitGrpIdNew(long grpId) {
        // Throws for any id not translated in the current batch; 0 is always present because
        // dealBatchList seeds it.
        final Long newAssgrpId = assistValueMap.get(grpId);
        if (null == newAssgrpId) {
            throw new RuntimeException("[huge_error]");
        }
        return assistValueMap.get(grpId);
    }

    /**
     * 是否为贷方科目
     */
    private boolean isCreDC(final String pltype) {
        // Only P&L type 1 counts as debit; anything else, null included, goes to the credit side.
        return !"1".equals(pltype);
    }

    private void setVoucherEntryInfoByAcctdc(final VoucherInfo vch,
                                             final long grpId,
                                             final long curId,
                                             final long acctId,
                                             final String acctDC,
                                             BigDecimal loc,
                                             BigDecimal org,
                                             BigDecimal qty,
                                             final Long measureunitId,
                                             final String accNumber) {
        // acctDC must be numeric text; multiplying by it flips balances of accounts whose
        // direction is -1, while balance-direction transfer forces it to 1 and keeps the raw sign.
        BigDecimal acctdcBigDecimal = new BigDecimal(acctDC);
        // 按余额方向结转时不按科目方向调整金额
        if (info.isTransPLByBalanceDirection()) {
            acctdcBigDecimal = BigDecimal.ONE;
        }
        loc = loc.multiply(acctdcBigDecimal);
        org = org.multiply(acctdcBigDecimal);
        // The entry is skipped only when both amounts are zero; a balance with quantity alone
        // makes no entry.
        if (loc.signum() == 0 && org.signum() == 0) {
            return;
        }
        // 分录达到批量行数时先保存，防止凭证体量过大
        VoucherInfo voucherInfo = appendEntrySave(vch);
        // The entry must go on the voucher appendEntrySave returns, which after an early save is a
        // reset one.
        final VoucherEntryInfo preEntry = voucherInfo.createNewEntry();
        preEntry.setAssgrp(grpId);
        preEntry.setAccount(acctId);
        preEntry.setAccNumber(accNumber);
        preEntry.setCurency(curId);
        preEntry.setDesc(info.getVoucherDesc());
        // 组织、期间
        preEntry.setOrg(voucherInfo.getOrg());
        preEntry.setPeriod(voucherInfo.getPeriod());
        // 汇率：原币为零时为1，否则按原币与本位币计算并取绝对值
        final BigDecimal lex;
        if (org.compareTo(info.getZero()) == 0) {
            lex = BigDecimal.ONE;
        } else {
            final long baseCurrencyId = info.getBaseCurrencyId();
            // Rate precision is cached per rate table, currency pair and period end date, so a
            // repeated currency does not fetch it again.
            final ExchangeRateType exchangeRateType = new ExchangeRateType(info.getExchangeTableId(), info.getBaseCurrencyId(), curId, info.getCurPeriodEndDate());
            final Integer ratePrecision = this.ratePrecisionCache.computeIfAbsent(exchangeRateType,
                k -> GLUtil.getRatePrecision(exchangeRateType.rateTableCurrency, exchangeRateType.sourceCurrency,
                    exchangeRateType.targetCurrency, exchangeRateType.effectiveDate));
            final RateType rateType = RateServiceHelper.getRateType(curId, baseCurrencyId, info.getCurPeriodEndDate());
            lex = rateType.getRateCalculator().calRate(org, loc, ratePrecision).abs();
        }
        // By balance direction, a negative local balance becomes a positive debit and a positive
        // one a credit. Example: an expense with balance -200 gets a debit of 200, where account
        // direction 1 would give a credit of -200.
        if (info.isTransPLByBalanceDirection()) {
            if (loc.compareTo(BigDecimal.ZERO) < 0) {
                loc = loc.multiply(new BigDecimal(-1));
                org = org.multiply(new BigDecimal(-1));
                setVoucherEntryInfo(preEntry, "1", loc, info.getZero(), org, info.getZero(), qty);
            } else {
                setVoucherEntryInfo(preEntry, "-1", info.getZero(), loc, info.getZero(), org, qty);
            }
        } else {
            // By account direction, accounts with direction -1 are cleared with a debit and all
            // others with a credit, using the multiplied amounts. Example: revenue with balance
            // -500 and direction -1 becomes a debit of 500.
            if (acctDC.equals("-1")) {
                setVoucherEntryInfo(preEntry, "1", loc, info.getZero(), org, info.getZero(), qty);
            } else {
                setVoucherEntryInfo(preEntry, "-1", info.getZero(), loc, info.getZero(), org, qty);
            }
        }

        // Rate is set after the amounts; unit and price follow for any nonzero unit.
        preEntry.setLocRate(lex);
        setMunit(preEntry, measureunitId, org, curId);
    }

    /**
     * With a nonzero unit, sets the unit and an absolute price of original amount over the entry's
     * quantity, rounded half up at the currency's price precision, or 10 places when the currency
     * is not found. Zero quantity leaves the price at zero. Example: original 1000 over quantity
     * -40 gives 25.
     */
    public void setMunit(final VoucherEntryInfo preEntry, final long measureunitId, final BigDecimal org, final long curId) {
        if (measureunitId != 0) {
            preEntry.setUnit(measureunitId);
            //设置单价
            BigDecimal price;
            price = info.getZero();
            // bd_currency is queried on each call, fetching only the requested field.
            DynamicObject curDyn = getCurrencyDyn(curId, "priceprecision");
            int pricePrecision = 10;
            if (curDyn != null) {
                pricePrecision = curDyn.getInt("priceprecision");
            }
            final BigDecimal qty = preEntry.getQty();
            if (!compareZero(qty)) {
                price = org.divide(qty, pricePrecision, 4);
            }
            if (!compareZero(price)) {
                price = price.abs();
            }
            preEntry.setPrice(price);
        }
    }

    /**
     * Returns the first bd_currency row with the given id and only the requested fields, or null
     * when there is none.
     */
    public DynamicObject getCurrencyDyn(final long curId, final String sel) {
        final QFilter fid = new QFilter("id", "=", curId);
        final DynamicObjectCollection collection = QueryServiceHelper.query("bd_currency", sel, new QFilter[]{fid});
        if (collection != null && collection.size() > 0) {
            return (DynamicObject) collection.get(0);
        }
        return null;
    }

    /**
     * compareTo ignores scale, so 0.00 also counts as zero.
     */
    private boolean compareZero(final BigDecimal big) {
        if (big.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * dc 1 is the debit side and negates the quantity, so a debit with 40 units stores -40; any
     * other dc keeps the quantity as given.
     */
    private void setVoucherEntryInfo(final VoucherEntryInfo preEntry, final String dc, final BigDecimal locDr, final BigDecimal locCr, final BigDecimal oriDr,
                                     final BigDecimal oriCr, final BigDecimal qty) {
        preEntry.setEntryDC(dc);
        preEntry.setLocAmt(locDr, locCr);
        preEntry.setOriAmt(oriDr, oriCr);
        preEntry.setQty("1".equals(dc) ? qty.negate() : qty);
    }


    /**
     * Lives as long as this instance, so precisions found for one scheme are reused by later ones.
     */
    private final Map<ExchangeRateType, Integer> ratePrecisionCache = new HashMap<>();

    /**
     * Cache key for rate precision; equals and hashCode cover all four fields, so keys match only
     * with the same table, currencies and date.
     */
    private static class ExchangeRateType {
        final long sourceCurrency;
        final long targetCurrency;
        final long rateTableCurrency;
        final Date effectiveDate;

        ExchangeRateType(long rateTableCurrency, long sourceCurrency, long targetCurrency, Date effectiveDate) {
            this.sourceCurrency = sourceCurrency;
            this.targetCurrency = targetCurrency;
            this.rateTableCurrency = rateTableCurrency;
            // A null date is replaced by the current time when the key is built.
            this.effectiveDate = effectiveDate == null ? new Date() : effectiveDate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExchangeRateType that = (ExchangeRateType) o;
            return sourceCurrency == that.sourceCurrency && targetCurrency == that.targetCurrency && rateTableCurrency == that.rateTableCurrency && effectiveDate.equals(that.effectiveDate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceCurrency, targetCurrency, rateTableCurrency, effectiveDate);
        }
    }
}
