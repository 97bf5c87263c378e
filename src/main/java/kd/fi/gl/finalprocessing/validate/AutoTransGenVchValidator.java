/*
 * Checks an automatic-transfer scheme before a voucher is generated for the book's current period;
 * the base validator calls this after its shared checks pass. check stops at the first problem and
 * returns one message. It checks for a missing book, a disabled scheme, and a temporarily saved
 * voucher this scheme already made for the period. Then it checks each transfer row's account and
 * the accounting dimensions on that account. An empty array means the scheme passed.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;

public class AutoTransGenVchValidator extends FinalProcessingGenVchValidator {

    public AutoTransGenVchValidator(String org, String bookstype) {
        super(org, bookstype);
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
        return new AutoTransService(new AutoTransScheme(dataEntity));
    }

    @Override
    public String[] check(DynamicObject autoTransParam, AccountBookInfo accountBookInfo) {

        List<String> errList = new ArrayList<>();
        if (accountBookInfo == null) {
            errList.add(ResManager.loadKDString("生成凭证失败，没有获取到相应的数据",
                    "AutoTransGenVchValidator_0",
                    "fi-gl-opplugin",
                    new Object[0]));
            return errList.toArray(new String[0]);
        }
        String billStatus = autoTransParam.getString("billstatus");
        // This scheme type marks a disabled scheme with billstatus "D".
        if ("D".equals(billStatus)) {
            // 方案已经被禁用提示
            errList.add(ResManager.loadKDString("生成凭证失败，该方案已经被禁用",
                    "AutoTransGenVchValidator_1",
                    "fi-gl-opplugin",
                    new Object[0]));
            return errList.toArray(new String[0]);
        }

        long autoId = autoTransParam.getLong("id");
        // Resolves the current period with the period id the base validator read from the
        // operation option.
        long curPeriodId = accountBookInfo.getCurPeriodId(super.specifiedPeriodId);
        // Finds vouchers generated by this scheme through gl_voucherrelation rows whose srcentity
        // is the scheme id and whose period is the current period. Their targentity values are the
        // voucher ids.
        QFilter fautoId = new QFilter("srcentity", "=", autoId);
        QFilter fperiod = new QFilter("period", "=", curPeriodId);
        DynamicObjectCollection voucherIdsColl = QueryServiceHelper.query("gl_voucherrelation", "targentity",
                new QFilter[]{fautoId, fperiod});
        List<Long> voucherIds = new ArrayList<>();
        for (DynamicObject dyn : voucherIdsColl) {
            voucherIds.add(dyn.getLong("targentity"));
        }
        QFilter fvoucherIds = new QFilter("id", "in", voucherIds);
        DynamicObjectCollection voucherColl = QueryServiceHelper.query("gl_voucher", "billstatus", new QFilter[]{fvoucherIds});
        boolean isSave = false;
        for (DynamicObject voucherDyn : voucherColl) {
            // Any linked voucher with billstatus "A", in either case, blocks generation. The loop
            // does not break, but one match is enough to set the flag.
            if ("A".equalsIgnoreCase(voucherDyn.getString("billstatus"))) {
                isSave = true;
            }
        }
        if (isSave) {
            errList.add(ResManager.loadKDString("该方案已生成暂存凭证，请提交凭证后再生成凭证。",
                    "AutoTransGenVchValidator_2",
                    "fi-gl-opplugin",
                    new Object[0]));
            return errList.toArray(new String[0]);
        }
        DynamicObjectCollection accts = autoTransParam.getDynamicObjectCollection("autotransentry");
        for (int j = 0; j < accts.size(); j++) {
            DynamicObject acct = ((DynamicObject) accts.get(j)).getDynamicObject("accountid");
            // A row with an empty account reference stops validation, so the code after this
            // if/else only sees a non-null account.
            if (acct == null) {
                errList.add(ResManager.loadKDString("生成凭证失败，自动转账的会计科目丢失请重新编辑",
                        "AutoTransGenVchValidator_3",
                        "fi-gl-opplugin",
                        new Object[0]));
                return errList.toArray(new String[0]);

            } else {
                if ("0".equals(acct.getString("enable"))) {
                    // 科目已禁用提示
                    errList.add(ResManager.loadKDString("生成凭证失败，自动转账表中引用了被禁用的会计科目",
                            "AutoTransGenVchValidator_4",
                            "fi-gl-opplugin",
                            new Object[0]));
                    return errList.toArray(new String[0]);
                }
            }
            // 核算维度如果被禁用了 也是不允许生成凭证的
            DynamicObjectCollection checkItemEntrys = acct.getDynamicObjectCollection("checkitementry");
            for (DynamicObject aEntry : checkItemEntrys) {
                // Each dimension row stores the dimension id as a string, which is parsed to a
                // long and looked up in bd_asstacttype. A dimension that is no longer found is
                // skipped rather than reported; an enable of "0" fails the scheme.
                long itemId = Long.parseLong(aEntry.getString("asstactitem_id"));
                DynamicObject item = QueryServiceHelper.queryOne("bd_asstacttype", "enable", new QFilter("id",
                        "=",
                        itemId).toArray());
                if (item == null) {
                    continue;
                }
                String itemEnable = item.getString("enable");
                if ("0".equals(itemEnable)) {
                    errList.add(ResManager.loadKDString("生成凭证失败，引用的会计科目中存在被禁用的核算维度",
                            "AutoTransGenVchValidator_5",
                            "fi-gl-opplugin",
                            new Object[0]));
                    return errList.toArray(new String[0]);
                }
            }

        }
        return errList.toArray(new String[0]);
    }
}
