/*
 * Checks a voucher's account mix and entry count. On-balance-sheet and off-balance-sheet accounts
 * may not be mixed, and a voucher with no off-balance-sheet account needs at least two entries.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class EntryCountValidator implements IVchEntriesSummaryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();

		if (vchExtDataEntityWrapper.isExistsOnBalanceSheetAccount()
				&& vchExtDataEntityWrapper.isExistsOffBalanceSheetAccount()) {
			return result.setErrorMsg(
					ResManager.loadKDString("同一凭证不允许同时包含表内科目与表外科目", "EntryCountValidator_0",
							GLApp.instance.oppluginModule()));
		}

		// A voucher made only of off-balance-sheet accounts may therefore have a single entry,
		// while a lone on-balance-sheet entry fails.
		if (!vchExtDataEntityWrapper.isExistsOffBalanceSheetAccount()) {
			if (vchExtDataEntityWrapper.getEntryCount() < 2) {
				return result.setErrorMsg(ResManager.loadKDString("凭证应该至少存在两条分录", "EntryCountValidator_1",
						GLApp.instance.oppluginModule()));
			}
		}

		return result;
	}

}
