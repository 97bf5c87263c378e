/*
 * Checks, over the whole voucher, that designated cash flow amounts balance against the entry
 * summary. isEnable limits this to vouchers where balance checking is on and at least one main or
 * supplementary item is designated. validate then reads every figure from the
 * VoucherEntriesSummary and returns on the first imbalance.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class CashFlowSummaryValidator implements IVchEntriesSummaryValidator {
	
	private static final String CHECK_ALL = "2";
	
	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		return !voucherContext.getVoucherOption().noVerifyBal() && (voucherEntriesSummary.isMainCfDesignated() || voucherEntriesSummary.isSuppCfDesignated());
	}
	
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();

		boolean mainCfDesignated = summary.isMainCfDesignated();
		if (mainCfDesignated) {
			// A main item in a voucher with no cash account is rejected unless the voucher option
			// says to ignore this check.
			if (!summary.isExistsCashAccount() && !voucherContext.getVoucherOption().isIgnoreMainCFItemCheck()) {
				return result.setErrorMsg(ResManager.loadKDString("不存在现金科目，但主表项目录入有值", "CashFlowSummaryValidator_0",
						GLApp.instance.oppluginModule()));
			}
			// compareTo ignores BigDecimal scale, so 100.0 and 100.00 count as equal. Apart from
			// that, the cash account debit total must equal the summed main amount exactly.
			if (summary.getCashAccountDebitTotal().compareTo(summary.getDesiginatedMainAmt()) != 0) {
				return result.setErrorMsg(ResManager.loadKDString("主表项目金额指定不平", "CashFlowSummaryValidator_1",
						GLApp.instance.oppluginModule()));
			}
			if(summary.isSuppCfDesignated() || BigDecimal.ZERO.compareTo(summary.getDesiginatedSuppAmt()) != 0) {
				// Net profit plus the designated supplementary amount must equal the amount on
				// activities. For example, a net profit of 100 plus 20 passes only if that amount
				// is 120.
				BigDecimal temp = (summary.getNetProfit().add(summary.getDesiginatedSuppAmt()));
				if (temp.compareTo(summary.getAmtOnActivities()) != 0) {
					return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平", "CashFlowSummaryValidator_2",
							GLApp.instance.oppluginModule()));
				}
			}
			
		} else {
			// 附表项目校验
			if (summary.isExistsPlAccount()) {
				BigDecimal temp = summary.getNetProfit().add(summary.getDesiginatedSuppAmt());
				if (temp.compareTo(summary.getAmtOnActivities()) != 0) {
					return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平", "CashFlowSummaryValidator_2",
							GLApp.instance.oppluginModule()));
				}
			} else {
				// Reached when no main item is designated and no profit and loss account exists,
				// so any designated supplementary amount other than zero is an imbalance.
				if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) != 0) {
					return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平", "CashFlowSummaryValidator_2",
							GLApp.instance.oppluginModule()));
				}
			}
		}

		return result;
	}
	
	private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
	}

}
