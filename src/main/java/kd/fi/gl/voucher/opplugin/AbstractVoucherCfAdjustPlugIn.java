/*
 * Base operation plugin for adjusting cash flow on voucher entries. Inside the operation
 * transaction it locks the selected vouchers and loads them, and the setCf hook applies cash flow
 * changes in memory. Vouchers with billstatus C are temporarily turned back to B, and the
 * gl_voucher submit operation is run for its validation. Afterwards every saved status and
 * operator field is restored. Failure text is collected into errorInfo, which onReturnOperation
 * puts on the operation result.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 分录现金流量调整：调整前暂存凭证状态并执行提交校验，校验后恢复原状态
 *
 */
public abstract class AbstractVoucherCfAdjustPlugIn extends AbstractOperationServicePlugIn {
	private String errorInfo;

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		List<Long> pkValues = new ArrayList<>(2);
		for (DynamicObject entity : e.getDataEntities()) {
			pkValues.add(entity.getLong("id"));
		}
		// The lock is taken before any load, so the snapshot and the restore below both work on
		// vouchers that are already locked.
		GLUtil.lockVouchers(pkValues);

		MainEntityType voucherType = EntityMetadataCache.getDataEntityType("gl_voucher");
		// This copy is passed to setCf and then submitted, so the cash flow changes reach the
		// submit operation. The status reset is done on a separate load.
		DynamicObject[] vouchers = BusinessDataServiceHelper.load(pkValues.toArray(), voucherType);// 内存中有现金流量数据
		setCf(vouchers);

		// 接口获取:保存user, status
		Map<Long, Object[]> voucher2CreatorAndAuditor = new HashMap<>(vouchers.length);
		DynamicObject[] billVous = BusinessDataServiceHelper.load(pkValues.toArray(), voucherType);
		List<DynamicObject> statusVous = new ArrayList<>(billVous.length);
		for (DynamicObject voucher : billVous) {// 更改人,更改前需要暂存,防止错误时被修改
			// The eight values are kept in a fixed order: billstatus, ischeck, ispost, creator,
			// submitter, auditor, poster, auditdate. The restore loop reads them back by the same
			// indexes, 0 to 7.
			Object[] obj = new Object[] { voucher.getString("billstatus"), voucher.getString("ischeck"),
					voucher.getBoolean("ispost"), voucher.getDynamicObject("creator"),
					voucher.getDynamicObject("submitter"), voucher.getDynamicObject("auditor"),
					voucher.getDynamicObject("poster"), voucher.getDate("auditdate") };
			voucher2CreatorAndAuditor.put(voucher.getLong("id"), obj);

			// Only vouchers with billstatus C are reset and saved here; all others are submitted
			// in their current state.
			if ("C".equals(voucher.getString("billstatus"))) {
				voucher.set("billstatus", "B");
				voucher.set("ischeck", "b");
				voucher.set("ispost", false);
				voucher.set("creator", null);
				voucher.set("submitter", null);
				voucher.set("auditor", null);
				voucher.set("poster", null);
				voucher.set("auditdate", null);
				statusVous.add(voucher);

			}
		}
		SaveServiceHelper.save(statusVous.toArray(new DynamicObject[statusVous.size()]));
		// 调用提交校验操作，不作业务期间校验
		OperateOption option = OperateOption.create();
		// These option variables let the submit operation skip the business period check for this
		// adjustment.
		option.setVariableValue("ignorePeriod", "true");
		option.setVariableValue("isCfAdjust", "true");
		OperationResult opResult = OperationServiceHelper.executeOperate("submit", "gl_voucher", vouchers, option);

		// 回写操作人,状态
		DynamicObject[] successVous = BusinessDataServiceHelper.load(pkValues.toArray(), voucherType);
		for (DynamicObject voucher : successVous) {
			Object[] creatorAndAuditor = voucher2CreatorAndAuditor.get(voucher.getLong("id"));
			voucher.set("billstatus", creatorAndAuditor[0]);
			voucher.set("ischeck", creatorAndAuditor[1]);
			voucher.set("ispost", creatorAndAuditor[2]);
			voucher.set("creator", creatorAndAuditor[3]);
			voucher.set("submitter", creatorAndAuditor[4]);
			voucher.set("auditor", creatorAndAuditor[5]);
			voucher.set("poster", creatorAndAuditor[6]);
			voucher.set("auditdate", creatorAndAuditor[7]);
		}
		SaveServiceHelper.save(successVous);
		// On failure, errorInfo is the getFailMessage prefix followed by each validation message
		// and a space; for messages A and B that gives the prefix plus "A B ".
		if (!opResult.isSuccess()) {
			StringBuilder sb = new StringBuilder();
			sb.append(getFailMessage());
			List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
			for (ValidateResult validateError : validateErrors) {
				List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
				for (OperateErrorInfo info : allErrorInfo) {
					sb.append(info.getMessage()).append(" ");
				}
			}
			errorInfo = sb.toString();
		}
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		e.getOperationResult().setMessage(errorInfo);
	}

	/**
	 * Hook for subclasses to change cash flow data on the loaded vouchers before submit. The
	 * default does nothing.
	 */
	protected void setCf(DynamicObject[] vouchers) {

	}

	protected String getFailMessage() {
		return "";
	}

	/**
	 * Returns the ids from voucherIds that have an aef_acelre row with billtype gl_voucher and
	 * type 1; an empty input returns an empty set without querying. For example, for ids 1, 2 and
	 * 3 where only 2 has such a row, the result is {2}.
	 */
	protected Set<Long> getArchivedVocuher(Set<Long> voucherIds) {
		if (CollectionUtils.isEmpty(voucherIds)) {
			return Collections.emptySet();
		}
		QFilter billType = new QFilter("billtype", "=", "gl_voucher");
		QFilter type = new QFilter("type", "=", "1");
		QFilter billid = new QFilter("billid", "in", voucherIds);

		try (DataSet ds = QueryServiceHelper.queryDataSet(AbstractVoucherCfAdjustPlugIn.class.getName(), "aef_acelre",
				"billid", new QFilter[] { billType, type, billid }, null)) {
			Set<Long> result = new HashSet<>(voucherIds.size());
			for (Row row : ds) {
				result.add(row.getLong("billid"));
			}
			return result;
		}
	}
}
