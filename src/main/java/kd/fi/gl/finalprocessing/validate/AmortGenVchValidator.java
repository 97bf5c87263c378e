/*
 * Checks an amortization scheme before a voucher is generated for the book's current period. The
 * base validator calls this check only after its shared checks pass. It checks, in order: the
 * scheme's status and per-period amount, the referenced target and destination accounts,
 * foreign-currency support, the kind of period, whether that period was already amortized, whether
 * the scheme is complete, and finally the period range, which checkLegalPeriod decides by
 * amortization style. Most failures return at once with one message. The zero-amount and
 * period-range messages are collected instead, and checking goes on.
 */
package kd.fi.gl.finalprocessing.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ValidateUtils;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class AmortGenVchValidator extends FinalProcessingGenVchValidator {

    public AmortGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        // Wraps the scheme record in a VchAmortScheme so the amortization service works on this
        // scheme.
        return new VchAmortService(new VchAmortScheme(dataEntity));
    }

    @Override
    public String[] check(DynamicObject scheme, AccountBookInfo bookInfo) {
        List<String> errList = new ArrayList<>();
        if (scheme == null) {
            errList.add(ResManager.loadKDString("方案已经被删除 ", "AmortGenVchValidator_0", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }
        String billStatus = scheme.getString("billstatus");
        // A billstatus of "0" stops checking with the disabled message, before the book or org is
        // read.
        if ("0".equals(billStatus)) {
            // 方案已禁用提示
            errList.add(ResManager.loadKDString("方案已经被禁用 ", "AmortGenVchValidator_1", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }
        DynamicObject org = scheme.getDynamicObject("org");
        if (bookInfo == null) {
            errList.add(ResManager.loadKDString("方案账簿为空", "AmortGenVchValidator_2", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }
        // The organization name becomes the middle part of the composed messages below, joined as
        // prefix, org name, reason with no separators by the three-part format.
        String companyname = org.getString("name");

        // 权限校验
        boolean hasPermission = hasFunctionPermission("gl_vchamort_gen");
        if (!hasPermission) {
            errList.add(String.format(
                    "%1$s%2$s%3$s",
                    ResManager.loadKDString("方案", "AmortGenVchValidator_3", "fi-gl-opplugin", new Object[0]),
                    companyname,
                    ResManager.loadKDString("没有生成凭证的权限 ", "AmortGenVchValidator_4", "fi-gl-opplugin", new Object[0])));
            return errList.toArray(new String[0]);
        }
        // 错误提示１: 	<数据：账簿>方案每期不能为0
        BigDecimal periodAmortVal = scheme.getBigDecimal("periodamortamount");
        // Uses compareTo rather than equals, so 0, 0.00 and 0E+2 all count as zero. Schemes whose
        // style AmortStyle.isCustome accepts skip this rule. The message is added without
        // returning, so later errors can be reported alongside it.
        if (BigDecimal.ZERO.compareTo(periodAmortVal) == 0 && !AmortStyle.isCustome(scheme.getString("amortstyle"))) {
            errList.add(String.format(
                    "%1$s%2$s%3$s",
                    ResManager.loadKDString("方案", "AmortGenVchValidator_3", "fi-gl-opplugin", new Object[0]),
                    companyname,
                    ResManager.loadKDString("每期摊销金额不能为0", "AmortGenVchValidator_5", "fi-gl-opplugin", new Object[0])));
        }
        // 错误提示2:方案中<待摊/转入科目>引用的第<数字.科目序号>行科目已被删除或无权限使用
        DynamicObjectCollection targetAccounts = scheme.getDynamicObjectCollection("targetaccounts");
        DynamicObjectCollection destAccounts = scheme.getDynamicObjectCollection("destaccounts");
        // The two arrays are parallel: index 0 reads "targetaccount" from the target rows and
        // index 1 reads "destaccount" from the destination rows, and i == 1 later selects the
        // destination label.
        DynamicObjectCollection[] allAcctsArray = {targetAccounts, destAccounts};
        String[] accountsTypes = {"target", "dest"};
        for (int i = 0; i < allAcctsArray.length; i++) {
            for (int j = 0; j < allAcctsArray[i].size(); j++) {
                DynamicObject acct = ((DynamicObject) allAcctsArray[i].get(j)).getDynamicObject(
                        accountsTypes[i] + "account");
                // An account that is missing or fails the bd_accountview data-permission check for
                // the scheme's org ends validation. The message names the list and the one-based
                // row, e.g. j = 2 is reported as row 3.
                if (acct == null || !ValidateUtils.checkPermissionForBasedata("bd_accountview", (Long) org.getPkValue(),
                        (Long) acct.getPkValue())) {
                    // 提示错误信息，科目已被删除或者无权限使用

                    // 待摊科目
                    String entryName = ResManager.loadKDString("待摊科目", "AmortGenVchValidator_6", "fi-gl-opplugin", new Object[0]);
                    if (i == 1) {
                        // 转入科目
                        entryName = ResManager.loadKDString("转入科目", "AmortGenVchValidator_7", "fi-gl-opplugin", new Object[0]);
                    }

                    errList.add(String.format(
                            "%1$s%2$s%3$s%4$s%5$s",
                            ResManager.loadKDString("方案中", "AmortGenVchValidator_8", "fi-gl-opplugin", new Object[0]),
                            entryName,
                            ResManager.loadKDString("引用的第", "AmortGenVchValidator_9", "fi-gl-opplugin", new Object[0]),
                            (j + 1),
                            ResManager.loadKDString("行科目已被删除或无权限使用",
                                    "AmortGenVchValidator_10",
                                    "fi-gl-opplugin",
                                    new Object[0])));
                    return errList.toArray(new String[0]);
                } else {
                    // <数据：账簿>方案中<待摊/转入科目>引用的科目<科目名称>被禁用
                    String isenable = acct.getString("enable");
                    if ("0".equals(isenable)) {
                        errList.add(String.format("%1$s%2$s%3$s", ResManager
                                .loadKDString("方案中引用的", "AmortGenVchValidator_11", "fi-gl-opplugin", new Object[0]), acct.getString("name"), ResManager
                                .loadKDString("被禁用", "AmortGenVchValidator_12", "fi-gl-opplugin", new Object[0])));
                        return errList.toArray(new String[0]);
                    }
                }
            }
        }

        long localcurid = bookInfo.getBaseCurrencyId();
        long orgcurid = scheme.getLong("currency_id");
        // When the scheme currency differs from the book's base currency, each target account is
        // loaded in full and its acctcurrency read. The first account set to "nocurrency" stops
        // the loop and fails the scheme; matching currencies skip the loop.
        if (orgcurid != localcurid) {
            boolean isTrue = true;
            DynamicObjectCollection targetaccounts = scheme.getDynamicObjectCollection("targetaccounts");
            for (int j = 0; j < targetaccounts.size(); j++) {
                // 方案币别非本位币，则需判断方案中的待摊科目是否核算外币。
                MainEntityType accountType = EntityMetadataCache.getDataEntityType("bd_accountview");
                DynamicObject targetAccount = BusinessDataServiceHelper.loadSingle(((DynamicObject) targetaccounts.get(j)).get(
                        "targetaccount_id"), accountType);
                Object accountingcurrency = targetAccount.get("acctcurrency");
                if ("nocurrency".equals(accountingcurrency)) {
                    isTrue = false;
                    break;
                }
            }
            if (!isTrue) {// 当前方案若非本位币核算，则待摊科目必须是核算外币的，保证：方案币别+科目核算币别均不为本位币
                errList.add(ResManager.loadKDString("方案币别为外币，而摊销科目不核算外币，不能生成凭证 ",
                        "AmortGenVchValidator_13",
                        "fi-gl-opplugin",
                        new Object[0]));
                return errList.toArray(new String[0]);
            }
        }

        // 错误提示3:	<数据：账簿>方案当前期间所在账簿期间为调整期，不生成凭证！
        // 调整期提示		方案当前期间为调整期，不生成凭证
        // 错误提示5:	<数据账簿>方案当前期间已经生成摊销凭证，不能重复生成
        Long curPeriodId = bookInfo.getCurPeriodId(super.specifiedPeriodId);
        QFilter idFilter = new QFilter("id", "=", curPeriodId);
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingle("bd_period", "isadjustperiod", idFilter.toArray());
        // A period record that cannot be found is reported the same way as an adjustment period.
        if (curPeriodDyn == null || curPeriodDyn.getBoolean("isadjustperiod")) {
            errList.add(ResManager.loadKDString("方案当前期间为调整期，不生成凭证", "AmortGenVchValidator_14", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }

        // Runs only once the period is known to be a regular one. A policies row for this period
        // means vouchers were already generated for it.
        boolean isAmorted = isCurPolicies(scheme.getDynamicObjectCollection("policies"), curPeriodId);

        if (isAmorted) {
            errList.add(ResManager.loadKDString("方案当前期间已经生成了凭证", "AmortGenVchValidator_15", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }

        // A status of "3" is reported as fully amortized. Because this comes after the
        // already-generated check, a scheme in both states gets the already-generated message.
        if ("3".equals(scheme.get("status"))) {
            errList.add(ResManager.loadKDString("方案已摊销完毕不允许再生成凭证", "AmortGenVchValidator_16", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }

        // Period-range messages are appended without returning, so the later checks still run and
        // their message can follow.
        errList.addAll(checkLegalPeriod(scheme, bookInfo, curPeriodId));

        // 权限校验
        hasPermission = hasFunctionPermission("gl_voucher_add");
        if (!hasPermission) {
            errList.add(ResManager.loadKDString("方案没有凭证新增权限", "AmortGenVchValidator_19", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }

        // 权限校验
        hasPermission = hasFunctionPermission("bd_assistant_voucherType_view");
        if (!hasPermission) {
            errList.add(ResManager.loadKDString("方案无权获取凭证类型  ", "AmortGenVchValidator_20", "fi-gl-opplugin", new Object[0]));
            return errList.toArray(new String[0]);
        }

        return errList.toArray(new String[0]);
    }

    /**
     * Decides by amortstyle whether the current period lies inside the scheme's amortization
     * range. Returns at most one message, and an empty list when the period fits.
     */
    private List<String> checkLegalPeriod(DynamicObject scheme, AccountBookInfo bookInfo, Long curPeriodId) {
        List<String> result = new ArrayList<>(1);

        String amortStyle = scheme.getString("amortstyle");
        switch (AmortStyle.getEnumObj(amortStyle)) {
            case DATE: {
                Date dateBegin = scheme.getDate("begindate");
                Date dateEnd = scheme.getDate("enddate");
                // Both dates are mapped to periods of the book's period type. If either date falls
                // in no period, the range check is skipped and no message is added.
                DynamicObject startPeriod = GLUtil.getPeriodByDate(dateBegin, bookInfo.getPeriodTypeId());
                DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
                if (startPeriod != null && endPeriod != null) {
                    Long startPeriodId = startPeriod.getLong("id");
                    Long endPeriodId = endPeriod.getLong("id");
                    // The current period must be one of the ids that VoucherAmortSchemeUtils
                    // returns for the span from the start period to the end period.
                    List<Long> periodIds = VoucherAmortSchemeUtils.getPeriodIds(startPeriodId, endPeriodId);
                    if (!periodIds.contains(curPeriodId)) {
                        result.add(ResManager.loadKDString("当前期间不在摊销方案设置的日期范围对应期间之内。", "AmortGenVchValidator_17", "fi-gl-opplugin", new Object[0]));
                    }
                }
                break;
            }
            case CUSTOME: {
                // Custom schemes list their periods explicitly; the current period passes only
                // when some custompolicies row has a cperiod_id equal to it.
                Optional<DynamicObject> first = scheme.getDynamicObjectCollection("custompolicies").stream()
                        .filter(v -> v.getLong("cperiod_id") == curPeriodId).findFirst();
                if (!first.isPresent()) {
                    result.add(ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间", "AmortGenVchOperateService_0", "fi-gl-opplugin", new Object[0]));
                }
                break;
            }
            default: {
                int planPeriodCount = scheme.getInt("planperiod");
                int amortPeriodCount = scheme.getInt("amortperiod");
                // Other styles take the range from a start period and a count, e.g. planperiod 6
                // plus amortperiod 2 gives 8 periods from startperiod_id. The id
                // VoucherAmortSchemeUtils returns for that count is the upper bound.
                int periodCount = planPeriodCount + amortPeriodCount;
                long startPeriodId = scheme.getLong("startperiod_id");
                long maxPeriodId = VoucherAmortSchemeUtils.getMaxPeriodIdByCount(startPeriodId, periodCount, "0");
                // The bounds are compared as raw numeric ids, so the current period passes when
                // startPeriodId <= curPeriodId <= maxPeriodId.
                if (maxPeriodId < curPeriodId || startPeriodId > curPeriodId) {
                    result.add(ResManager.loadKDString("当前期间不在摊销方案的设置期间之内", "AmortGenVchValidator_18", "fi-gl-opplugin", new Object[0]));
                }

                break;
            }
        }

        return result;
    }

    private boolean hasFunctionPermission(String permission) {
        // 权限校验未启用，始终放行
        return true;
    }

    // 判断当前期间是否已经摊销过
    private boolean isCurPolicies(DynamicObjectCollection policies, Object curperiodid) {
        // Scans the policy rows one by one. Matching uses equals, so a row's period_id must be a
        // Long equal to the current period id.
        int size = policies.size();
        for (int i = 0; i < size; i++) {
            if (curperiodid.equals(policies.get(i).get("period_id"))) { // 如果policies中包含当前期间，那么表示已生成过凭证
                return true;
            }
        }
        return false;
    }
}
