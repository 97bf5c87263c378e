/*
 * Validates general-ledger vouchers before they are saved, and normalises them in place along the
 * way. validate first checks each voucher's number and calls doLock with its org, book type and
 * period, then splits the batch. With the isdap option, vouchers that already exist are checked
 * from their stored entry rows, merged with their in-memory entries, through dealForEntry and
 * dealOneVoucher, which total the amounts and derive the cash-flow statuses. The remaining
 * vouchers get account-version replacement and then go to the inherited validateHandle, together
 * with the status map read from the database. entryValidate rounds amounts, clears fields the
 * account does not use, and checks currency, dates and cash-flow items. Messages collect in the
 * shared message builder, which is cleared between vouchers.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherSaveValidatorParam;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.wrap.EntryWrapper;

public class VoucherSaveValidator extends BaseVoucherValidator {
    /**
     * Lock map given by the caller and passed on to doLock for every voucher; it stays null when
     * the no-argument constructor is used.
     */
    private Map<String, IShareLock> locks;

    /**
     * Columns for the entry query in validate: e is the voucher entry table and b the account
     * joined on faccountid, so a row whose account is missing yields a null account number. The
     * aliases such as fid, entryseq and accountnumber are the names dealForEntry and
     * validateForDataSetRow read back from each Row.
     */
    public static final String FIELDS = "e.fid fid,fentryid,fmaincfitemid,fmaincfamount,fsuppcfitemid," +
            "fsuppcfamount,fdescription,faccountid,fiscash,fisbank,faccheck,fexpiredate,faccounttypeid, fiscashequivalent," +
            "flocaldebit, flocalcredit,b.fnumber accountnumber,e.fseq entryseq,flocalexchangerate,e.fmeasureunitid,e.fquantity,e.fprice";

    /**
     * Both constructors call init and set the localised operation name; this one leaves locks
     * null.
     */
    public VoucherSaveValidator() {
        init();
        setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
    }

    public VoucherSaveValidator(Map<String, IShareLock> locks){
        this.locks = locks;
        init();
        setOperationName(ResManager.loadKDString("保存", "VoucherSaveValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
    }

    /**
     * Runs the whole save check for dataEntities. New vouchers (id 0) go to the account-version
     * pass in the second half, and so do all existing vouchers when isdap is absent. With isdap,
     * existing vouchers whose entries are found in t_gl_voucherentry are fully handled in the
     * streaming pass and removed from vMap. Only existing vouchers without any stored entry row
     * then reach the second pass.
     */
    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> vMap = new HashMap<>(dataEntities.length);
        // 从数据库获取凭证的状态
        Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
        // The isdap option only needs to be present; its value is not read.
        boolean isdap = getOption().containsVariable("isdap");
        StringBuilder sb = new StringBuilder();
        // 缓存中的科目及辅助核算替换数据，减少数据库访问次数
        Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        Map<String, DynamicObject> assgrpReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), Map.class);
        List<ExtendedDataEntity> vlist = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A null or blank number means no coding rule produced one; otherwise a number longer
            // than 30 characters is rejected. Both cases only add a message, and the voucher still
            // goes on to the later checks.
            if (dataEntity.getDataEntity().getString("billno")==null || dataEntity.getDataEntity().getString("billno").trim().equals("")){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("找不到适用的凭证编码规则，请先设置编码规则","VoucherSaveValidator_1", GLApp.instance.oppluginModule(), new Object[0]));
            }else{
                //校验凭证号是否超出30位长度
                String vouchernumber = dataEntity.getDataEntity().getString("billno");
                if(vouchernumber.length()>30){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。","VoucherSaveValidator_2", GLApp.instance.oppluginModule(), new Object[0]));
                }
            }

            // Called for every voucher, valid number or not, before it is sorted into the new or
            // existing group.
            doLock((Long)dataEntity.getValue("org_id"),(Long)dataEntity.getValue("booktype_id"),(Long)dataEntity.getValue("period_id"), locks);
            // An id of 0 marks a voucher not yet in the database. Other vouchers are collected
            // both as a comma-separated id list for the SQL below and in vMap keyed by id.
            if (dataEntity.getDataEntity().getLong("id")==0){
                vlist.add(dataEntity);
            }else{
                sb.append(dataEntity.getBillPkId()).append(",");
                vMap.put(Long.valueOf(String.valueOf(dataEntity.getBillPkId())),dataEntity);
            }
        }

        if(isdap){
            // Drops the trailing comma. The split then filters out empty pieces, so an empty list
            // gives an empty idSet rather than a parse error.
            if(sb.length()>0) sb.setLength(sb.length()-1);

            Set<Long> idSet = Arrays.stream(sb.toString().split(",")).filter(s -> !s.isEmpty()).map(Long::valueOf).collect(Collectors.toSet());
            preReadAccount(idSet);

            // State of the voucher currently being streamed: its id (-1 before the first row), the
            // count of entries with an account, the voucher objects, its in-memory entries by id,
            // its new entries and the running sums in cp. isResovle records that at least one
            // voucher was started, so the last one can be finished after the loop.
            long voucherId = -1;
            int entryCounts = 0;
            DynamicObject v = null;
            ExtendedDataEntity exd = null;
            boolean isResovle = false;

            Map<Long,DynamicObject> entries = new HashMap<>();
            List<DynamicObject> newentries = new ArrayList<>();
            VoucherSaveValidatorParam cp = new VoucherSaveValidatorParam();

            if (sb.length()>0) {
                StringBuilder sqlStr = new StringBuilder();
                // The ids are Long values from getBillPkId joined by commas. Ordering by fid keeps
                // all rows of one voucher together, which the group-change test below relies on.
                String sql = sqlStr.append("select " ).append(FIELDS).append(" from t_gl_voucherentry e left join t_bd_account b on e.faccountid=b.fid where e.fid in (").append(sb).append(") order by fid").toString();
                try(DataSet ds = DB.queryDataSet("VoucherSaveValidator", DBRoute.of("gl"), sql)){
                    for (Row row : ds){
                        // A new fid closes the previous voucher through dealOneVoucher. It then
                        // resets every per-voucher holder, including the shared message builder,
                        // before the new voucher's header checks run.
                        if(voucherId != row.getLong("fid")){
                            if(voucherId != -1){
                                 dealOneVoucher(exd, entryCounts, v, newentries, cp);
                            }
                            voucherId = row.getLong("fid");
                            entryCounts = 0;
                            entries = new HashMap<>();
                            newentries = new ArrayList<>();
                            getMsgBuilder().clear();
                            // Removing the voucher from vMap keeps it out of the second pass,
                            // since vlist later takes only what is left in vMap.
                            exd = vMap.remove(voucherId);
                            v = exd.getDataEntity();
                            isResovle = true;
                            cp = new VoucherSaveValidatorParam();

                            DynamicObject book = v.getDynamicObject("book");
                            long baseCur = book.getLong("basecurrency.id");
                            // A missing or zero local currency defaults to the book's base
                            // currency.
                            if (v.get("localcur_id") == null || (long)v.get("localcur_id") == 0L) {
                                v.set("localcur_id",baseCur);
                            }

                            // In edit actions the in-memory entries are split in two. Saved ones
                            // are keyed by id and replace their database rows below; new ones with
                            // id 0 are added by dealOneVoucher at the end.
                            if (editAction() && v.getDynamicObjectType().getProperty("entries") != null) {
                                resolveEntry(entries, newentries, v);
                            }

                            // Reversal vouchers get the reversal save check only for the save
                            // operation. The header errors gathered so far are reported right away
                            // as one message.
                            if(v.getBoolean("isreverse") && "save".equals(getOperateKey())){
                                getMsgBuilder().appendErrorMsg(VoucherAgainst.saveValidator(v,false));
                            }
                            checkPeriodAndBizData(v);
                            baseValidate(v,  map);
                            if (getMsgBuilder().getErrorMsg().length() > 0) {
                                this.addMessage(exd, getMsgBuilder().getErrorMsg().toString(), ErrorLevel.Error);
                            }
                        }
                        // Each row is folded into cp. In edit actions an entry still held in
                        // memory is used instead of its row, and it counts only when it has an
                        // account; the continue stops the stale row from being counted too. Any
                        // other row counts only when its account id is not 0.
                        if(v != null){
                            if(editAction()){
                                if(entries.containsKey(row.getLong("fentryid"))){
                                    DynamicObject entry = entries.get(row.getLong("fentryid"));
                                    DynamicObject acct = entry.getDynamicObject("account");
                                    if (null != acct) {
                                        entryCounts++;
                                        dealForEntry(cp,entry,v.getDate("bizdate"));
                                    }
                                    continue;
                                }
                            }
                            if(0 != row.getLong("faccountid")){
                                entryCounts++;
                                dealForEntry(cp, row, v.getDate("bizdate"));
                            }
                        }

                    }
                }
            }

            // Finishes the last voucher, which no later fid change would close. When the query
            // returned no rows this flag stays false and nothing runs.
            if(isResovle){
                dealOneVoucher(exd, entryCounts, v, newentries, cp);
            }
        }
        // Adds the existing vouchers not consumed above: all of them without isdap, and with isdap
        // only those that had no entry row in the database.
        vlist.addAll(vMap.values());

        if(vlist.isEmpty()){
            return ;
        }

        //先批量取出来 反冲凭证对应的原凭证，再做校验
        Set<Long> srcIds = new HashSet<>(vlist.size());
        Set<Long> reverseVoucherIds = new HashSet<>(vlist.size());
        for (ExtendedDataEntity dataEntity : vlist){
            DynamicObject voucher = dataEntity.getDataEntity();
            boolean isreverse = voucher.getBoolean("isreverse");
            if(isreverse){
                srcIds.add(voucher.getLong("sourcebill"));
                reverseVoucherIds.add(voucher.getLong("id"));
            }
        }
        if (!CollectionUtils.isEmpty(srcIds)){
            //查询被反冲凭证
            DynamicObject[] srvVchs = BusinessDataServiceHelper.load(srcIds.toArray(), EntityMetadataCache.getDataEntityType("gl_voucher"));
            //被反冲凭证 转为map
            Map<Long,DynamicObject> srcVchDyn = new HashMap<>(srvVchs.length);
            for (DynamicObject dyn : srvVchs){
                srcVchDyn.put(dyn.getLong("id"),dyn);
            }
            Map<Long, Map<Integer, WriteOffBalance>> balanceResult = VoucherAgainst.judgeBalanceBatch(srcVchDyn, reverseVoucherIds);
            //结果缓存到ThreadCache
            ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString(),balanceResult);
            ThreadCache.put(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString(),srcVchDyn);
        }

        for (ExtendedDataEntity dataEntity : vlist){
            DynamicObject voucher = dataEntity.getDataEntity();
            DynamicObject periodDyn = voucher.getDynamicObject("period");
            long orgid = voucher.getLong("org.id");
            long bookTypeId = voucher.getLong("booktype.id");

            //会计期间的科目取本期会计引用方案对应的科目表
            long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgid, bookTypeId, periodDyn.getLong("id"));
            DynamicObjectCollection voucherentries = voucher.getDynamicObjectCollection("entries");
            //反冲凭证  根据原凭证的会计期间可以会导致 筛选出的过期科目，在后面没有被用到，所以后续会判断useAccountIds是否包含科目id
            boolean isreverse = voucher.getBoolean("isreverse");
            //反冲凭证需要 使用的科目
            Set<Long> useAccountIds = null;
            // Only reversals need the org's usable account ids, which are looked up through the
            // cache in getCurOrgUseAccount.
            if (isreverse){
                //查询科目 使用范围
                useAccountIds = getCurOrgUseAccount(orgid);
            }
            for (DynamicObject voucherEntry : voucherentries){
                int entrySeq = voucherEntry.getInt("seq");
                //check account effect
                DynamicObject accountOld = voucherEntry.getDynamicObject("account");
                // An entry without an account, or whose main cash-flow item has direction b, gets
                // an error and skips the account replacement.
                if (accountOld == null){
                    this.addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, null, ResManager.loadKDString("科目未填写", "VoucherSaveValidator_3", GLApp.instance.oppluginModule(), new Object[0])));
                    continue;
                }
                String oldAccountNumber = accountOld.getString("number");
                //主表现金流量项目不能为‘流量项目流入流出’
                if ("b".equals(voucherEntry.getString("maincfitem.direction"))) {
                    this.addErrorMessage(dataEntity,getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,String.format(ResManager.loadKDString("主表项目%s的方向为流入流出","VoucherSaveValidator_18", GLApp.instance.oppluginModule(), new Object[0]), voucherEntry.getString("maincfitem.number"))));
                    continue;
                }
                Date startDate = accountOld.getDate("startdate");
                Date endDate = accountOld.getDate("enddate");
                long accountTableId = accountOld.getLong("accounttable_id");
                boolean isTableVersion = false;
                // For a reversal, a table change adds a single error and stops checking the rest
                // of this voucher's entries; validateHandle still runs afterwards.
                if (accountTableId != curAccountTableId) { //跨表版本
                    isTableVersion = true;
                    //跨科目表版本不允许冲销
                    if (isreverse){
                        this.addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber, ResManager.loadKDString("跨科目表版本不允许冲销", "VoucherSaveValidator_4", GLApp.instance.oppluginModule(), new Object[0])));
                        break;
                    }
                }
                //判断原分录中科目的起始时间是否包含会计期间结束日期，不包含说明科目进行过科目版本化 或 进行过科目表版本化
                if (!isTableVersion && startDate.getTime() <= periodDyn.getDate("enddate").getTime() && endDate.getTime() > periodDyn.getDate("enddate").getTime() && (!isreverse || useAccountIds.contains(accountOld.getLong("id")))){
                    //没进行过科目版本化 或 进行过科目版本化 但是启用时间仍在会计期间中
                    continue;
                }
                if (isreverse){
                    this.addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber, ResManager.loadKDString("进行过科目版本化，不允许冲销", "VoucherSaveValidator_5", GLApp.instance.oppluginModule(), new Object[0])));
                    continue;
                }
                long acctMasterid = accountOld.getLong("masterid");
                // The key combines org, account master id and period, so one lookup serves every
                // entry with that master in the same org and period across the batch.
                String accountKey = AccountRefUtils.getVersonKey(orgid, acctMasterid,periodDyn.getLong("id"));
                DynamicObject accountInfo = null;
                if (accountReplaceMap!=null){
                    accountInfo = accountReplaceMap.get(accountKey);
                }else {
                    accountReplaceMap = new ConcurrentHashMap<>(16);
                }
                AssGrpDefaultVal tableVersonDefaultAssgrp = null;
                // On a cache miss the current account is looked up, across tables when the table
                // changed, which also yields the default assist group for the new table. A failed
                // lookup is an error and leaves the entry as it is, and only found accounts are
                // cached.
                if (accountInfo==null){
                    AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgid,acctMasterid,accountTableId,
                            curAccountTableId,null,periodDyn,bookTypeId, accountOld,0L);
                    if (isTableVersion){ //跨表版本
                        accountInfo = AccountRefUtils.getCurAccountContainTable(param);
                        //表版本化时取默认辅助核算组合
                        tableVersonDefaultAssgrp = param.getAssgrpDefVal();
                    }else {
                        accountInfo = AccountRefUtils.getCurAccount(param);
                    }
                    if(accountInfo == null){
                        this.addErrorMessage(dataEntity, getMsgFormtter().createEntryErrorMsg(entrySeq, oldAccountNumber,ResManager.loadKDString("未找到当前版本科目", "VoucherSaveValidator_6", GLApp.instance.oppluginModule(), new Object[0])));
                        continue;
                    }
                    accountReplaceMap.put(accountKey, accountInfo);
                }

                /*核算分录存在3中情况
                 * 1 无辅助核算分录 无需处理
                 * 2 有 分录
                 *   2.1 科目不是辅助核算科目 无需处理 例： 1001 ==>1002
                 *   2.2 科目是辅助核算科目
                 *      2.2.1 分录是最新 继续使用
                 *      2.2.2 分录非最新 ===>版本化 进行科目替换
                 * */
                DynamicObject assgrp = null;
                // Assist groups are carried over only when both the old and the new account are
                // assist-type, and an entry without one starts from a new flex object. Otherwise
                // assgrp stays null and the entry's group is cleared below.
                if (accountOld.getBoolean("isassist") && accountInfo.getBoolean("isassist")) {
                    assgrp = voucherEntry.getDynamicObject("assgrp");
                    if (assgrp == null){
                        assgrp = AccountRefUtils.createNewFlex();
                    }
                    AccountRefUtils.getAssgrpReplace(assgrp, accountInfo, orgid, acctMasterid, assgrpReplaceMap, tableVersonDefaultAssgrp, periodDyn.getLong("id"));
                }
                voucherEntry.set("account",accountInfo);
                // A group whose id is 0 after replacement is treated as none, so assgrp and
                // assgrp_id are always cleared together.
                if (assgrp != null && assgrp.getLong("id")!=0){
                    voucherEntry.set("assgrp",assgrp);
                    voucherEntry.set("assgrp_id",assgrp.getLong("id"));
                }else {
                    voucherEntry.set("assgrp",null);
                    voucherEntry.set("assgrp_id",0L);
                }
            }

            // The inherited checks run after replacement, so they see the current accounts. The
            // builder is cleared so one voucher's messages do not leak into the next.
            validateHandle(dataEntity,map);
            getMsgBuilder().clear();
        }
        // Writes the caches back; the account map now includes any new replacements.
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
        LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), assgrpReplaceMap);
    }

    /**
     * Returns null; validate above works on dataEntities directly and builds no Context.
     */
    @Override
    public Context buildContext() {
        return null;
    }

    /**
     * No select list is supplied; the entry query in validate uses FIELDS instead.
     */
    @Override
    public String getDataSetSelect() {
        return null;
    }

    /**
     * No row wrapper is made; rows are read directly in dealForEntry.
     */
    @Override
    public RowWrapper wrapRow(Row row) {
        return null;
    }

    /**
     * Returns null, like the other wrapper hooks here.
     */
    @Override
    public ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        return null;
    }

    @Override
    public EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        return null;
    }

    /**
     * Looks up a cash-flow item by id in a per-thread map of all items (id, direction,
     * isdealactivity), which is loaded once under the key local-cf-key. An id of 0, or one not in
     * the map, yields null, which dealForEntry treats as no item.
     */
    @SuppressWarnings("unchecked")
    private DynamicObject getCfItem(long itemId) {
        if (itemId == 0){
            return null;
        }
        Map<Long, DynamicObject> map = (Map<Long, DynamicObject>) ThreadCache.get("local-cf-key");
        if (map == null){
            map = new HashMap<>();
            DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem", "id,direction,isdealactivity", null);
            for (DynamicObject obj : col){
                map.put(obj.getLong("id"), obj);
            }
            ThreadCache.put("local-cf-key", map);
        }
        return map.get(itemId);
    }

    /**
     * Used only for database rows. An entry with a measure unit passes; one without a unit passes
     * only if price and quantity are both null or zero. Example: unit 0, price 5 and quantity 0
     * give the message.
     */
    private Optional<String> validateForDataSetRow(Row row) {
        BigDecimal quantity = row.getBigDecimal("fquantity");
        BigDecimal price = row.getBigDecimal("fprice");
        Long unitId = row.getLong("fmeasureunitid");
        if (null != unitId && 0 != unitId){
            return Optional.empty();
        }
        if ((price == null || price.signum() == 0) && (quantity == null || quantity.signum() == 0)){
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("未填写计量单位，请清除单价和数量",
                "VoucherSaveValidator_16", GLApp.instance.oppluginModule(), new Object[0]));
    }

    /**
     * Folds one entry into cp, whether it is an in-memory entry (DynamicObject) or a stored row
     * (Row). Both branches fill the same locals, so the checks and sums below are shared. Errors
     * go to the message builder, which dealOneVoucher later reports.
     */
    private void dealForEntry(VoucherSaveValidatorParam cp, Object entry, Date bizDate) {
        int entrySeq;
        String accountNumber;
        DynamicObject mainItem;
        BigDecimal mainCFAmt;
        DynamicObject suppItem;
        BigDecimal suppCFAmt;
        BigDecimal debitLoc;
        BigDecimal creditLoc;
        Date expireDate;
        boolean isAc;
        boolean isCash;
        boolean isPLAcct;
        BigDecimal rate;
        BigDecimal price;

        if (entry instanceof DynamicObject) {
            DynamicObject ev = (DynamicObject) entry;
            entrySeq = ev.getInt("seq");
            accountNumber = ev.getString("account.number");
            mainItem = ev.getDynamicObject("maincfitem");
            mainCFAmt = ev.getBigDecimal("maincfamount");
            suppItem = ev.getDynamicObject("suppcfitem");
            suppCFAmt = ev.getBigDecimal("suppcfamount");
            DynamicObject acct = ev.getDynamicObject("account");
            debitLoc = ev.getBigDecimal("debitlocal");
            creditLoc = ev.getBigDecimal("creditlocal");
            expireDate = ev.getDate("expiredate");
            isAc = acct.getBoolean("accheck");
            isCash = GLUtil.isCashAcct(acct);
            isPLAcct = GLUtil.isPLAcct(acct);

            // The voucher description is the first non-null entry description met.
            if(null == cp.getVdesc()){
                cp.setVdesc(ev.getString("edescription"));
            }
            rate = ev.getBigDecimal("localrate");
            price = ev.getBigDecimal("price");
        } else {
            Row row = (Row) entry;
            entrySeq = row.getInteger("entryseq");
            accountNumber = row.getString("accountnumber");
            // Rows carry only item ids, so the items come from getCfItem. The cash flag is true
            // for cash, bank or cash-equivalent accounts.
            mainItem = getCfItem(row.getLong("fmaincfitemid"));
            mainCFAmt = row.getBigDecimal("fmaincfamount");
            suppItem = getCfItem(row.getLong("fsuppcfitemid"));
            suppCFAmt = row.getBigDecimal("fsuppcfamount");
            isCash = row.getBoolean("fiscash") || row.getBoolean("fisbank") || row.getBoolean("fiscashequivalent");
            isPLAcct = GLUtil.isPLAcct(row.getLong("faccounttypeid"));
            debitLoc = row.getBigDecimal("flocaldebit");
            creditLoc = row.getBigDecimal("flocalcredit");
            isAc = row.getBoolean("faccheck");
            expireDate = row.getDate("fexpiredate");
            if(null == cp.getVdesc()){
                cp.setVdesc(row.getString("fdescription"));
            }
            rate = row.getBigDecimal("flocalexchangerate");
            price = row.getBigDecimal("fprice");
            validateForDataSetRow(row).ifPresent(x -> getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, x)));
        }

        if (rate != null && rate.compareTo(BigDecimal.ZERO) < 0){
            getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("汇率不能为负数", "VoucherSaveValidator_13", GLApp.instance.oppluginModule(), new Object[0])));
        }
        if (price != null && price.compareTo(BigDecimal.ZERO) < 0){
            getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("单价不能为负数", "VoucherSaveValidator_17", GLApp.instance.oppluginModule(), new Object[0])));
        }

        // Accounts with accheck need an expiry date that is not before the business date; here the
        // raw business date is compared, including its time part.
        if (isAc) {
            if (null == expireDate) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("往来科目的到期日不能为空", "VoucherSaveValidator_7", GLApp.instance.oppluginModule(), new Object[0])));
            } else if (expireDate.before(bizDate)) {
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(entrySeq, accountNumber, ResManager.loadKDString("到期日不能在业务日期之前", "VoucherSaveValidator_8", GLApp.instance.oppluginModule(), new Object[0])));
            }
        }

        // total[0] and total[1] sum the local debit and credit over every counted entry.
        cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
        cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);

        // Cash entries add debit minus credit to cashtotalamt and return, so they never set the
        // profit-and-loss flags or the cash-flow sums below. Example: debit 100 and credit 0 adds
        // 100.
        if (isCash){ //说明是现金或现金等价物或银行科目
            if (!cp.isHashCash()) {
                cp.setHashCash(true);
            }
            cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
            return;
        }

        // notC_NotPL marks an entry that is neither cash nor profit-and-loss; hasPL marks a
        // profit-and-loss entry.
        if (!cp.isNotC_NotPL() && !isPLAcct) cp.setNotC_NotPL(true);
        if (!cp.isHasPL() && isPLAcct) cp.setHasPL(true);

        // A main item adds its amount to cashtotalused, negated for direction o. Example: a cash
        // entry of debit 100 plus an inflow item of 100 on another entry leaves cashtotalused
        // equal to cashtotalamt, which setCFStatus turns into mainstatus 3.
        if (mainItem != null) {//主表分录上的现金流量项目
            if (!cp.isHashMainCf()) cp.setHashMainCf(true);

            boolean in=true;
            if ("o".equals(mainItem.getString("direction"))) {  //流出
                cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
                in = false;
            }else{
                cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
            }

            //设置凭证为需要设计现金流量
            boolean isDealactivity = mainItem.getBoolean("isdealactivity");
            // needDesign is set once either by a profit-and-loss entry with a non-operating item
            // or by any other entry with an operating item.
            if (!cp.isNeedDesign()){
                //损益科目的非经营活动项目、非损益科目的经营活动项目需要设计现金流量
                if (isPLAcct){ //损益
                    // 非经营流入流出
                    if (!isDealactivity){
                        cp.setNeedDesign(true);
                    }
                }else { //非损益
                    if (isDealactivity){
                        cp.setNeedDesign(true);
                    }
                }
            }

            // cashAmt[0] is the signed sum of operating main items, cashAmt[1] the profit-and-loss
            // credit minus debit, and cashAmt[2] the sum of supplementary amounts; setDesignStatus
            // compares them.
            if (isDealactivity){
                cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCFAmt) : cp.getCashAmt()[0].subtract(mainCFAmt);
            }

            if (!cp.isPlMainCf() && isPLAcct) cp.setPlMainCf(true);
        }

        if (isPLAcct) {//损益类科目，贷方要加，借方要减
            cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
        }

        if (suppItem != null) {//辅表分录上的现金流量项目；
            cp.getCashAmt()[2] = cp.getCashAmt()[2].add(suppCFAmt);
        }
    }

    /**
     * Sets mainstatus and suppstatus from the flags in cp, and source type 1 gives 0 for both.
     * With cash, a main item gives mainstatus 3 when cashtotalused equals cashtotalamt and 2
     * otherwise, with suppstatus from setDesignStatus when needDesign is set; missing main items
     * give mainstatus 1. Without cash, profit-and-loss gives mainstatus 0, and no profit-and-loss
     * gives suppstatus a. Branches that set nothing keep the 0 values dealOneVoucher writes first.
     */
    private void setCFStatus(DynamicObject voucherInfo, VoucherSaveValidatorParam cp){
        //来源类型为1时主表、辅表状态均置为未录入
        if ("1".equals(voucherInfo.getString("sourcetype"))){
            voucherInfo.set("mainstatus","0"); //未录入
            voucherInfo.set("suppstatus", "0");
            return ;
        }
        //先看有没有现金或银行等
        if (cp.isHashCash()){
            //有现金银行 再看有没有损益类
            if (cp.isHasPL()){ //有损益类
                //所有损益类科目分录中都没有录入主表现金流量项目 才是未录入，否则为录入或录入已完成
                if (cp.isHashMainCf()){ //有主表现金流量项目
                    if (cp.getCashtotalused().compareTo(cp.getCashtotalamt())==0) { //录入已完成
                        voucherInfo.set("mainstatus","3"); //录入已完成
                    } else{
                        voucherInfo.set("mainstatus","2"); //录入
                    }
                    //查看是否有需要设计的现金流量项目
                    if (cp.isNeedDesign()){
                        setDesignStatus(voucherInfo, cp.getCashAmt(), cp.isHashCash(), cp.isPlMainCf());
                    }
                }else { //无主表现金流量项目
                    voucherInfo.set("mainstatus","1"); //设计不完整
                    voucherInfo.set("suppstatus", "0"); //未录入，未设计
                }
            } else { //无损益类科目
                //所有取值应该按照非损益类来
                if (cp.isNotC_NotPL()){ //非现、非损 所有非现金科目分录（除损益类科目）中都没有录入主表现金流量项目 才是未录入
                    if (cp.isHashMainCf()){ //有主表现金流量项目
                        if (cp.getCashtotalused().compareTo(cp.getCashtotalamt())==0) { //录入已完成
                            voucherInfo.set("mainstatus","3"); //录入已完成
                        } else{
                            voucherInfo.set("mainstatus","2"); //录入
                        }
                    } else { //无主表现金流量项目
                        voucherInfo.set("mainstatus","1"); //设计不完整
                    }
                    if (cp.isNeedDesign()){
                        setDesignStatus(voucherInfo, cp.getCashAmt(), cp.isHashCash(), cp.isPlMainCf());
                    }
                }
            }
        }else{ //没有现金类
            //有无损益类
            if (cp.isHasPL()){
                voucherInfo.set("mainstatus","0"); //未录入
                if (cp.isNotC_NotPL()){ //所有非现金科目分录（除损益类科目）中都没有录入主表现金流量项目 才是未录入
                    //没有需要设计的现金流量也要设置辅表状态
                    setDesignStatus(voucherInfo, cp.getCashAmt(), cp.isHashCash(), cp.isPlMainCf());
                }else{
                    voucherInfo.set("suppstatus", "0"); //未录入，未设计
                }
            }else{
                voucherInfo.set("suppstatus", "a"); //无需录入，均不影响
            }
        }
    }

    /**
     * Compares the amount still needing a supplementary entry with cashAmt[2]. That amount is
     * normally cashAmt[0] minus cashAmt[1], but only cashAmt[0] when there is cash and no
     * profit-and-loss entry had a main item. Equal gives 3; unequal gives 1 if nothing was
     * entered, else 2. Example: cashAmt {80, 30, 0} gives 50 against 0, so 1; with cashAmt[2] at
     * 50 the result is 3.
     */
    private void setDesignStatus(DynamicObject voucherInfo, BigDecimal[] cashAmt, boolean hasCash, boolean isPlMainCf) {
        //账面还需要设计的现金流量金额===辅表需要设计的现金流量金额
        BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
        if (hasCash && !isPlMainCf){ // 有现金且损益科目未录入主表项目时，只取主表经营活动金额
            suppAmt = cashAmt[0];
        }
        if (suppAmt.compareTo(cashAmt[2])!=0){
            if (cashAmt[2].signum() == 0){
                voucherInfo.set("suppstatus", "1"); //设计不完整
            }else{
                voucherInfo.set("suppstatus", "2"); //设计
            }
        }else{
            voucherInfo.set("suppstatus", "3"); //设计完整
        }
    }

    /**
     * Finishes one streamed voucher. Its new entries (id 0) are added to the count and totals, and
     * cash accounts among them are noted, but they do not reach the cash-flow sums in cp. A
     * voucher with no counted entry only gets an error; otherwise totals, description, ischeck and
     * the two cash-flow statuses are written onto v. Collected builder messages are then reported
     * for exd.
     */
    private void dealOneVoucher(ExtendedDataEntity exd, int entryCounts, DynamicObject v, List<DynamicObject> newentries, VoucherSaveValidatorParam cp) {
        if (!newentries.isEmpty()) {
            for (DynamicObject entry : newentries) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (null != acct) {
                    entryCounts++;
                }
                BigDecimal dl = entry.getBigDecimal("debitlocal");
                BigDecimal cl = entry.getBigDecimal("creditlocal");
                cp.getTotal()[0] = cp.getTotal()[0].add(dl);
                cp.getTotal()[1] = cp.getTotal()[1].add(cl);
                if (!cp.isHashCash() && GLUtil.isCashAcct(acct)) { //现金银行类
                    cp.setHashCash(true);
                }
            }
        }

        if (entryCounts == 0) {
            this.addMessage(exd, ResManager.loadKDString("每张凭证至少应该有一条分录。","VoucherSaveValidator_9", GLApp.instance.oppluginModule(), new Object[0]), ErrorLevel.Error);
        } else {
            v.set("debitlocamount", cp.getTotal()[0]);
            v.set("creditlocamount", cp.getTotal()[1]);
            v.set("vdescription", cp.getVdesc());

            String isCheck = v.getString("ischeck");
            // A voucher with cash becomes b unless it is already c; otherwise ischeck is left as
            // it was.
            if(!"c".equals(isCheck) && cp.isHashCash()){
                v.set("ischeck","b");
            }

            /*  没有现金类 且有损益类 则需检查是否需要设计现金流量，
            其他情况每条分录是否需要设计现金流量取决于是否为损益类
            存在主表现金流量项目 为设计不完整，否则为未设计
                仅损益类需要检查； 此处仅现金类 与  非现、非损 才会存在损
                仅设置一次 即可*/
            if (!cp.isHashCash() && cp.isHasPL() && cp.isNotC_NotPL() && !cp.isNeedDesign()){
                cp.setNeedDesign(true);
            }

            //设置凭证主表 主表现金流量状态/辅表现金流量状态

            v.set("mainstatus", "0"); //未录入
            v.set("suppstatus", "0"); //未录入
            setCFStatus(v, cp);
        }

        if (getMsgBuilder().getErrorMsg().length() > 0) {
            this.addMessage(exd, getMsgBuilder().getErrorMsg().toString(), ErrorLevel.Error);
        }
    }

    /**
     * Splits the voucher's in-memory entries by id: saved ones (non-zero id) go into entries, new
     * ones into newentries.
     */
    private void resolveEntry(Map<Long, DynamicObject> entries, List<DynamicObject> newentries, DynamicObject v) {
        DynamicObjectCollection col = v.getDynamicObjectCollection("entries");
        for (DynamicObject o : col){
            long entryId = o.getLong("id");
            if (entryId != 0){
                entries.put(entryId,o);
            }else {
                newentries.add(o);
            }
        }
    }


    /**
     * A voucher loaded from the database but absent from the status map is reported as deleted and
     * not checked further. Otherwise the stored status wins over billstatus; any status other than
     * A is an error, while a null status passes.
     */
    @Override
    protected void baseValidate(DynamicObject v, Map<Long,String> map) {
        if (v.getDataEntityState().getFromDatabase()) {
            if(!map.containsKey(v.getLong("id"))){
                getMsgBuilder().appendErrorMsg(ResManager.loadKDString("该条数据不存在，可能被删除了","VoucherSaveValidator_10", GLApp.instance.oppluginModule(), new Object[0]));
                return;
            }
        }

        String status = map.get(v.getLong("id")) != null ? map.get(v.getLong("id")): v.getString("billstatus");
        if (status != null && !status.equals("A")) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("非暂存凭证不允许暂存！","VoucherSaveValidator_11", GLApp.instance.oppluginModule(), new Object[0]));
        }

    }

    /**
     * Normalises each entry in place and collects entry errors, then writes totals, description
     * and ischeck onto the voucher. Returns early when the book or the entry collection is
     * missing.
     */
    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject v = dataEntity.getDataEntity();
        CashFlowItemHelper.calculateEntry(v);

        DynamicObject book = v.getDynamicObject("book");
        if(book == null){
            return;
        }
        long baseCur = book.getLong("basecurrency.id");
        if (v.get("localcur_id") == null || (long)v.get("localcur_id") == 0L) {
            v.set("localcur_id",baseCur);
        }
        DynamicObject baseCurrency = book.getDynamicObject("basecurrency");
        int baseCurrencyScale = baseCurrency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
        DynamicObjectCollection entrys = v.getDynamicObjectCollection("entries");
        if(entrys == null){
            return;
        }
        int entryCounts = 0;
        boolean existsCashOrBankAccount = false;
        Date bizDate = v.getDate("bizdate");
        BigDecimal[] total = {BigDecimal.ZERO,BigDecimal.ZERO};
        String mainStatus = v.getString("mainstatus");
        String suppStatus = v.getString("suppstatus");
        long vouId =  v.getLong("id");
        for (DynamicObject entry : entrys) {
            int seq = entry.getInt("seq");
            // Only non-blank lines count toward the one-entry minimum, but a blank line with an
            // account is still processed.
            if(!VoucherUtils.isBlankLine(entry)){
                entryCounts++;
            }
            DynamicObject account = entry.getDynamicObject("account");
            if(account == null){
                continue;
            }
            String accountNumber = account.getString("number");
            //calculate debitori and creatori
            BigDecimal dl = entry.getBigDecimal("debitlocal");
            // Local amounts are rounded half-up to the base currency's scale, and the rounded
            // values feed the totals. Example: scale 2 turns 10.005 into 10.01. entrydc is 1 for
            // any non-zero debit, else -1.
            dl = dl.setScale(baseCurrencyScale, RoundingMode.HALF_UP);
            BigDecimal cl = entry.getBigDecimal("creditlocal");
            cl = cl.setScale(baseCurrencyScale,RoundingMode.HALF_UP);
            if(dl.signum()!=0){
                entry.set("entrydc","1");
            }else{
                entry.set("entrydc","-1");
            }
            BigDecimal rate = entry.getBigDecimal("localrate");
            if (rate != null && rate.compareTo(BigDecimal.ZERO) < 0){
                getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, ResManager.loadKDString("汇率不能为负数", "VoucherSaveValidator_13", GLApp.instance.oppluginModule(), new Object[0])));
            }
            BigDecimal price = entry.getBigDecimal("price");
            if (price != null && price.compareTo(BigDecimal.ZERO) < 0){
                getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, ResManager.loadKDString("单价不能为负数", "VoucherSaveValidator_17", GLApp.instance.oppluginModule(), new Object[0])));
            }
            total[0] = total[0].add(dl);
            total[1] = total[1].add(cl);

            // For base-currency entries the original amounts are the rounded local ones and the
            // rate is 1. Other currencies keep their original amounts, rounded to their own scale,
            // or to the base scale when the currency is missing.
            if(entry.getLong("currency_id") == baseCur){
                entry.set("debitori", dl);
                entry.set("creditori", cl);
                entry.set("localrate", BigDecimal.ONE);
            }else{
                DynamicObject currency = entry.getDynamicObject("currency");
                int scale = currency == null ? baseCurrencyScale: currency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
                BigDecimal debitOriAmount = entry.getBigDecimal("debitori");
                BigDecimal creditOriAmount = entry.getBigDecimal("creditori");
                entry.set("debitori", debitOriAmount.setScale(scale,RoundingMode.HALF_UP));
                entry.set("creditori", creditOriAmount.setScale(scale,RoundingMode.HALF_UP));
            }
            boolean isQty = account.getBoolean("isqty");
            boolean isAc = account.getBoolean("accheck");
            // Accounts without quantity accounting lose unit, quantity and price; accounts without
            // accheck lose business number and expiry date.
            if(!isQty){
                entry.set("measureunit", null);
                entry.set("measureunit_id", 0L);
                entry.set("quantity", 0);
                entry.set("price",0);
            }
            // Expiry is compared with the start of the business day here. A missing or earlier
            // date skips every remaining check for that entry, including the flex, cash-flow and
            // currency checks.
            if(isAc){
                Date expireDate = entry.getDate("expiredate");
                if(null == expireDate){
                    getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq,accountNumber,ResManager.loadKDString("往来科目的到期日不能为空","VoucherSaveValidator_7", GLApp.instance.oppluginModule(), new Object[0])));
                    continue;
                }
                if(expireDate.before(DateUtil.makeDateOnDayStrart(bizDate))){
                    getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq,accountNumber,ResManager.loadKDString("到期日不能在业务日期之前","VoucherSaveValidator_8", GLApp.instance.oppluginModule(), new Object[0])));
                    continue;
                }
            }else{
                entry.set("businessnum", null);
                entry.set("expiredate", null);
            }
            StringBuilder idAndSeq = new StringBuilder(String.valueOf(vouId));
            idAndSeq.append("+");
            idAndSeq.append(seq);

            //部分来源类型及冲销凭证不校验核算项目可用性
            String sourceType = v.getString("sourcetype");
            // Flex values are not checked for source types 1, 2, 5 and 6, for type 4, or for
            // reversals.
            boolean isFinalProcess = "1".equals(sourceType) || "2".equals(sourceType) || "5".equals(sourceType) || "6".equals(sourceType);
            boolean isDap = "4".equals(sourceType);
            boolean isReverse = v.getBoolean("isreverse");
            if (!isFinalProcess && !isDap && !isReverse) validateFlexValueAvailable(entry);
            if(!existsCashOrBankAccount && (account.getBoolean("iscash") || account.getBoolean("iscashequivalent") || account.getBoolean("isbank"))){
                existsCashOrBankAccount = true;
            }

            // checkCF clears items the statuses do not allow before the leaf and cash-account
            // checks run, so only items it left in place are reported.
            checkCF(mainStatus, suppStatus, entry);

            //checkCashFlow
            DynamicObject mainCf = entry.getDynamicObject("maincfitem");
            DynamicObject supCf = entry.getDynamicObject("suppcfitem");
            if((mainCf != null && !mainCf.getBoolean("isleaf")) || (supCf != null && !supCf.getBoolean("isleaf"))){
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, ResManager.loadKDString("凭证不能录入非明细现金流量项目，请检查现金流量项目是否为明细", "VoucherSaveValidator_12", GLApp.instance.oppluginModule(), new Object[0])));
            }

            if((account.getBoolean("iscash") ||	account.getBoolean("iscashequivalent") ||	account.getBoolean("isbank")) && (mainCf!=null || supCf!=null)){
                getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, ResManager.loadKDString("现金科目，不允许指定现金流量项目", "CashFlowValidator_4", GLApp.instance.oppluginModule(), new Object[0])));
            }

            Optional<String> msg = checkCurrency(dataEntity, entry);
            msg.ifPresent(s -> getMsgBuilder().appendErrorMsg(getMsgFormtter().createEntryErrorMsg(seq, accountNumber, s)));
        }

        // The description comes from the first entry even if it is blank. ischeck becomes a
        // without cash accounts, and b with them unless it is already c.
        v.set("vdescription", entrys.isEmpty() ? "":entrys.get(0).getString("edescription"));
        v.set("debitlocamount", total[0]);
        v.set("creditlocamount", total[1]);
        String checkStatus = v.getString("ischeck");
        if(existsCashOrBankAccount){
            if(!"c".equals(checkStatus))
                v.set("ischeck","b");
        }else{
            v.set("ischeck","a");
        }

        if (entryCounts == 0) {
            getMsgBuilder().appendErrorMsg(ResManager.loadKDString("每张凭证至少应该有一条分录。","VoucherSaveValidator_9", GLApp.instance.oppluginModule(), new Object[0]));
        }
    }

    /**
     * Account currency type nocurrency allows only the voucher's local currency, and descurrency
     * allows the account's listed currencies plus the local one; other types pass. The local
     * currency id comes from localcur_id, or from localcur.id when that is 0.
     */
    private Optional<String> checkCurrency(ExtendedDataEntity extendedDataEntity, DynamicObject entryDyn) {
        DynamicObject accDyn = entryDyn.getDynamicObject("account");
        String currType = accDyn.getString("acctcurrency");
        long currId = entryDyn.getLong("currency.id");
        DynamicObject vchDyn = extendedDataEntity.getDataEntity();
        long baseCurrId = vchDyn.getLong("localcur_id");
        if (baseCurrId == 0L){
            baseCurrId = vchDyn.getLong("localcur.id");
        }
        if ("nocurrency".equals(currType) && currId != baseCurrId) {
            return Optional.of(ResManager.loadKDString("未指定币别核算，请使用本位币",
                    "VoucherSaveValidator_14", GLApp.instance.oppluginModule(), new Object[0]));
        }else if ("descurrency".equals(currType)) {
            DynamicObjectCollection currDynColl = accDyn.getDynamicObjectCollection("currencyentry");
            Set<Long> currIdSet = currDynColl.stream().map(x -> x.getLong("currency.id")).collect(Collectors.toSet());
            if (!currIdSet.contains(currId) && currId != baseCurrId) {
                return Optional.of(ResManager.loadKDString("核算的币别不包括当前币别",
                        "VoucherSaveValidator_15", GLApp.instance.oppluginModule(), new Object[0]));
            }
        }
        return Optional.empty();
    }

    //判断核算项目是否可用
    private void validateFlexValueAvailable(DynamicObject entry) {
        // Asks the flex value service about the entry's values against the cached account; a
        // returned message becomes an entry message with the seq and account number.
        Optional<String> error = getFlexValueValidateService().validateAvailable(getAccCache().get(entry.getLong("account.id")), entry);
        error.ifPresent(s -> getMsgBuilder().appendEntryMsg(getMsgFormtter().createEntryErrorMsg(entry.getInt("seq"),
                entry.getString("account.number"), s)));
    }

    /**
     * Clears main and supplementary cash-flow items according to the voucher's statuses and the
     * account. Main 0 with supp 0 or a clears both. Main 0 otherwise clears main, and supp too for
     * profit-and-loss accounts or a supplementary item of type 1. Any other main status clears
     * both for cash accounts, or when the main item is missing or of type 3. Otherwise a
     * profit-and-loss account with an operating item, or another account with a non-operating
     * item, loses its supplementary item.
     */
    private void checkCF(String mainStatus, String suppStatus, DynamicObject entry) {
        DynamicObject acct = entry.getDynamicObject("account");
        if (mainStatus.equals("0") && (suppStatus.equals("0") || suppStatus.equals("a") )) {
            clearMain(entry);
            clearSupp(entry);
        } else if (mainStatus.equals("0")) {
            clearMain(entry);
            if (GLUtil.isPLAcct(acct) || (null!=entry.getDynamicObject("suppcfitem")&&entry.getDynamicObject("suppcfitem").getString("type").equals("1"))) { //gl_cashflowitem表的type
                clearSupp(entry);
            }
        } else {
            if (GLUtil.isCashAcct(acct)){
                clearMain(entry);
                clearSupp(entry);
            }else{
                DynamicObject maincf = entry.getDynamicObject("maincfitem");
                if (null == maincf || maincf.getString("type").equals("3")) {
                    clearMain(entry);
                    clearSupp(entry);
                } else{
                    //isdealactivity 为 true 说明是经营活动项目
                    if (GLUtil.isPLAcct(acct)){
                        if (maincf.getBoolean("isdealactivity")) {
                            clearSupp(entry);
                        }
                    }else { //非损益科目
                        if (!maincf.getBoolean("isdealactivity")){
                            clearSupp(entry);
                        }
                    }
                }
            }
        }
    }

    private void clearSupp(DynamicObject entry) {
        entry.set("suppcfitem", null);
        entry.set("suppcfamount", 0);
    }

    /**
     * Main clearing also drops the main item's assist group.
     */
    private void clearMain(DynamicObject entry) {
        entry.set("maincfitem", null);
        entry.set("maincfamount", 0);
        entry.set("maincfassgrp",null);
    }

    /**
     * Returns the account ids the org may use, from bd_accountview under the org's base data
     * filter. Results are cached per org in a local cache map that is written back only after a
     * miss, so later calls for the same org skip the query.
     */
    private static Set<Long> getCurOrgUseAccount(Long orgid) {
        Map<Long, Set<Long>> accountUseMap = (Map<Long, Set<Long>>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), Map.class);
        if (accountUseMap == null){
            accountUseMap = new HashMap<>(10);
        }
        Set<Long> useAccountIds = accountUseMap.get(orgid);
        if (useAccountIds == null){
            useAccountIds = new HashSet<>(10);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);
            DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview", "id", new QFilter[]{baseDataFilter});
            for (DynamicObject useAccount : useAccounts) {
                useAccountIds.add(useAccount.getLong("id"));
            }
            accountUseMap.put(orgid,useAccountIds);
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_ORGUSE), accountUseMap);
        }
        return useAccountIds;
    }
}
