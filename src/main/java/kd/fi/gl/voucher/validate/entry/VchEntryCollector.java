/*
 * Gathers per-voucher data from each entry so that validators run later on the whole voucher can
 * read it from the shared voucher wrapper. That data covers the entry count, the debit and credit
 * account number sets, the summed totals, whether more than one currency is used, the master ids
 * of accounts flagged for checking, the debit and credit entry counts, the balance-sheet flags and
 * the notice flag. Every call changes the wrapper, so this must run exactly once per entry and
 * before any reader such as VoucherTypeControlValidator, which uses the debit/credit counts and
 * account sets.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.VoucherValidateUtil;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 分录校验数据准备
 */
public class VchEntryCollector implements IVchEntryValidator{
	
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vch, VchEntryWrapper entry, VoucherContext context) {
	    // Each call counts one entry, whatever else happens below.
	    vch.setEntryCount(vch.getEntryCount()+1);
		/*2, 借贷科目收集 */
		
		if(entry.getDebitLocAmt().compareTo(BigDecimal.ZERO)==0) {
			vch.getCreditAccNumSet().add(entry.getAccNum());
		}else {
			vch.getDebitAccNumSet().add(entry.getAccNum());
		}
		
		/*1, 分录汇总*/
		VoucherEntriesSummary vchSummryResult = vch.getVoucherEntriesSummary();
		// The summary object held by the voucher is added to in place rather than replaced.
		VoucherValidateUtil.sumEntry(vchSummryResult, entry);
		
		/*8, 多币别*/
		Long currencyId = entry.getCurrencyId();
		boolean multiCurrency = vch.isMultiCurrency();
		Long currencyIdForCheckOriAmount = vch.getCurrencyIdForCheckOriAmount();
		// A stored id of 0 means no currency has been seen yet, so the first entry's currency is
		// kept. Once multiCurrency is true, neither branch runs again. Example: currencies 1, 1, 2
		// store 1, match, then flip the flag to true.
		if(!multiCurrency && currencyIdForCheckOriAmount.longValue() == 0) {
			vch.setCurrencyIdForCheckOriAmount(currencyId);
		}else if(!multiCurrency && !currencyIdForCheckOriAmount.equals(currencyId)) {
			vch.setMultiCurrency(true);
		}
		
		/*2 收集需校验科目的masterId*/
		List<Long> acAccMasterIdList = vch.getAcAccMasterIdList();
		AccountWrapper account = entry.getAccount();
		if(account.isAccheck()) {
			// One id is added per entry, so the list holds duplicates when several entries use the
			// same checked account.
			acAccMasterIdList.add(Long.valueOf(account.getMasterId()));
		}
		
		/*4, 借贷分录数量*/
		BigDecimal debitLocAmt = entry.getDebitLocAmt();
		
		int[] entryCountWithDc = vch.getEntryCountWithDc();
		
		// Index 0 counts debit entries and index 1 counts credit entries. Example: two debits and
		// one credit give {2, 1}. The entry is also marked "1" or "-1" to match.
		if(debitLocAmt.signum()!=0) {
			entry.set("entrydc", "1");
			entryCountWithDc[0]++;
		}else {
			entry.set("entrydc", "-1");
			entryCountWithDc[1]++;
		}
		
		// Both flags can end up true when a voucher mixes balance-sheet and off-balance-sheet
		// accounts.
		if(account.isBw()) {
			vch.setExistsOffBalanceSheetAccount(true);
		}else {
			vch.setExistsOnBalanceSheetAccount(true);
		}
		
		//11, 即时发送凭证通知
		DynWrapper mainCfItem = entry.getMainCfItem();
		// Once the notice flag is set, later entries skip this check. The flag comes from the
		// account or from the main cash-flow item's "notice" value.
		if(!vch.getVchDynWrapper().isSendNotice()) {
			if(account.isAcnotice() || (mainCfItem!=null &&mainCfItem.getBoolean("notice"))) {
				vch.getVchDynWrapper().setSendNotice(Boolean.TRUE);
			}
		}
		// The collector never fails; it only gathers data.
		return ValidateResult.create();
	}
	
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vch, VchEntryWrapper entry, VoucherRowWrapper vchRow, VoucherContext context) {
		// When an entry wrapper exists, the row data is ignored and the entry path is used
		// instead.
		if(entry != null) {
			return validate(vch, entry, context);
		}
	    vch.setEntryCount(vch.getEntryCount()+1);
		/*2, 借贷科目收集 */
		if(vchRow.getDebitLocAmt().compareTo(BigDecimal.ZERO)==0) {
			vch.getCreditAccNumSet().add(vchRow.getAccount().getNumber());
		}else {
			vch.getDebitAccNumSet().add(vchRow.getAccount().getNumber());
		}
		// Both cash-flow items are looked up by the voucher's org and the row's item ids, then
		// stored on the row.
		vchRow.setMainCfItem(VoucherUtils.getCFitem(vch.getOrgId(), vchRow.getMainCfItemId()));
		vchRow.setSuppCfItem(VoucherUtils.getCFitem(vch.getOrgId(), vchRow.getSuppCfItemId()));
		
		/*1, 分录汇总*/
		VoucherValidateUtil.sumEntry(vch, vchRow);
		
		/*8, 多币别*/
		Long currencyId = vchRow.getCurrencyId();
		boolean multiCurrency = vch.isMultiCurrency();
		Long currencyIdForCheckOriAmount = vch.getCurrencyIdForCheckOriAmount();
		if(!multiCurrency && currencyIdForCheckOriAmount.longValue() == 0) {
			vch.setCurrencyIdForCheckOriAmount(currencyId);
		}else if(!multiCurrency && !currencyIdForCheckOriAmount.equals(currencyId)) {
			vch.setMultiCurrency(true);
		}
		
		/*2 收集需校验科目的masterId*/
		List<Long> acAccMasterIdList = vch.getAcAccMasterIdList();
		AccountWrapper account = vchRow.getAccount();
		if(account.isAccheck()) {
			acAccMasterIdList.add(Long.valueOf(account.getMasterId()));
		}
		
		/*4, 借贷分录数量*/
		BigDecimal creditLocAmt = vchRow.getCreditLocAmt();
		int[] entryCountWithDc = vch.getEntryCountWithDc();
		// The side is decided by the credit amount here, so a row with both amounts zero goes into
		// the credit account set but is counted on the debit side.
		if(creditLocAmt.signum()==0) {
			entryCountWithDc[0]++;
		}else {
			entryCountWithDc[1]++;
		}
		
		if(account.isBw()) {
			vch.setExistsOffBalanceSheetAccount(true);
		}else {
			vch.setExistsOnBalanceSheetAccount(true);
		}
		return ValidateResult.create();
	}
	
}
