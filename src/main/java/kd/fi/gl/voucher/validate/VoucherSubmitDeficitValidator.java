/*
 * Checks, on voucher submit, that accounts which test as cash or have accheck set would not go
 * below zero. validate picks the vouchers to check and either re-reads their entries from the
 * database in id and row order or takes the in-memory entries. setAccountInfo then sums each
 * voucher's signed amounts per account, assgrp and currency. check subtracts the stored entries
 * for status B vouchers, then checkCashDificit compares the totals with the period's queried
 * balance plus the totals of vouchers in this batch that already passed. Only vouchers that pass
 * every key join the batch totals in allCurAccountBalanceMap.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.vo.CurAccountBalance;

/**
 * 凭证提交时的现金类、往来类科目余额赤字校验器
 */
public class VoucherSubmitDeficitValidator extends VoucherSubmitValidator {

    /**
     * Owned by the caller and passed in at construction. Submit-time prompts from the query path
     * are appended here, and only when a voucher's whole check passes.
     */
    private List<ValidationErrorInfo> errorInfoList;

    public VoucherSubmitDeficitValidator(List<ValidationErrorInfo> errorInfos) {
        this.errorInfoList = errorInfos;
    }

    /**
     * Running totals, keyed "account&assgrp&currency", of signed amounts from vouchers in this
     * batch that already passed. A later voucher's check adds these on top of the stored balance,
     * so two vouchers in one submit cannot each pass alone while together driving a balance below
     * zero.
     */
    private Map<String,CurAccountBalance> allCurAccountBalanceMap=new HashMap<>(16);

    @Override
    public void validate() {
        // These are indexes already failed by earlier validators, and both paths skip those
        // vouchers.
        HashSet<Integer> errorDataIndexs = getValidateContext().getValidateResults().getErrorDataIndexs();
        Map<Long, Map<String, CurAccountBalance>> loadedVch = new LinkedHashMap<>(16);
        Map<Long, ExtendedDataEntity> idAndIndex = new HashMap<>(dataEntities.length);
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i)) {
                // Only saved vouchers whose org has at least one check switched on are queried by
                // id. If none qualify, the form path below handles every unfailed voucher instead.
                if (dataEntities[i].getDataEntity().getDataEntityState().getFromDatabase()) {
                    DynamicObject voucher = dataEntities[i].getDataEntity();
                    Long orgId = voucher.getLong("org_id");
                    if (doCashCheck(orgId) || doCurrentCheck(orgId)) {
                        ids.add(voucher.getLong("id"));
                        idAndIndex.put(voucher.getLong("id"), dataEntities[i]);
                    }
                }
            }
        }
        // 凭证有id，走查询
        if(ids.size()>0){
            // The type of the first entity decides the path for the whole batch. When that type
            // carries an entries collection, the in-memory rows are used instead of the query.
            if (dataEntities[0].getDataEntity().getDynamicObjectType().getProperty("entries") != null) {
                // 凭证是从表单上做的更新
                voucherFormPage(errorDataIndexs);
            } else {
                QFilter[] filters = { new QFilter("id", "in", ids)};
                // Ordering by id and then entries.seq keeps each voucher's rows adjacent and in
                // row order. The per-voucher map switch and the index counter both rely on this.
                try (DataSet ds = VoucherSubmitQueryUtil.query(ids, "id,entries.seq")) {
                    // index is the 1-based row number inside the current voucher. It resets to 1
                    // on the first row of each new id and advances after every row, so voucher A's
                    // rows get 1, 2, 3 and voucher B's first row gets 1 again.
                    int index = 1;
                    for (Row row : ds) {
                        Long id = row.getLong("id");
                        ExtendedDataEntity entity = idAndIndex.get(id);
                        long acctId = row.getLong("entries.account");
                        AccountWrapper acct = getAccCache().get(acctId);
                        boolean isCash = false;
                        boolean isRec = false;
                        if(acct.isCash()){
                            isCash = true;
                        }
                        if(acct.isAccheck()){
                            isRec = true;
                        }
                        if (loadedVch.containsKey(id)) {
                            setAccountInfo(row.getLong("entries.assgrp"), row.getBigDecimal("entries.debitori"), row.getBigDecimal("entries.creditori"), acct.getNumber(), acct.getDc(), row.getLong("entries.currency"), entity, isCash, isRec, loadedVch.get(id),index);
                        } else {
                            index = 1;
                            Map<String, CurAccountBalance> curAccountBalanceMap = new LinkedHashMap<>(16);
                            setAccountInfo(row.getLong("entries.assgrp"), row.getBigDecimal("entries.debitori"), row.getBigDecimal("entries.creditori"), acct.getNumber(), acct.getDc(), row.getLong("entries.currency"), entity, isCash, isRec, curAccountBalanceMap,index);
                             loadedVch.put(id, curAccountBalanceMap);
                        }
                        index++;
                    }
                }
                // Vouchers are checked in first-seen order, so each check sees the batch totals of
                // only the earlier vouchers that passed.
                for (Map.Entry entry : loadedVch.entrySet()) {
                    Map<String, CurAccountBalance> curAccountBalanceMap = (Map< String, CurAccountBalance >) entry.getValue();
                    boolean result = check(curAccountBalanceMap,false);
                    // 所有校验都通过才放入
                    if (result) {
                        addToBatchTotals(curAccountBalanceMap);
                    }
                }
            }
        }else{
            voucherFormPage(errorDataIndexs);
        }
    }

    // 凭证是从表单上做的更新
    private void voucherFormPage(HashSet<Integer> errorDataIndexs) {
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i)) {
                DynamicObject dynamicObject = dataEntities[i].getDataEntity();
                Long orgId = dynamicObject.getLong("org_id");
                if (doCashCheck(orgId) || doCurrentCheck(orgId)) {
                    DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entries");
                    // One map is built per voucher. Rows are numbered j+1, their 1-based position
                    // in the entries collection, for use in messages.
                    Map<String, CurAccountBalance> curAccountBalanceMap = new HashMap<>();
                    for (int j = 0; j < entries.size(); j++) {
                        DynamicObject dyn = entries.get(j);
                        boolean isCash = false;
                        boolean isRec = false;
                        DynamicObject acct = (DynamicObject) dyn.get("account");
                        if(GLUtil.isCashAcct(acct)){
                            isCash = true;
                        }
                        if(acct.getBoolean("accheck")){
                            isRec = true;
                        }
                        setAccountInfo(dyn.getLong("assgrp.id"), (BigDecimal) dyn.get("debitori"), (BigDecimal) dyn.get("creditori"), acct.getString("number"), acct.getString("dc"), dyn.getLong("currency.id"), dataEntities[i], isCash, isRec, curAccountBalanceMap,j+1);
                    }
                    // true marks the form path, where warning-mode reconciliation failures become
                    // page warnings rather than entries in errorInfoList.
                    boolean result = check(curAccountBalanceMap,true);
                    // 所有校验都通过才放入
                    if (result) {
                        addToBatchTotals(curAccountBalanceMap);
                    }
                }
            }
        }
    }

    /**
     * Merges one voucher's totals by key into the batch totals. The first voucher's
     * CurAccountBalance object is reused as the accumulator, and its amount changes as later
     * vouchers add to it.
     */
    private void addToBatchTotals(Map<String, CurAccountBalance> curAccountBalanceMap) {
        for (Map.Entry<String, CurAccountBalance> cabEntry : curAccountBalanceMap.entrySet()) {
            CurAccountBalance cab = allCurAccountBalanceMap.get(cabEntry.getKey());
            if (cab != null) {
                // The stored accumulator is the first voucher's own map value, so that voucher's
                // entry changes too. Its check has already run, so only later checks read the new
                // sum.
                cab.setAmount(cab.getAmount().add(cabEntry.getValue().getAmount()));
            } else {
                allCurAccountBalanceMap.put(cabEntry.getKey(), cabEntry.getValue());
            }
        }
    }

    /**
     * 执行校验
     * @return true - 校验通过 false - 校验失败
     */
    private boolean check(Map<String,CurAccountBalance> curAccountBalanceMap,boolean isFromPage) {
        // 是否通过
        boolean result = true;
        Set<String> accountNumbers=new HashSet<>();
        // Every value in the map was built from the same voucher entity, so the first one supplies
        // org, book type and period. The map must be non-empty, because next() on an empty
        // iterator throws NoSuchElementException.
        CurAccountBalance curAccountBalance=curAccountBalanceMap.values().iterator().next();
        DynamicObject dyn = curAccountBalance.getEntity().getDataEntity();
        long orgId = dyn.getLong("org_id");
        long bookTypeId = dyn.getLong("booktype.id");
        DynamicObject period = dyn.getDynamicObject("period");
        long periodId = period.getLong("id");
        // The balance query below needs the account table id for the current period.
        long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        // This must run before the balance comparison so that a status B voucher is measured by
        // its change against the stored entries.
        checkDifcit(curAccountBalance.getEntity(),curAccountBalanceMap);
        Iterator iterator = curAccountBalanceMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry cabMap = (Map.Entry) iterator.next();
            CurAccountBalance cab = (CurAccountBalance) cabMap.getValue();
            // A key's account is queried only when both its type flag and the org switch apply. If
            // no account qualifies, the voucher passes without any query.
            if (doCashCheck(orgId) && cab.getType().contains("checkdeficit")) {
                accountNumbers.add(cab.getAccNumber());
            }
            if (doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")){
                accountNumbers.add(cab.getAccNumber());
            }
        }
        // 存在需校验的科目时查询余额进行校验
        if (accountNumbers.size() > 0) {
            result = checkCashDificit(orgId,bookTypeId, periodId,  curAccountTableId, accountNumbers, curAccountBalanceMap,isFromPage);
        }
        return result;
    }

    /**
     * 按科目、辅助核算、币别汇总凭证分录的原币金额
     * @param assgrp 辅助核算id
     * @param debitOri 借方原币
     * @param creditOri 贷方原币
     * @param acctNumber 科目
     * @param dc 借贷方向
     * @param currency 币别id
     * @param entity 凭证
     */
    private void setAccountInfo(Long assgrp, BigDecimal debitOri, BigDecimal creditOri, String acctNumber, String dc, Long currency, ExtendedDataEntity entity, boolean isCash, boolean isRec,  Map<String,CurAccountBalance> curAccountBalanceMap,int index){
        CurAccountBalance curAccountBalance=new CurAccountBalance();
        // The same key format is used by checkDifcit, checkCashDificit and the batch totals. For
        // example, account 1001, assgrp 0 and currency 1 give "1001&0&1".
        String key=acctNumber+"&"+assgrp+"&"+currency;
        BigDecimal amount;
        // Amounts are signed toward the account's own direction. With dc "1", a debit of 100 gives
        // +100 and a credit of 30 gives -30; with dc "-1", a credit of 30 gives +30. A row with a
        // non-zero debit ignores its credit.
        if (debitOri.compareTo(BigDecimal.ZERO) != 0) {
            amount = ("1".equals(dc) ? debitOri : debitOri.negate());
        } else {
            amount =  ("-1".equals(dc) ? creditOri : creditOri.negate());
        }
        // Rows that share a key are summed and their row numbers collected. The type set from the
        // key's first row is kept.
        CurAccountBalance old=curAccountBalanceMap.get(key);
        if(old==null){
            curAccountBalance.setOrg(entity.getDataEntity().getLong("org_id"));
            curAccountBalance.setAccNumber(acctNumber);
            curAccountBalance.setAssgrp(assgrp);
            curAccountBalance.setCurrency(currency);
            curAccountBalance.setEntity(entity);
            curAccountBalance.setAmount(amount);
            List list=new ArrayList();
            list.add(index);
            curAccountBalance.setIndexs(list);
            Set<String> set = new HashSet<>(1);
            if (isCash) {
                set.add("checkdeficit");
            }
            if (isRec) {
                set.add("currentdeficit");
            }
            curAccountBalance.setType(set);
            curAccountBalanceMap.put(key,curAccountBalance);
        }else{
            CurAccountBalance oldAmount = curAccountBalanceMap.get(key);
            oldAmount.setAmount(oldAmount.getAmount().add(amount));
            oldAmount.getIndexs().add(index);
            curAccountBalanceMap.put(key,oldAmount);
        }
    }

    private void checkDifcit(ExtendedDataEntity dataEntity, Map<String,CurAccountBalance> curAccountBalanceMap) {
        DynamicObject voucher = dataEntity.getDataEntity();
        String billstatus = voucher.getString("billstatus" );
        // 单据状态为 B 时，扣除库中原分录的金额
        if (billstatus.equals("B")) {
            // 查询凭证分录
            DynamicObject dbVoucher =
                    BusinessDataServiceHelper.loadSingle(
                            "gl_voucher",
                            "entries.account,entries.assgrp,entries.debitori,entries.creditori,entries.currency,vouchertype,book.accounttable,booktype,localcur",
                            new QFilter[] {new QFilter("id", "=", voucher.getPkValue())});
            DynamicObjectCollection dbEntry = dbVoucher.getDynamicObjectCollection("entries");
            Iterator<DynamicObject> dbEntryIter = dbEntry.iterator();
            while(dbEntryIter.hasNext()){
                DynamicObject dbEntryRow = dbEntryIter.next();
                String dbAccount = dbEntryRow.getString("account.number");
                long dbAssgrop = dbEntryRow.getLong("assgrp.id");
                long dbCurrency = dbEntryRow.getLong("currency.id");
                String dc = dbEntryRow.getString("account.dc");
                String dbKey = dbAccount + "&" + dbAssgrop + "&" + dbCurrency;
                CurAccountBalance cab = curAccountBalanceMap.get(dbKey);
                if(cab != null){
                    BigDecimal newAmount = cab.getAmount();
                    if (newAmount != null) {
                        BigDecimal debitOri = dbEntryRow.getBigDecimal("debitori");
                        BigDecimal creditOri = dbEntryRow.getBigDecimal("creditori");
                        BigDecimal dbAmount;
                        if(dbEntryRow.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) != 0){
                            dbAmount = "1".equals(dc) ? debitOri : debitOri.negate();
                        }else{
                            dbAmount = "-1".equals(dc) ? creditOri : creditOri.negate();
                        }
                        cab.setAmount(newAmount.subtract(dbAmount));
                    }
                }
            }
        }
    }

    /**
     * 校验现金类、往来类科目对应核算维度的余额是否小于 0
     * @param acctNumbers 查询参数：科目列表
     */
    private boolean checkCashDificit(long orgId, long bookTypeId, long periodId, long curAccountTableId, Set<String> acctNumbers, Map<String,CurAccountBalance> curAccountBalanceMap,boolean isFromPage) {
        QueryParam param = new QueryParam();
        // The balance query is limited to leaf accounts among the collected numbers, for the
        // single period periodId to periodId.
        param.setOnlyLeafAcctBal(true);
        param.setAccountFilter(new QFilter("number", "in", acctNumbers));
        BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();
        Map<String,BigDecimal> dbBalanceMap = new HashMap<>();
        try (DataSet ds = bq.getBalance("account.number,account.dc,assgrp,endfor,currency",
                new Long[] {orgId}, bookTypeId, curAccountTableId, periodId, periodId, param)) {
            for (Row row : ds) {
                String key=row.getString("account.number") + "&" +row.getLong("assgrp") + "&" +row.getLong("currency");
                // endfor is negated for dc "-1" accounts so the stored balance uses the same sign
                // as setAccountInfo amounts.
                BigDecimal endfor = ("-1".equals(row.getString("account.dc"))) ? row.getBigDecimal("endfor").negate() : row.getBigDecimal("endfor");
                // Totals from earlier passed vouchers in the batch are added onto the stored
                // balance. For example, a balance of 100 with a prior voucher of -60 leaves 40 for
                // this voucher to draw on.
                if (allCurAccountBalanceMap.containsKey(key)) {
                    dbBalanceMap.put(key,endfor.add(allCurAccountBalanceMap.get(key).getAmount()));
                } else if (curAccountBalanceMap.containsKey(key)) {
                    dbBalanceMap.put(key,endfor);
                }
            }
        }
        List<ValidationErrorInfo> validationErrorInfos = new ArrayList<>(16);
        List<String> failEntries = new ArrayList<>(16);
        Boolean result = true;
        for(Map.Entry<String, CurAccountBalance> entry : curAccountBalanceMap.entrySet()){
            CurAccountBalance cab = entry.getValue();
            BigDecimal dbBalance = dbBalanceMap.get(entry.getKey());
            if (doCashCheck(orgId) && cab.getType().contains("checkdeficit")) {
                // A key fails only when this voucher lowers it and the result is negative. With a
                // balance of 40, an amount of -50 gives -10 and fails, while -30 leaves 10 and
                // passes. With no balance row, any negative amount fails.
                if(cab.getAmount().compareTo(BigDecimal.ZERO) < 0 && (dbBalance==null||dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)){
                    String errorMsg = ResManager.loadKDString("现金类科目对应核算维度余额 < 0", "VoucherSubmitDeficitValidator_0", "fi-gl-opplugin");
                    addMessage(cab.getEntity(), createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), errorMsg), ErrorLevel.Error);
                    result = false;
                }
            }
            if (doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")) {
                if (cab.getAmount().compareTo(BigDecimal.ZERO) < 0 && (dbBalance==null||dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
                    // A currentdeficit value of "1" is warning-only and "2" is a blocking error.
                    // Other non-zero values do nothing here.
                    String currentDeficit= (String) SystemParamHelper.getObjectParam("currentdeficit", orgId);
                    String errorMsg;
                    switch(currentDeficit){
                        case "1":
                            if(isFromPage){
                                failEntries.add(entry.getKey());
                            }else if(result){
                                ExtendedDataEntity entity = cab.getEntity();
                                Object pkId = entity.getBillPkId();
                                int dataIndex = entity.getDataEntityIndex();
                                String content = String.format("%1$s%2$s%3$s%4$s", entity.getBillNo(), ": ", ResManager.loadKDString("【提交成功，但提示】：", "VoucherSubmitDeficitValidator_1", "fi-gl-opplugin"),
                                        createEntryErrorMsg(cab.getIndexs(),cab.getAccNumber(), ResManager.loadKDString("往来类科目对应核算维度余额 < 0", "VoucherSubmitDeficitValidator_2", "fi-gl-opplugin"))
                                );
                                ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, entity.getRowIndex(), "errorcode_001", ResManager.loadKDString("提交", "VoucherSubmitDeficitValidator_3", "fi-gl-opplugin"), content, ErrorLevel.Error);
                                info.setEntityKey(getEntityKey());
                                info.setSubRowIndex(entity.getSubRowIndex());
                                validationErrorInfos.add(info);
                            }
                            break;
                        case "2":
                            errorMsg = ResManager.loadKDString("往来类科目对应核算维度余额 < 0", "VoucherSubmitDeficitValidator_4", "fi-gl-opplugin");
                            addMessage(cab.getEntity(), createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), errorMsg), ErrorLevel.Error);
                            result = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Warnings and prompts are emitted only when the voucher passed every key, so a blocked
        // voucher shows only its errors.
        if (result) {
            if(isFromPage){
                for(String failEntrieKey : failEntries){
                    CurAccountBalance cab = curAccountBalanceMap.get(failEntrieKey);
                    String errorMsg = ResManager.loadKDString("往来类科目对应核算维度余额 < 0", "VoucherSubmitDeficitValidator_5", "fi-gl-opplugin");
                    addMessage(cab.getEntity(),"dificit", createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), errorMsg), ErrorLevel.Warning);;
                }
            }else{
                // Prompts from the query path go to the caller-owned list rather than through
                // addMessage.
                this.errorInfoList.addAll(validationErrorInfos);
            }
        }
        return result;
    }

    private boolean doCashCheck(Long orgId) {
        return SystemParamHelper.getBooleanParam("checkdeficit" ,orgId, false);
    }

    private boolean doCurrentCheck(Long orgId) {
        // The reconciliation check is on unless the org parameter is missing or "0".
        Object currentControl = SystemParamHelper.getObjectParam("currentdeficit", orgId);
        return !(currentControl == null || "0".equals(currentControl));

    }

    protected String createEntryErrorMsg(List<Integer> entrySeq, String accountNumber, String errorMsg) {
        // When a key collected several rows, the message names the account, or the first row
        // number if the account number is blank. A single row is formatted by the inherited
        // formatter. entrySeq must not be empty.
        if (entrySeq.size() > 1) {
            boolean blankAccountNumber = StringUtils.isBlank(accountNumber);
            if (blankAccountNumber) {
                return String.format(ResManager.loadKDString("第%d行：%s",
                        "VoucherSubmitDeficitValidator_6", "fi-gl-opplugin"),
                        entrySeq.get(0), errorMsg);
            } else {
                return String.format( ResManager.loadKDString("科目 %1$s：%2$s。",
                        "VoucherSubmitDeficitValidator_7","fi-gl-opplugin"), accountNumber, errorMsg);
            }
        }
        return getMsgFormtter().createEntryErrorMsg(entrySeq.get(0), accountNumber, errorMsg);
    }

}
