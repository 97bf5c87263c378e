/*
 * Checks a voucher entry's debit or credit direction and its currency against the controls set on
 * its account. Work can arrive as an entry wrapper or as a row wrapper, and the row overload hands
 * off to the entry overload whenever an entry is given. Both paths share the same direction helper
 * and the same currency rule. Each check returns on the first failure, so at most one message is
 * produced per entry.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

public class AccountControlValidator implements IVchEntryValidator {

    /**
     * Profit and loss, exchange gain and loss, amortization, auto-transfer and carry-over vouchers
     * skip all checks here. The row overload applies the same test and ignores the row.
     */
    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
        // 损益，汇兑损益，摊销，凭证过渡，结转凭证不需要进行方向控制和指定核算
        return !vchExtDataEntityWrapper.isProfitVch()
                && !vchExtDataEntityWrapper.isExchangeRateVch()
                && !vchExtDataEntityWrapper.isAmortVch()
                && !vchExtDataEntityWrapper.isAutoTransVch()
                && !vchExtDataEntityWrapper.isCarryOverVch();
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,VoucherRowWrapper vchRowMapper, VoucherContext voucherContext) {
        return isEnable(vchExtDataEntityWrapper,vchEntryWrapper,voucherContext);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
            ValidateResult result = ValidateResult.create();
            AccountWrapper account = vchEntryWrapper.getAccount();
            String direction = vchEntryWrapper.getString("entrydc");
            // 方向控制
            String directionControl = account.getString("accrualdirection");
            // The helper sets the message on the same result object it is given and returns it, so
            // dcResult and result are one object. A failed direction check returns before the
            // currency is looked at.
            ValidateResult dcResult = validateAccountDirectionControl(result, direction, directionControl);
            if (!dcResult.isSuccess()) {
                return dcResult;
            }

            String currencyCtrl = account.getAcctcurrency();
            // Only the descurrency setting restricts currency; any other value accepts every
            // currency.
            if("descurrency".equals(currencyCtrl)){
                //指定了科目币别，必须校验
                Set<Long> curIdList = account.getCurrencyPkList();
                if (curIdList.size() == 0) {
                    return result.setErrorMsg(ResManager.loadKDString("指定币别核算,但未指定币别","AccountControlValidator_2",GLApp.instance.oppluginModule()));
                }

                long curId = vchEntryWrapper.getCurrencyId();
                // The entry currency passes if it is in the account's currency list or equals the
                // voucher's local currency. For example, with list {A} and local currency L, an
                // entry in A or L passes, while one in B fails and its message shows B's name.
                if (!curIdList.contains(curId) && curId != vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId()) {
                    return result.setErrorMsg(String.format(ResManager.loadKDString("核算的币别不包括%s","AccountControlValidator_3",GLApp.instance.oppluginModule()), vchEntryWrapper.getCurrency().getString("name")));
                }
            }
        return result;
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,VchEntryWrapper vchEntryWrapper,VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        // With a null entry, the row's account, direction and currency are used instead. The rules
        // match the entry path, but the currency message does not name the currency.
        if(vchEntryWrapper != null){
            return validate(vchExtDataEntityWrapper,vchEntryWrapper,voucherContext);
        }
        ValidateResult result = ValidateResult.create();
        AccountWrapper account = vchRowWrapper.getAccount();
        String direction = vchRowWrapper.getDirection();
        // 方向控制
        String directionControl = account.getAccrualdirection();
        ValidateResult dcResult = validateAccountDirectionControl(result, direction, directionControl);
        if (!dcResult.isSuccess()) {
            return dcResult;
        }
        String currencyCtrl = account.getAcctcurrency();
        if("descurrency".equals(currencyCtrl)){
            //指定了科目币别，必须校验
            Set<Long> curIdList = account.getCurrencyPkList();
            if (curIdList.size() == 0) {
                return result.setErrorMsg(ResManager.loadKDString("指定币别核算,但未指定币别","AccountControlValidator_2",GLApp.instance.oppluginModule()));
            }

            long curId = vchRowWrapper.getCurrencyId();
            if (!curIdList.contains(curId) && curId != vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId()) {
                return result.setErrorMsg(ResManager.loadKDString("核算的币别不包括当前分录币别","AccountControlValidator_4",GLApp.instance.oppluginModule()));
            }
        }
        return result;
    }

    /**
     * Direction codes are 1 for debit and -1 for credit. A debit-controlled account rejects -1 and
     * a credit-controlled one rejects 1, and any other control value, or a missing one, lets both
     * directions pass.
     */
    private ValidateResult validateAccountDirectionControl(ValidateResult result, String direction, String directionControl) {
        // 借方控制的科目不允许贷方（-1）录入
        if ("debit".equals(directionControl)
                && "-1".equals(direction)) {
            return result.setErrorMsg(ResManager.loadKDString("方向控制为借方","AccountControlValidator_0",GLApp.instance.oppluginModule()));
        }
        // 贷方控制的科目不允许借方（1）录入
        if ("credit".equals(directionControl)
                && "1".equals(direction)) {
            return result.setErrorMsg(ResManager.loadKDString("方向控制为贷方","AccountControlValidator_1",GLApp.instance.oppluginModule()));
        }
        return result;
    }
}
