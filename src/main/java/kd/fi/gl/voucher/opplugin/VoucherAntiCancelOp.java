/*
 * Reverses voucher cancellation. It loads header and entry fields and adds two validators after
 * the base ones. Reverse vouchers are routed to the anticancelReverse service and all others to
 * the base plugin's choice. At the end of the transaction it passes the processed voucher ids to
 * ReciprocalUtils.processReciprocalRecord.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.validate.ReverseVoucherAntiCancelValidator;
import kd.fi.gl.voucher.validate.VoucherAntiCancelValidator;

/**
 * 凭证反作废
 */
public class VoucherAntiCancelOp extends AbstractVoucherServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		// Entry-level account, amount, currency and cash flow fields are added so they are present
		// on each voucher that the services and validators receive.
		List<String> keys = e.getFieldKeys();
		keys.add("entries.account");
		keys.add("assgrp");
		keys.add("measureunit");
		keys.add("debitori");
		keys.add("creditori");
		keys.add("debitlocal");
		keys.add("creditlocal");
		keys.add("quantity");
		keys.add("entrydc");
		keys.add("sourcetype");
		keys.add("localcur");
		keys.add("currency");
		keys.add("entries.expiredate");
		keys.add("entries.businessnum");
        keys.add("entries.edescription");
		keys.add("entries.maincfitem");
		keys.add("entries.maincfassgrp");
		keys.add("entries.maincfamount");
		keys.add("entries.suppcfitem");
		keys.add("entries.suppcfamount");
	}

	/**
	 * Both validators run after those the base plugin adds.
	 */
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new VoucherAntiCancelValidator());
		e.getValidators().add(new ReverseVoucherAntiCancelValidator());
	}

	@Override
	public IVoucherService getService(DynamicObject o) {
		IVoucherService service = null;
		// isreverse decides the service: true picks the one registered as anticancelReverse, and
		// false falls back to the base plugin.
		if(o.getBoolean("isreverse")) {
			service = getServiceImpl("anticancelReverse");
		}else {
			service = super.getService(o);
		}
		return service;
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Only delegates to the base plugin.
		super.beforeExecuteOperationTransaction(e);
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e){
	    super.endOperationTransaction(e);
        // The set drops duplicate ids and is sized to the batch.
        Set<Long> vchIdSet = new HashSet<>(e.getDataEntities().length);
        for(DynamicObject vch : e.getDataEntities()){
            vchIdSet.add(vch.getLong("id"));
        }
        ReciprocalUtils.processReciprocalRecord(vchIdSet);
	}

	@Override
	protected String getVoucherAction() {
		return "anticancel";
	}
}
