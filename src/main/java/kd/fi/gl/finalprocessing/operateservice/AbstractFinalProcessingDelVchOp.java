/*
 * Deletes the vouchers that each selected scheme generated in its account book's current period,
 * and lets only schemes whose vouchers were all deleted go on through the operation. Subclasses
 * supply the book type field key and the voucher relation type, which together pick the book and
 * the relation rows. For each scheme, the book is looked up from the org and book type. The
 * current period's relation rows then give the voucher ids, and those ids go through the voucher
 * delete operation. Failures are gathered per scheme pk and reported as fatal errors on the
 * operation result.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public abstract class AbstractFinalProcessingDelVchOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("name");
		// The book type reference is loaded so that its id can be read as this key plus "_id"
		// during the transaction.
		fieldKeys.add(getBookTypeFieldKey());
	}

	/**
	 * Field key of the scheme's book type reference, also read with the suffix "_id" to get the
	 * book type id.
	 */
	protected abstract String getBookTypeFieldKey();

	/**
	 * Value matched against the type column of gl_voucherrelation to select this kind of generated
	 * voucher.
	 */
	protected abstract String getVoucherRelationType();

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> successDyns = new ArrayList<>(dataEntities.length);
		Map<Object, String> pkToError = new HashMap<>(dataEntities.length);
		Map<DynamicObject, List<Object>> scheme2vouchers = new HashMap<>(dataEntities.length);
		// Pks of vouchers already deleted, shared across schemes so that a voucher linked to two
		// schemes is deleted only once.
		List<Object> successPks = new ArrayList<>(dataEntities.length);

		// 获取每个表单的凭证ID列表
		for (DynamicObject dyn : dataEntities) {
			StringBuilder msg = new StringBuilder();

			// 获取账簿当前会计期间
			long orgId = dyn.getLong("org_id");
			long bookTypeId = dyn.getLong(getBookTypeFieldKey() + "_id");
			AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if (accountBookInfo == null) {
				msg.append(String.format(
						ResManager.loadKDString("%s：该方案的账簿信息不存在", "AbstractFinalProcessingDelVchOp_0", "fi-gl-opplugin"),
						dyn.getString("name")));
			} else {
				long curPeriodId = accountBookInfo.getCurPeriodId();

				Object pkValue = dyn.getPkValue();
				QFilter srcEntityFilter = new QFilter("srcentity", QCP.equals, pkValue);
				QFilter typeFilter = new QFilter("type", QCP.equals, getVoucherRelationType());
				QFilter periodFilter = new QFilter("period", QCP.equals, curPeriodId);

				// Relation rows whose source is this scheme, of this relation type and in the
				// book's current period; their targentity values are the voucher ids to delete.
				List<Object> voucherIds = QueryServiceHelper
						.query("gl_voucherrelation", "targentity",
								new QFilter[] { srcEntityFilter, typeFilter, periodFilter })
						.stream().map(x -> x.get("targentity")).collect(Collectors.toList());

				// A scheme with no vouchers in the current period is recorded as an error and
				// never reaches the delete step.
				if (voucherIds.isEmpty()) {
					msg.append(String.format(ResManager.loadKDString("%s：该方案未生成凭证，不能删除。",
							"AbstractFinalProcessingDelVchOp_1", "fi-gl-opplugin"), dyn.getString("name")));
				} else {
					scheme2vouchers.put(dyn, voucherIds);
				}
			}

			if (msg.length() > 0) {
				pkToError.put(dyn.getPkValue(), msg.toString());
			}
		}

		// 执行删除
		scheme2vouchers.forEach((k, v) -> {
			StringBuilder msg = new StringBuilder();
			// 过滤已删除的
			v.removeAll(successPks);
			if (!v.isEmpty()) {
				OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher", v.toArray(),
						null);
				successPks.addAll(result.getSuccessPkIds());

				// A partial failure still counts the scheme as failed; for example, 3 vouchers
				// with 2 deleted gives the "deleted 2, partly failed" message, followed by each
				// error line.
				if (!result.isSuccess()) {
					int successCount = result.getSuccessPkIds().size();
					if (successCount > 0) {
						msg.append(String.format(ResManager.loadKDString("%s：该方案删除凭证成功%d条，部分失败",
								"AbstractFinalProcessingDelVchOp_2", "fi-gl-opplugin"), k.getString("name"), successCount));
					} else {
						msg.append(String.format(ResManager.loadKDString("%s：该方案删除凭证失败",
								"AbstractFinalProcessingDelVchOp_3", "fi-gl-opplugin"), k.getString("name")));
					}

					List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
					for (IOperateInfo info : infos) {
						msg.append("\n");
						msg.append(info.getMessage());
					}
				}

				if (msg.length() > 0) {
					pkToError.put(k.getPkValue(), msg.toString());
				} else {
					successDyns.add(k);
				}
			}
		});

		// 校验结果
		if (!pkToError.isEmpty()) {
			// Each failing scheme becomes a FatalError keyed by its pk, and the whole result is
			// marked unsuccessful.
			OperationResult delResult = getOperationResult();
			for (Entry<Object, String> errorInfo : pkToError.entrySet()) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo("DelVchError", ErrorLevel.FatalError,
						errorInfo.getKey());
				operateErrorInfo.setMessage(errorInfo.getValue());
				operateErrorInfo.setTitle(
						ResManager.loadKDString("删除凭证", "AbstractFinalProcessingDelVchOp_4", "fi-gl-opplugin"));
				delResult.addErrorInfo(operateErrorInfo);
			}
			delResult.setSuccess(false);
			delResult.setMessage("");
		}

		// Only schemes whose vouchers were all deleted stay in the operation; failed schemes and
		// schemes with no remaining vouchers are removed.
		e.setDataEntities(successDyns.toArray(new DynamicObject[0]));
	}

}
