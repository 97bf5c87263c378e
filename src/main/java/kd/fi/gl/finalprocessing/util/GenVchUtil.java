/*
 * Checks that block voucher generation for one org, book type and period. One check looks for
 * unposted vouchers; the other looks for vouchers with billstatus "A" and sourcetype "2". Each
 * returns a localized message naming the org when such a voucher exists, and null otherwise. The
 * two-argument forms pass 0L as the specified period, and AccountBookInfo.getCurPeriodId turns
 * that id into the period that is queried.
 */
package kd.fi.gl.finalprocessing.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.Voucher;

/**
 * 生成凭证信息校验公共类
 */
public class GenVchUtil {
    /**
     * 检查组织在当前期间是否存在未过账凭证
     *
     * @param db              数据
     * @param accountBookInfo 账簿
     * @return 存在未过账凭证时返回提示信息，否则为 null
     */
    public static String checkVoucherIsOK(DynamicObject db, AccountBookInfo accountBookInfo) {
        // Delegates with 0L as the specified period id.
        return checkVoucherIsOK(db, accountBookInfo, 0L);
    }

    public static String checkVoucherIsOK(DynamicObject db, AccountBookInfo accountBookInfo, Long specifiedPeriodId) {

        String errMessage = null;
        // 获取参数信息
        Long peroidId = accountBookInfo.getCurPeriodId(specifiedPeriodId);
        Long booktypeId = accountBookInfo.getBookTypeId();
        Long orgId = db.getDynamicObject("org").getLong("id");

        // 判断组织、账簿类型、期间下是否存在未过账且未作废的凭证，存在则返回提示信息
        QFilter postStatus = new QFilter("ispost", "=", false);
        // Vouchers with billstatus "D" are excluded, so only vouchers that are both unposted and
        // not in that status count.
        QFilter enableStatus = new QFilter("billstatus", "!=", "D");
        if (Voucher.exists(new long[]{orgId}, booktypeId, peroidId,
                new QFilter[]{postStatus, enableStatus})) {
            // The org name fills the %s in the localized text.
            errMessage = String.format(ResManager.loadKDString("%s 存在未过账凭证。",
                    "GenVchUtil_0", "fi-gl-opplugin", new Object[]{}),
                    db.getDynamicObject("org").getString("name"));
        }
        // Null here means no matching voucher was found.
        return errMessage;
    }

    /**
     * 检查组织在当前期间是否存在未提交的期末调汇凭证
     *
     * @param db              数据
     * @param accountBookInfo 账簿
     * @return 存在未提交的期末调汇凭证时返回提示信息，否则为 null
     */
    public static String checkHasTempVch(DynamicObject db, AccountBookInfo accountBookInfo) {
        // Delegates with 0L as the specified period id.
        return checkHasTempVch(db, accountBookInfo, 0L);
    }

    public static String checkHasTempVch(DynamicObject db, AccountBookInfo accountBookInfo,
                                         Long specifiedPeriodId) {

        String errMessage = null;
        // 获取参数信息
        Long peroidId = accountBookInfo.getCurPeriodId(specifiedPeriodId);
        Long booktypeId = accountBookInfo.getBookTypeId();
        Long orgId = db.getDynamicObject("org").getLong("id");

        // 判断组织、账簿类型、期间下是否存在暂存的期末调汇凭证，存在则返回提示信息
        QFilter tempStatus = new QFilter("billstatus", "=", "A");
        // The billstatus "A" filter already excludes "D", so the "!= D" filter changes nothing in
        // this query.
        QFilter enableStatus = new QFilter("billstatus", "!=", "D");
        QFilter enableVouCher = new QFilter("sourcetype", "=", "2");
        if (Voucher.exists(new long[]{orgId}, booktypeId, peroidId,
                new QFilter[]{tempStatus, enableStatus, enableVouCher})) {
            errMessage = String.format(ResManager.loadKDString("%s存在未提交的期末调汇凭证。",
                    "GenVchUtil_1", "fi-gl-opplugin", new Object[]{}),
                    db.getDynamicObject("org").getString("name"));
        }
        // Null here means no matching voucher was found.
        return errMessage;
    }
}
