/*
 * Checks that a voucher's book and accounting period are usable and that its booked date fits that
 * period. It stops at the first failed check and returns that check's message in a ValidateResult.
 * The book and period records come from caches held by VoucherContext, keyed by the ids carried on
 * the voucher. When every check passes, the voucher's book, booked date and business date are
 * overwritten with the cached book and the normalized dates, and a missing create time is set to
 * the current time.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.wrap.DynWrapper;

public class PeriodValidator implements IVoucherValidator {

    /**
     * 校验记账日期是否在会计账的会计期间里
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        // 凭证中包含的账簿信息
        DynamicObject bookDynOnVch = vchDynWrapper.getDynamicObject("book");
        if (bookDynOnVch == null) {// 核算组织下没有账簿信息
            return result.setErrorMsg(ResManager.loadKDString("核算组织对应账簿不存在,请先在核算体系维护对应账簿", "PeriodValidator_0", GLApp.instance.oppluginModule()));
        }
        // 会计期间
        DynWrapper periodDynOnVch = vchDynWrapper.getPeriod();
        if (periodDynOnVch == null) {
            // 会计期间为空
            return result.setErrorMsg(ResManager.loadKDString("记账期间为空", "PeriodValidator_1", GLApp.instance.oppluginModule()));
        }

        long bookIdOnVch = bookDynOnVch.getLong("id");

        // The voucher carries only a reference to the book. The full record, which supplies
        // enable, curperiod_id and periodtype.id below, comes from the context cache, and a book
        // missing from that cache is reported as not existing.
        DynamicObject bookDyn = voucherContext.getBookDynCache().get(bookIdOnVch);
        if (null == bookDyn) {
            return result.setErrorMsg(ResManager.loadKDString("核算组织对应账簿不存在,请先在核算体系维护对应账簿", "PeriodValidator_2", GLApp.instance.oppluginModule()));
        }
        if (!bookDyn.getBoolean("enable")) {
            return result.setErrorMsg(ResManager.loadKDString("不能保存已禁用账簿的凭证", "PeriodValidator_3", GLApp.instance.oppluginModule()));
        }
        long curPeriodId = bookDyn.getLong("curperiod_id");
        // A zero current period id is taken to mean the book has no current period; the message
        // shows the voucher's book id.
        if (curPeriodId == 0) {
            return result.setErrorMsg(String.format(ResManager.loadKDString("[%s]账簿无法获取当前期间", "PeriodValidator_4", GLApp.instance.oppluginModule()), bookIdOnVch));
        }

        long periodIdOnVch = periodDynOnVch.getLong("id");
        // A voucher period id lower than the book's current period id counts as an earlier period.
        // For example, with current period 5 and voucher period 3, the code looks up the opened
        // period ids for the voucher's org and book type and fails if 3 is not among them. Equal
        // or later periods, or the ignore-period option, skip this lookup.
        boolean isIgnorePeriod = voucherContext.getVoucherOption().isIgnorePeriod();
        // 不忽略期间时，要判断期间是否关闭
        if (!isIgnorePeriod && curPeriodId > periodIdOnVch) {// 往期，判断该期间是否已经关闭
            long orgIdOnVch = vchExtDataEntityWrapper.getOrgId();
            long bookTypeId = vchExtDataEntityWrapper.getBookTypeId();
            List<Long> openedPeriodIdList = voucherContext.getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(new Long[]{orgIdOnVch, bookTypeId}));
            if (!openedPeriodIdList.contains(periodIdOnVch)) {
                return result.setErrorMsg(ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "PeriodValidator_5", GLApp.instance.oppluginModule()));
            }
        }


        // 以凭证携带的期间为准
        periodDynOnVch = new DynWrapper(voucherContext.getPeriodDynCache().get(periodIdOnVch));
        // The period wrapper was just replaced by the cached record for the voucher's period id,
        // so begindate, enddate and periodtype.id come from the cache rather than from the
        // voucher's own copy.
        Date bookedDate = vchDynWrapper.getDate("bookeddate");

        // The booked date and the business date both go through the same normalization before they
        // are compared. The range check below is inclusive on both ends, so a booked date equal to
        // begindate or enddate passes. The book's period type must also match the period's,
        // otherwise a date inside the range still fails.
        bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
        // 不在对应会计期间内
        if (!(bookedDate.compareTo(periodDynOnVch.getDate("begindate")) >= 0 && bookedDate.compareTo(periodDynOnVch.getDate("enddate")) <= 0)
                || bookDyn.getLong("periodtype.id") != periodDynOnVch.getLong("periodtype.id")) {
            return result.setErrorMsg(ResManager.loadKDString("记账日期与期间不一致。", "PeriodValidator_6", GLApp.instance.oppluginModule()));
        }
        //业务日期晚于记账日期
        Date bizDate = vchDynWrapper.getBizDate();
        bizDate = DateUtil.makeDateOnDayStrart(bizDate);
        // A business date equal to the booked date passes; only a strictly later one fails, and
        // the message shows both dates in the context's date format.
        if (bizDate.after(bookedDate)) {
            return result.setErrorMsg(String.format(ResManager.loadKDString("业务日期%1$s晚于记账日期%2$s。", "PeriodValidator_7", GLApp.instance.oppluginModule(), new Object[0]),
                    voucherContext.getSimpleDateFormat().format(bizDate), voucherContext.getSimpleDateFormat().format(bookedDate)));
        }
        // These values are written back only on success, so a failed voucher keeps its original
        // values; the voucher's book becomes the cached book record.
        vchDynWrapper.set("book", bookDyn);
        vchDynWrapper.set("bookeddate", bookedDate);
        vchDynWrapper.setBizDate(bizDate);
        if (vchDynWrapper.getDate("createtime") == null) {
            vchDynWrapper.set("createtime", new Date());
        }
        return result;
    }
}
