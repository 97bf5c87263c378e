/*
 * Checks whether a voucher's cash flow item status fields meet the rule level configured for the
 * voucher's organization. The level comes from the context's per-organization cache. Level "2"
 * tests both the main and the supplementary status, level "1" tests only the main status, and any
 * other value passes. The first failing check returns its error, so at most one message is
 * reported.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class CashFlowDesignValidator implements IVchEntriesSummaryValidator {
	private static final String CHECK_MAIN = "1";
	private static final String CHECK_ALL = "2";

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
		//依据组织维度获取规则配置，该规则为组织维度
		String cashFlowValidateConfig = getCashFlowValidateConfig(vchExtDataEntityWrapper, voucherContext);
		// A status equal to "1" is treated as unspecified. Under level "2" the main status is
		// tested first, so when both fail only the main-item message comes back.
		switch (cashFlowValidateConfig) {
		case CHECK_ALL:
			if (CHECK_MAIN.equals(vchDynWrapper.getString("mainstatus"))) {
				return result.setErrorMsg(ResManager.loadKDString("主表项目未指定", "CashFlowDesignValidator_0",
						GLApp.instance.oppluginModule()));
			}
			if (CHECK_MAIN.equals(vchDynWrapper.getString("suppstatus"))) {
				return result.setErrorMsg(ResManager.loadKDString("附表项目未指定", "CashFlowDesignValidator_1",
						GLApp.instance.oppluginModule()));
			}
			break;
		case CHECK_MAIN:
			if (CHECK_MAIN.equals(vchDynWrapper.getString("mainstatus"))) {
				return result.setErrorMsg(ResManager.loadKDString("主表项目未指定", "CashFlowDesignValidator_0",
						GLApp.instance.oppluginModule()));
			}
			break;
		}
		return result;
	}

	private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper,
			VoucherContext voucherContext) {
		return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
	}

}
