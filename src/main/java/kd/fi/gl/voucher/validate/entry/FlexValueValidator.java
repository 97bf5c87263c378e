/*
 * Checks a voucher entry's flex values in two stages and reports only the first failure. The
 * context's flex value service checks required values first, then, if that passed, availability;
 * each stage runs only when its enable test passes. A cash flow item check follows. Input comes
 * either per entry, through the entry wrapper, or per row, where the row's flex group id is looked
 * up in the context cache for a JSON string that the service checks instead.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.gl.validate.AssGrpMustInputValidator;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class FlexValueValidator implements IVchEntryValidator {
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper, VchEntryWrapper vchEntryWrapper,
                                    VoucherContext pluginContext) {
        ValidateResult successResult = ValidateResult.create();
        AccountWrapper accountWrapper = vchEntryWrapper.getAccount();
        /**校验错误信息*/
        Optional<String> validateErrMsg = Optional.empty();

        // Must-input runs first, and any message it returns stops the availability check below.
        if (isEnableMustInputValidate(vchDynWrapper, vchEntryWrapper, pluginContext)) {
            validateErrMsg = pluginContext.getFlexValueValidateService().validateMustInput(accountWrapper, vchEntryWrapper);
        }

        if (!validateErrMsg.isPresent() && isEnableAvailableValidate(vchDynWrapper)) {
            validateErrMsg = pluginContext.getFlexValueValidateService().validateAvailable(accountWrapper, vchEntryWrapper);
        }

        // 错误信息区
        if (validateErrMsg.isPresent()) {
            return successResult.setErrorMsg(validateErrMsg.get());
        }
        //校验现金流量
        String errorMsg = AssGrpMustInputValidator.validateCFItem(null, vchEntryWrapper.getEntryDyn());
        if (!StringUtils.isEmpty(errorMsg)) {
            return successResult.setErrorMsg(errorMsg);
        }
        return successResult;
    }

    /**
     * 开启必录校验条件
     */
    private boolean isEnableMustInputValidate(VchExtDataEntityWrapper vchDynWrapper,
                                              VchEntryWrapper vchEntryMapper, VoucherContext pluginContext) {
        AccountWrapper accountWrapper = vchEntryMapper.getAccount();
        // For a profit voucher, the check runs only if the account table id is in the id set the
        // type getter returns for "2". Every non-profit voucher is checked.
        long acctType = accountWrapper.getAccountTable();

        //非损益科目直接校验
        //损益科目，仅损益-表外模式且科目为损益科目时才激活校验
        //损益-业务模式时，直接不激活
        return !vchDynWrapper.isProfitVch()
                || pluginContext.getAccountTypeGetter().getAccountTypeIdSet("2").contains(acctType);
    }

    /**
     * 开启有效性校验条件
     */
    private boolean isEnableAvailableValidate(VchExtDataEntityWrapper vchDynWrapper) {
        boolean dapVch = "4".equals(vchDynWrapper.getVchDynWrapper().getSourceType());

        // - 结帐凭证跳过
        // - 重分类类凭证跳过
        // - 反冲凭证（含转出）跳过
        // - 递延摊销转出凭证跳过
        return !vchDynWrapper.isFinalProcessVch()
                && !dapVch
                && !vchDynWrapper.getVchDynWrapper().isReverse()
                && !vchDynWrapper.isCarryOverVch();
    }

    // 单体核算校验执行逻辑（按照每个核算组合（而非每行分录）和单据的组合来执行）
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchDynWrapper,
                                   VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchEntryRowWrapper,
                                   VoucherContext pluginContext) {
        // A non-null entry wrapper sends the whole call to the entry form, and the row is ignored.
        if (vchEntryWrapper != null) {
            return validate(vchDynWrapper, vchEntryWrapper, pluginContext);
        }
        ValidateResult successResult = ValidateResult.create();
        /**校验错误信息*/
        Optional<String> validateErrMsg = Optional.empty();
        // Both checks below receive this same cached string in place of an entry.
        String json = pluginContext.getFlexIdValueCache().get(vchEntryRowWrapper.getFlexGroupId());

        if (isEnableMustInputValidate(vchDynWrapper, vchEntryRowWrapper)) {
            validateErrMsg = pluginContext.getFlexValueValidateService().validateMustInput(vchEntryRowWrapper.getAccount(), json);
        }

        if (!validateErrMsg.isPresent() && isEnableAvailableValidate(vchDynWrapper, vchEntryRowWrapper)) {
            validateErrMsg = pluginContext.getFlexValueValidateService().validateAvailable(vchEntryRowWrapper.getAccount(), json);
        }

        // 错误信息区
        if (validateErrMsg.isPresent()) {
            return successResult.setErrorMsg(validateErrMsg.get());
        }
        // 校验现金流量辅助属性必录
        if (isEnableCashFlowMustInputValidate(vchEntryRowWrapper)) {
            // The lookup key here is read from row field 15, not the flex group id used above.
            String errorMsg = AssGrpMustInputValidator.validateCFItemAsstMuestInput(pluginContext.getFlexIdValueCache().get(vchEntryRowWrapper.getLong(15)), vchEntryRowWrapper.getMainCfItem());
            if (!StringUtils.isEmpty(errorMsg)) {
                return successResult.setErrorMsg(errorMsg);
            }
        }
        return successResult;
    }

    /**
     * 开启必录校验条件
     */
    private boolean isEnableMustInputValidate(VchExtDataEntityWrapper vchDynWrapper, VoucherRowWrapper vchRowMapper) {
        AccountWrapper accountWrapper = vchRowMapper.getAccount();
        // Unlike the entry form, this compares the account's own type string to "2". It also needs
        // an assist account with at least one required flex, so a non-profit voucher whose account
        // has no required flexs is skipped.
        String acctType = accountWrapper.getAccountType();
        //非损益科目直接校验
        //损益科目，仅损益-表外模式且科目为损益科目时才激活校验
        //损益-业务模式时，直接不激活
        //核算项目为空时不校验
        return (!vchDynWrapper.isProfitVch()
                || "2".equals(acctType))
                && accountWrapper.isAssist()
                && !accountWrapper.getRequiredFlexs().isEmpty();
    }

    /**
     * 开启有效性校验条件
     */
    private boolean isEnableAvailableValidate(VchExtDataEntityWrapper vchDynWrapper, VoucherRowWrapper vchRowMapper) {
        // Same voucher-level skips as the entry form, plus the row must be on an assist account
        // with a flex group id above 0, so a group id of 0 skips availability.
        boolean dapVch = "4".equals(vchDynWrapper.getVchDynWrapper().getSourceType());

        // - 结帐凭证跳过
        // - 重分类类凭证跳过
        // - 反冲凭证（含转出）跳过
        // - 递延摊销转出凭证跳过
        // - 核算组合为空时跳过
        return !vchDynWrapper.isFinalProcessVch()
                && !dapVch
                && !vchDynWrapper.getVchDynWrapper().isReverse()
                && !vchDynWrapper.isCarryOverVch()
                && vchRowMapper.getAccount().isAssist()
                && vchRowMapper.getFlexGroupId() > 0;
    }

    /**
     * 开启现金流量必录项校验条件
     */
    private boolean isEnableCashFlowMustInputValidate(VoucherRowWrapper vchRowWarpper) {
        DynamicObject mainCfItem = vchRowWarpper.getMainCfItem();
        // Gives true only when the main item exists, is flagged isassist and at least one
        // assistentry row has isrequire set; a null item or empty collection gives false.
        if (mainCfItem != null && mainCfItem.getBoolean("isassist") && mainCfItem.getDynamicObjectCollection("assistentry").stream().anyMatch(x -> x.getBoolean("isrequire"))) {
            return true;
        }
        return false;
    }

}
