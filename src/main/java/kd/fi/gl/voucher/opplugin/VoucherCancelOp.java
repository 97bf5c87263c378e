/*
 * Cancels vouchers. It loads header, entry and cash flow fields, adds VoucherCancelValidator after
 * the base validators, and sends reverse vouchers to the cancelReverse service. At the end of the
 * transaction it updates the temp voucher and cash flow indexes and deletes reciprocal records. It
 * then publishes a voucher_cancel notice with the voucher ids through pulishAfterTx.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeQueuePulisher;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherCancelValidator;

/**
 * 凭证作废
 */
public class VoucherCancelOp extends AbstractVoucherServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		List<String> keys = e.getFieldKeys();
		keys.add("vouchertype");
		keys.add("bookeddate");
		keys.add("bizdate");
		keys.add("sourcetype");
		keys.add("sourcebilltype");
		keys.add("entries.account");
		keys.add("assgrp");
		keys.add("measureunit");
		keys.add("debitori");
		keys.add("creditori");
		keys.add("debitlocal");
		keys.add("creditlocal");
		keys.add("quantity");
		keys.add("entrydc");
		keys.add("entries.maincfitem");
		keys.add("entries.maincfamount");
		keys.add("entries.suppcfitem");
		keys.add("entries.suppcfamount");
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.getValidators().add(new VoucherCancelValidator());
	}

	@Override
	public IVoucherService getService(DynamicObject o) {
		IVoucherService service = null;
		// isreverse true uses the cancelReverse service; otherwise the base plugin picks the
		// service.
		if(o.getBoolean("isreverse")) {
			service = getServiceImpl("cancelReverse");
		}else {
			service = super.getService(o);
		}
		return service;
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e){
		super.endOperationTransaction(e);

		// The index updates and the reciprocal deletion run after the base step and before the
		// notice is queued.
		updateTempVoucherIndex(e.getDataEntities());
		updateTempVoucherCFIndex(e.getDataEntities());
		VoucherUtils.deleteReciprocalRecord(e);

		// The set collapses duplicates, so the notice carries each id once.
		Set<Long> idSet = new HashSet<>(e.getDataEntities().length);
		for(DynamicObject vch : e.getDataEntities()){
			idSet.add(vch.getLong("id"));
		}
		NoticeQueuePulisher pulisher = new NoticeQueuePulisher();
		NoticeQueueParam param = new NoticeQueueParam("voucher_cancel",idSet);
		pulisher.pulishAfterTx(param);
	}

	@Override
	protected String getVoucherAction() {
		return "cancel";
	}
}
