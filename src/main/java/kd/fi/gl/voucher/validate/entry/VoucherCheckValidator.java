/*
 * Sets the voucher's "ischeck" value after its entries have been summarized. The value is "a" when
 * no cash account is present. It is "c" when the org has auto check on and the voucher comes from
 * a supported cash bill that is finished and already recorded in a bank or cash journal. Otherwise
 * it is "b". A voucher that is already "c" is left untouched. Setting "c" here also loads the
 * cashier from the source bill, so it relies on the org's auto-check flag in the context cache and
 * on the summary's cash-account flag.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class VoucherCheckValidator implements IVchEntriesSummaryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vch, VoucherContext context) {
		VchDynWrapper vchDynWrapper = vch.getVchDynWrapper();
		boolean existsCashAccount = vch.getVoucherEntriesSummary().isExistsCashAccount();
		if (existsCashAccount) {// 包含现金科目
			// A voucher already marked "c" keeps both its value and its cashier.
			if(!"c".equals(vchDynWrapper.getString("ischeck"))) {//非结账凭证
				DynamicObject sourceBillType = vchDynWrapper.getDynamicObject("sourcebilltype");
				boolean autoCheck = false;
				boolean isAutoCheck = isAutoCheck(vch,context);
				if (isAutoCheck && null != sourceBillType) {
					String number = sourceBillType.getString("number");
					if (isBillFromCas(number)) {
						long billId = vchDynWrapper.getLong("sourcebill");
						QFilter billIdFilter = new QFilter("id", "=", billId);
						DynamicObject sourceDy = QueryServiceHelper.queryOne(number, "billstatus, billno", new QFilter[] { billIdFilter });
						if (sourceDy != null) {
							// Because && binds tighter than ||, status "D" qualifies for every
							// supported bill type, while "F" qualifies only for cas_exchangebill.
							boolean statusB = "D".equals(sourceDy.get("billstatus")) || "cas_exchangebill".equals(number) && "F".equals(sourceDy.get("billstatus"));
							if (statusB) {
								// A journal matches on either the source bill id or its bill
								// number. The empty branch leaves autoCheck false when neither
								// journal has a match.
								QFilter source = new QFilter("sourcebillid", "=", billId);
								source.or(new QFilter("sourcebillnumber", "=", sourceDy.getString("billno")));
								if (!QueryServiceHelper.exists("cas_bankjournal", source.toArray()) && !QueryServiceHelper.exists("cas_cashjournal", source.toArray())) {
					            } else {
									 autoCheck = true;
								}
							}
						} 
					}
				}
				if(autoCheck) {
					vchDynWrapper.set("ischeck", "c");
					// sourceBillType cannot be null here, because autoCheck only becomes true
					// inside the branch that checked it.
					long cashierId = getCashier(sourceBillType.getString("number"), vchDynWrapper.getLong("sourcebill"));
					DynamicObject cashierDyn = BusinessDataServiceHelper.loadSingleFromCache(cashierId, GLUtil.getDTByPropName(vchDynWrapper.getDyn(),"cashier"));
					vchDynWrapper.set("cashier",cashierDyn);//只有结账凭证才设置出纳
				}else {
					vchDynWrapper.set("ischeck", "b");
				}
			}
		}else {
			vchDynWrapper.set("ischeck", "a");
		}
		return ValidateResult.create();
	}
	
	private boolean isAutoCheck(VchExtDataEntityWrapper vch,VoucherContext context) {
		// Reads the org's auto-check setting from the context cache and unboxes it to a boolean.
		return (Boolean)context.getAutoCheckConfigCache().get(vch.getOrgId());
	}

	private boolean isBillFromCas(String sourceBillNumber) {
		return "cas_paybill".equals(sourceBillNumber) || "cas_recbill".equals(sourceBillNumber) || "cas_agentpaybill".equals(sourceBillNumber)
				|| "cas_exchangebill".equals(sourceBillNumber) || "fca_transupbill".equals(sourceBillNumber)|| "fca_transdownbill".equals(sourceBillNumber);
	}	
	
	/**
	 * The user field depends on the bill type: "cashier" for pay, receipt and agent-pay bills, and
	 * "modifier" for the other three. If several rows come back, the last one wins. If none come
	 * back, the result stays 0.
	 */
	private long getCashier(String billType, long billId) {
		long cashierId = 0;
		String userField = "";
		 if ("cas_paybill".equals(billType) ||
				 "cas_recbill".equals(billType) ||
				 "cas_agentpaybill".equals(billType)){
		userField = "cashier";
		 } else if ("cas_exchangebill".equals(billType) ||
		 "fca_transupbill".equals(billType)||
		 "fca_transdownbill".equals(billType)) {
		userField = "modifier";
		 }
		DataSet ds = QueryServiceHelper.queryDataSet("VoucherSubmitValidator.getCashier", billType, userField, new QFilter[]{new QFilter("id", "=", billId)}, null);
		try {
			for (Row r : ds) {
				cashierId = r.getLong(userField);
			}
		} finally {
			// The DataSet is closed in finally, so it is released even when reading a row throws.
			if (ds != null) {
				ds.close();
			}
		}
		return cashierId;
	}

}
