/*
 * Save operation for cash-flow item assignment on vouchers. It adds CashFlowItemValidator and
 * records balance deduct and add logs under the "submit" key around the transaction. After the
 * transaction it updates balances and publishes a "designate_cf" notice that holds the saved
 * voucher ids.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeQueuePulisher;
import kd.fi.gl.voucher.util.BalanceUpdateUtil;
import kd.fi.gl.voucher.validate.CashFlowItemValidator;

public class CashFlowItemSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CashFlowItemValidator());
	}


	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		super.beginOperationTransaction(e);
		// The deduct log is taken at the start of the transaction, before the saved changes. The
		// add log and storeLog follow at its end.
		BalanceUpdateUtil.setDeductLog(e.getDataEntities(), "submit");
	}
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		//添加余额回写
		BalanceUpdateUtil.setAddLog(e.getDataEntities(), "submit");
		BalanceUpdateUtil.storeLog("submit");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		//回写余额
		BalanceUpdateUtil.updateBalance();
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> voucherIdSet = new HashSet<>(dataEntities.length);
		for (DynamicObject vch : dataEntities) {
			voucherIdSet.add(vch.getLong("id"));
		}
		// The notice carries the distinct ids of all saved vouchers and is published through
		// pulishAfterTx.
		NoticeQueueParam param = new NoticeQueueParam("designate_cf", voucherIdSet);
		NoticeQueuePulisher noticeQueuePulisher = new NoticeQueuePulisher();
		noticeQueuePulisher.pulishAfterTx(param);
	}
}
