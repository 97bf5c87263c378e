/*
 * Checks the cash-flow items on each voucher's entries, then checks the voucher's main and
 * supplementary statuses against the org's checkmaincf parameter. For each voucher it walks the
 * entries, recalculates the header statuses through CashFlowItemHelper.calculateEntry and then
 * compares those statuses. Each voucher gets at most one message, because every failed check
 * returns at once.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.AssGrpMustInputValidator;

/**
 * Checks cash-flow items on each data entity. Stops at the first error found for each entity.
 */
public class CashFlowItemValidator extends AbstractValidator {
    public static final Log logger = LogFactory.getLog(CashFlowItemValidator.class);
    /**
     * 0、不校验
     */
    private static final String CHECK_NO = "0";
    /**
     * 1、校验主表项目
     */
    private static final String CHECK_MAIN = "1";
    /**
     * 2、校验主表及附表项目
     */
    private static final String CHECK_ALL = "2";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEntity(dataEntity);
        }
    }

    private void validateEntity(ExtendedDataEntity dataEntity) {
        DynamicObject voucher = dataEntity.getDataEntity();
        long voucherId = voucher.getLong("id");
        boolean hasSuppCf = false;
        BigDecimal suppCfAmount = BigDecimal.ZERO;

        // 单据体上现金流量项目判断
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject mainCf = entry.getDynamicObject("maincfitem");
            DynamicObject suppCf = entry.getDynamicObject("suppcfitem");
            // An entry may leave an item empty only when its amount is zero: no main item with
            // maincfamount 50 fails, while no item with amount 0 passes. compareTo treats 0 and
            // 0.00 alike.
            if (mainCf == null && BigDecimal.ZERO.compareTo(entry.getBigDecimal("maincfamount")) != 0) {
                addErrorMessage(dataEntity, String.format("%1$s%2$s%3$s",
                        ResManager.loadKDString("分录第", "CashFlowItemValidator_7", "fi-gl-opplugin"), entry.getInt("seq"),
                        ResManager.loadKDString("行未录入主表项目但是主表项目金额不为0。", "CashFlowItemValidator_8", "fi-gl-opplugin")));
                return;
            }

            if (suppCf == null && BigDecimal.ZERO.compareTo(entry.getBigDecimal("suppcfamount")) != 0) {
                addErrorMessage(dataEntity, String.format("%1$s%2$s%3$s",
                        ResManager.loadKDString("分录第", "CashFlowItemValidator_7", "fi-gl-opplugin"), entry.getInt("seq"),
                        ResManager.loadKDString("行未录入附表项目但是附表项目金额不为0。", "CashFlowItemValidator_9", "fi-gl-opplugin")));
                return;
            }

            // 汇总会计分录附表
            if (suppCf != null) {
                hasSuppCf = true;
                suppCfAmount = suppCfAmount.add(entry.getBigDecimal("suppcfamount"));
            }

            // 对分录主表项目上的辅助核算校验
            if (mainCf != null && mainCf.getBoolean("isassist")) {
                DynamicObjectCollection assistentries = mainCf.getDynamicObjectCollection("assistentry");
                for (DynamicObject assistentry : assistentries) {
                    if (assistentry.getBoolean("isrequire")) {
                        // Voucher id and entry sequence joined by "+", e.g. voucher 1001 entry 3
                        // gives "1001+3".
                        String idAndSeq = Long.valueOf(voucherId) + "+" + Integer.valueOf(entry.getInt("seq"));
                        String errorMsg = AssGrpMustInputValidator.validateCFItem(idAndSeq, entry);
                        if (!StringUtils.isEmpty(errorMsg)) {
                            addErrorMessage(dataEntity, errorMsg);
                            return;
                        }
                    }
                }
            }
        }

        // 重新计算头状态
        CashFlowItemHelper.calculateEntry(voucher);
        // The statuses are read only after recalculation, so they reflect the entries just checked
        // rather than stored values.
        String mainStatus = voucher.getString("mainstatus");
        String plStatus = voucher.getString("suppstatus");

        if ("2".equals(mainStatus)) {
            // 2、指定不平
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("主表项目金额指定不平。",
                            "CashFlowItemValidator_4", "fi-gl-opplugin"));
            return;
        }

        if ("2".equals(plStatus)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("补充资料金额指定不平。", "CashFlowItemValidator_5", "fi-gl-opplugin"));
            return;
        }

        // With main status "1", a supplementary status of "3" is rejected here; "2" never reaches
        // this line because the check above returns first.
        if ("1".equals(mainStatus) && ("2".equals(plStatus) || "3".equals(plStatus))) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("主表项目未指定，不可以指定补充资料", "CashFlowItemValidator_6", "fi-gl-opplugin"));
            return;
        }
        // 获取核算组织参数
        String checkmaincf = (String)SystemParamHelper.getObjectParam("checkmaincf", voucher.getLong("org.id"));
        // 不校验
        if (CHECK_NO.equals(checkmaincf)) {
            return;
        }
        // In this mode only the main status is checked; the supplementary status is not looked at.
        if (CHECK_MAIN.equals(checkmaincf) && ("1".equals(mainStatus) || "2".equals(mainStatus))) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("系统参数设置为主表项目必录, 主表项目不能为空。",
                            "CashFlowItemValidator_1", "fi-gl-opplugin"));
            return;
        }
        // Checks the main status first, then the supplementary status, using the same codes "1"
        // and "2" for both.
        if (CHECK_ALL.equals(checkmaincf)) {
            if ("1".equals(mainStatus) || "2".equals(mainStatus)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("系统参数设置为主附表项目必录, 主表项目不能为空。",
                                "CashFlowItemValidator_2", "fi-gl-opplugin"));
                return;
            }
            if ("1".equals(plStatus) || "2".equals(plStatus)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("系统参数设置为主附表项目必录, 附表项目不能为空。",
                                "CashFlowItemValidator_3", "fi-gl-opplugin"));
                return;
            }
        }
    }
}
