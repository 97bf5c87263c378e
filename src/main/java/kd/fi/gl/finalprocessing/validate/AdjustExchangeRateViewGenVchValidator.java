/*
 * Validates an exchange-rate adjustment scheme before a voucher is generated, and returns every
 * problem as a localized message. check runs in a fixed order. First it looks for stored vouchers
 * with billstatus "A" and sourcetype "2". Next it checks that the accounts are available,
 * returning early if any is not. Then it checks that at least one account can be adjusted, and
 * that designated accounts include a leaf. Last, when voucherdatetype is "2", it compares the
 * system date with the period start. Most steps use the period chosen by specifiedPeriodId from
 * the parent. getCurrentAccount instead uses the book's current period with no specified id.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocessing.util.GenVchUtil;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * 期末调汇生成凭证校验器
 */
public class AdjustExchangeRateViewGenVchValidator extends FinalProcessingGenVchValidator {

    private static final Log LOG = LogFactory.getLog(AdjustExchangeRateViewGenVchValidator.class);
    /**
     * Columns asked for in the account lookup; each one matches a property that getCurrentAccount
     * registers on its result object.
     */
    private static String[] fields = {"id", "masterid", "number", "isleaf"};

    public AdjustExchangeRateViewGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        return null;
    }

    @Override
    public String[] check(DynamicObject db, AccountBookInfo accountBookInfo) {

        // Messages pile up across the checks; an empty returned array means no check produced one.
        List<String> checkList = new ArrayList<>();
        String errMessage;

        // 存在未提交凭证时管控
        errMessage = GenVchUtil.checkHasTempVch(db, accountBookInfo, super.specifiedPeriodId);
        if (!StringUtils.isEmpty(errMessage)) {
            checkList.add(errMessage);
        }

        // 检查指定科目及汇兑损益科目是否可用，不可用时直接返回
        List<String> acctAvailableInfo = checkIfAcctIsAvailable(db);
        if (!acctAvailableInfo.isEmpty()) {
            checkList.addAll(acctAvailableInfo);
            return checkList.toArray(new String[0]);
        }

        // 检查是否存在待调汇的科目
        if (!checkCanAdjRate(db, accountBookInfo)) {
            checkList.add(ResManager.loadKDString("没有待调汇的科目",
                    "AdjustExchangeRateViewGenVchValidator_0", "fi-gl-opplugin", new Object[]{}));
        }

        // getCurrentAccount throws GLException when the period record is missing; its message is
        // added to the list instead of stopping the validation.
        try {
            // 指定科目时检查是否含有明细科目
            boolean hasLeaf = checkHasLeaf(db, accountBookInfo);
            if (!hasLeaf) {
                String checkResult = String.format(ResManager.loadKDString(
                        "%s：当前方案指定科目中不存在明细科目，无法生成凭证，请修改指定科目。",
                        "AdjustExchangeRateViewGenVchValidator_10", "fi-gl-opplugin", new Object[]{}),
                        db.getString(((BillEntityType) db.getDynamicObjectType()).getBillNo()));
                checkList.add(checkResult);
            }
        } catch (GLException ex) {
            checkList.add(ex.getMessage());
        }

        // 若凭证日期取当前系统日期
        if ("2".equals(db.getString("voucherdatetype"))) {
            if (!checkDate(accountBookInfo)) {
                checkList.add(ResManager.loadKDString("系统日期小于当前期间开始日期，不能生成凭证",
                        "AdjustExchangeRateViewGenVchValidator_1", "fi-gl-opplugin", new Object[]{}));
            }

        }
        return checkList.toArray(new String[0]);
    }

    /**
     * 指定科目时检查是否含有明细科目
     * @param adjustExchangeRate 期末调汇方案
     * @param accountBookInfo    账簿信息
     * @return 是否含有明细科目
     */
    private boolean checkHasLeaf(DynamicObject adjustExchangeRate, AccountBookInfo accountBookInfo) {
        // 1-按会计科目 2-指定科目
        String setaccountgroup = adjustExchangeRate.getString("setaccountgroup");
        // Returns true at the first designated account whose lookup reports isleaf "true".
        // Example: entries A (not a leaf) and B (a leaf) give true at B. A null or empty
        // collection, failed lookups, or accounts that are all non-leaf give false.
        if ("2".equals(setaccountgroup)) {
            // 2-指定科目 需要校验指定的科目是否存在明细
            DynamicObjectCollection aeAccColl = (DynamicObjectCollection)adjustExchangeRate.get("accountentry");
            if (aeAccColl != null && !aeAccColl.isEmpty()) {
                int j = aeAccColl.size();

                for(int i = 0; i < j; ++i) {
                    DynamicObject info = (DynamicObject)aeAccColl.get(i);
                    DynamicObject currentAccount = getCurrentAccount(info, accountBookInfo);
                    if (null != currentAccount) {
                        String isLeaf = currentAccount.getString("isleaf");
                        // isleaf is compared as text because getCurrentAccount registers it as a
                        // String property.
                        if ("true".equals(isLeaf)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            // 其他情况无需校验指定的科目是否存在明细
            return true;
        }
    }

    /**
     * Finds the account with the entry's number in the book's account table as of the current
     * period's end date. Missing period data throws GLException, and no matching account returns
     * null.
     */
    private DynamicObject getCurrentAccount(DynamicObject adjustAccount, AccountBookInfo accountBookInfo) {
        String accountNumber = adjustAccount.getDynamicObject("accountid").getString("number");
        long orgId = accountBookInfo.getOrgId();
        long accountTableId = accountBookInfo.getAccountTableId();
        long curPeriodId = accountBookInfo.getCurPeriodId();
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                (new QFilter("id", "=", curPeriodId)).toArray());
        if (null == periodDO) {
            LOG.error("curPeriodId: {} 没有查到期间数据", curPeriodId);
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("没有查到期间数据。",
                    "AdjustExchangeRateViewGenVchValidator_11", "fi-gl-opplugin", new Object[]{})});
        } else {
            Date date = periodDO.getDate("enddate");
            // Non-leaf accounts are included, so the caller can read isleaf on whatever the
            // account number matches.
            boolean isOnlyLeaf = false;
            QFilter customFilter = new QFilter("number", "=", accountNumber);
            DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, accountTableId, date,
                    isOnlyLeaf, customFilter, fields);
            DynamicObject res = null;
            // Each row replaces res, so if several rows match the number, only the last one is
            // returned.
            while (accountDataSet.hasNext()) {
                Row row = accountDataSet.next();
                DynamicObjectType customDT = new DynamicObjectType();
                customDT.registerProperty("id", Long.class, (Object)null, false);
                customDT.registerProperty("masterid", Long.class, (Object)null, false);
                customDT.registerProperty("number", String.class, (Object)null, false);
                customDT.registerProperty("isleaf", String.class, (Object)null, false);
                res = new DynamicObject(customDT);
                res.set("id", row.getLong("id"));
                res.set("masterid", row.getLong("id"));
                res.set("number", row.getString("number"));
                res.set("isleaf", row.getString("isleaf"));
            }

            // No match is only logged; the null return makes checkHasLeaf skip this entry.
            if (null == res) {
                LOG.error("accountNumber: {}, orgId: {}, accountTableId: {}, date: {} 没有查到当前期间有效的科目",
                        new Object[]{accountNumber, orgId, accountTableId, date});
            }

            return res;
        }
    }

    /**
     * Returns false only when the current time is before the period's begin date. Example: begin
     * date next Monday and today Friday gives false.
     */
    private boolean checkDate(AccountBookInfo accountBookInfo) {
        DynamicObject curPeriod = BusinessDataServiceHelper
                .loadSingleFromCache(accountBookInfo.getCurPeriodId(super.specifiedPeriodId), "bd_period");
        if (new Date().compareTo((Date) curPeriod.get("begindate")) < 0)
            return false;
        return true;
    }

    /**
     * 此处是检查是否有可调汇的科目
     *
     * @param adjustexchangerate 期末调汇方案
     * @param accountBookInfo    账簿信息
     * @return 是否存在可调汇的科目
     */
    protected boolean checkCanAdjRate(DynamicObject adjustexchangerate, AccountBookInfo accountBookInfo) {
        // True when at least one account id was found.
        Set<Long> list = getAcctID(adjustexchangerate, accountBookInfo);
        if (list.isEmpty())
            return false;
        return true;
    }

    private Set<Long> getAcctID(DynamicObject adjRateInfo, AccountBookInfo books) {
        Set<Long> accountIdSet = new HashSet<>();
        String setaccountgroup = adjRateInfo.getString("setaccountgroup");
        // For mode "1", the ids are every account in the current-period account table with
        // ischangecurrency "1". For any other mode, they are the designated entry accounts, and
        // duplicates collapse in the set.
        if ("1".equals(setaccountgroup)) {
            long orgId = books.getOrgId();
            long bookTypeId = books.getBookTypeId();
            long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, super.specifiedPeriodId);
            QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, curPeriodAccountTableId, super.specifiedPeriodId,
                    Boolean.FALSE, new QFilter("ischangecurrency", "=", "1"));
            // try-with-resources closes the DataSet after it is read.
            try (DataSet res = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_accountview", "id", accountFilter.toArray(), null)) {
                for (Row row : res) {
                    accountIdSet.add(row.getLong("id"));
                }
            }
        } else {
            DynamicObjectCollection aeAccColl = (DynamicObjectCollection) adjRateInfo.get("accountentry");
            if (aeAccColl != null && !aeAccColl.isEmpty()) {
                int j = aeAccColl.size();

                for (int i = 0; i < j; ++i) {
                    DynamicObject info = (DynamicObject) aeAccColl.get(i);
                    // The entry account's primary key is cast straight to Long.
                    accountIdSet.add((Long) info.getDynamicObject("accountid").getPkValue());
                }
            }
        }
        return accountIdSet;
    }

    /**
     * 检查指定科目及汇兑损益科目是否可用
     * @param adjustexchangerate 期末调汇方案
     * @return 不可用科目的提示信息
     */
    private List<String> checkIfAcctIsAvailable(DynamicObject adjustexchangerate) {
        // Split profit and loss (bypl) books profits to "placcountid" and losses to "lossaccountid".
        Tuple<DynamicObject, String> plAcctTuple = Tuple.create(
                adjustexchangerate.getDynamicObject("placcountid"),
                ResManager.loadKDString("汇兑损益科目", "AdjustExchangeRateViewGenVchValidator_4",
                        "fi-gl-opplugin", new Object[]{}));

        // Uses the same placcountid as the combined tuple above, with a label for the gain
        // account.
        Tuple<DynamicObject, String> pAcctTuple = Tuple.create(
                adjustexchangerate.getDynamicObject("placcountid"),
                ResManager.loadKDString("汇兑收益科目", "AdjustExchangeRateViewGenVchValidator_5",
                        "fi-gl-opplugin", new Object[]{}));

        Tuple<DynamicObject, String> lAcctTuple = Tuple.create(
                adjustexchangerate.getDynamicObject("lossaccountid"),
                ResManager.loadKDString("汇兑损失科目", "AdjustExchangeRateViewGenVchValidator_6",
                        "fi-gl-opplugin", new Object[]{}));

        // Each designated entry is labelled with its seq. Example: seq 3 fills "指定科目第%s行的科目" to
        // give "指定科目第3行的科目".
        Stream<Tuple<DynamicObject, String>> entryAcctStream = adjustexchangerate
                .getDynamicObjectCollection("accountentry")
                .stream()
                .map(entry -> Tuple.create(entry.getDynamicObject("accountid"),
                        String.format(ResManager.loadKDString("指定科目第%s行的科目",
                                "AdjustExchangeRateViewGenVchValidator_9", "fi-gl-opplugin",
                                new Object[]{}), entry.getString("seq"))));
        boolean bypl = adjustexchangerate.getBoolean("bypl");
        // When bypl is true, the designated accounts are checked along with separate gain and loss
        // accounts; otherwise they are checked with the single combined account. Only one branch
        // uses the stream, so it is read once.
        if (bypl) {
            return ValidateUtils.validateAcctAvailable(
                    Stream.concat(entryAcctStream, Stream.of(pAcctTuple, lAcctTuple)));
        } else {
            return ValidateUtils.validateAcctAvailable(
                    Stream.concat(entryAcctStream, Stream.of(plAcctTuple)));
        }
    }
}
