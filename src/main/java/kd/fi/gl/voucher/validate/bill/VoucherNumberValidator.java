/*
 * Checks the voucher number held in billno. An empty number is reported when the voucher's org has
 * no coding rule to produce one, and a number longer than 30 characters is reported. Otherwise the
 * voucher's id is looked up in the context's set of vouchers already found to have repeated
 * numbers.
 */
package kd.fi.gl.voucher.validate.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.VoucherNumberUtils;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class VoucherNumberValidator implements IVoucherValidator{
    /**
     * 校验凭证号
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult validateResult = ValidateResult.create();

        if (StringUtils.isEmpty(vchExtDataEntityWrapper.getDyn().getString("billno"))
                && !VoucherNumberUtils.existCodeRuleInfo(vchExtDataEntityWrapper.getOrgId())) {
            // 凭证号为空，请检查编码规则配置。
            validateResult.setErrorMsg(ResManager.loadKDString("凭证号为空，请检查编码规则配置。", "VoucherNumberValidator_1", GLApp.instance.oppluginModule()));
        }

        // The length and duplicate checks run even after the empty-number check. The duplicate
        // check is reached only when the length is at most 30, and its message shows the number
        // itself.
        if (vchExtDataEntityWrapper.getDyn().getString("billno").length() > 30) {
            validateResult.setErrorMsg(ResManager.loadKDString("凭证号长度不允许超过30位，请检查编码规则配置。", "VoucherSaveValidator_2", GLApp.instance.oppluginModule()));
        }

        else if (CollectionUtils.isNotEmpty(voucherContext.getRepeatNoVouchers()) && voucherContext.getRepeatNoVouchers().contains(vchExtDataEntityWrapper.getId()))
        {
            validateResult.setErrorMsg(String.format(
                    ResManager.loadKDString("凭证号重复：%s", "VoucherNoValidator_0", GLApp.instance.oppluginModule()),vchExtDataEntityWrapper.getDyn().getString("billno")));
        }

        return validateResult;
    }
}
