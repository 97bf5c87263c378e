/*
 * Decides which vouchers in a delete request may be deleted, adding an error to each one that may
 * not. A first pass runs per-voucher checks (closed period, disabled book, existence in the
 * database, bill status, review flag, and an organization parameter for vouchers of source type 4)
 * and collects the vouchers that pass. Batch checks for reconciliation and linked notices then run
 * on those vouchers. Finally, when distributed transactions are enabled, every voucher in the
 * request is checked for an unfinished transaction.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证删除校验器
 */
public class VoucherDeleteValidator extends AbstractValidator {
	/**
	 * Per-organization cache of the autovouallowdel parameter, kept for the life of this validator
	 * instance so repeat calls to validate reuse earlier reads.
	 */
	private final Map<Long, Boolean> autoVouAllowDel = new HashMap<>();

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.setOperationName(ResManager.loadKDString("凭证删除", "VoucherDeleteValidator_0", "fi-gl-opplugin",
				new Object[0]));
	}

	@Override
	public void validate() {
		// When the operate option carries a mechanism variable, the organization-parameter check
		// on source type 4 is skipped.
		boolean mechanismDel = getOption().containsVariable("mechanism");
		Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
		List<Long> tempVoucherIdList = new ArrayList<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> tempVoucherIdDataEntityMap = new HashMap<>(dataEntities.length);
		// Collects every voucher's ID, including the ones rejected below, for the
		// distributed-transaction check at the end.
		List<String> businessIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject voucher = (DynamicObject) entity.getDataEntity();
			businessIds.add(voucher.getString("id"));

			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id") , "gl_accountbook");
			long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
			long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			List<Long>  opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));

			if(vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)){
				addMessage(entity,
						ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。", "VoucherDeleteValidator_1", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}

			String enable = book.getString("enable");
			if ("0".equals(enable)) {
				addMessage(entity,
						ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherDeleteValidator_2", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}


			long id = voucher.getLong("id");
			// A voucher read from the database but missing from the fresh status query is reported
			// as gone; it is not added to the passing vouchers, so the later batch checks skip it.
			if (voucher.getDataEntityState().getFromDatabase() && !map.containsKey(id)) {
				addErrorMessage(entity,
						ResManager.loadKDString("该条数据不存在，可能被删除了", "VoucherDeleteValidator_3", "fi-gl-opplugin", new Object[0]));
			} else {
				// New vouchers have no database row, so their in-memory billstatus is used
				// instead.
				String status = map.get(id) != null ? map.get(id) : voucher.getString("billstatus");

				if (checkStatus(status)) {
					addErrorMessage(entity, ResManager.loadKDString("暂存、提交、作废状态的凭证才允许删除。",
							"VoucherDeleteValidator_4", "fi-gl-opplugin", new Object[0]));
					continue;
				}
				if(voucher.getString("ischeck").equals("c"))
				{
					addErrorMessage(entity, ResManager.loadKDString("已复核的凭证不允许删除", "VoucherDeleteValidator_5", "fi-gl-opplugin", new Object[0]));
					continue;
				}
				if (!mechanismDel) {
					long orgId = voucher.getLong("org_id");
					boolean isAllowDel;
					// The first voucher for an organization reads the parameter and caches it;
					// later vouchers of that organization reuse the value.
					if (autoVouAllowDel.get(orgId) == null) {
						isAllowDel = SystemParamHelper.getBooleanParam("autovouallowdel",
								orgId, true);
						autoVouAllowDel.put(orgId, isAllowDel);
					} else {
						isAllowDel = autoVouAllowDel.get(orgId);
					}
					if (!isAllowDel) {
						if ("4".equals(voucher.getString("sourcetype"))) {
							addMessage(entity,
									ResManager.loadKDString("机制凭证不允许手工删除", "VoucherDeleteValidator_6",
											"fi-gl-opplugin", new Object[0]),
									ErrorLevel.Error);
							continue;
						}
					}
				}

				tempVoucherIdList.add(id);
				tempVoucherIdDataEntityMap.put(id, entity);
            }
		}
		// Only the vouchers that passed the first pass are sent to the reconciliation and notice
		// checks.
		Set<Long> reciIds = VoucherUtils.isReciprocal(tempVoucherIdList);
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = (DynamicObject) entity.getDataEntity();
			if(reciIds.contains(voucher.getLong("id"))){
				addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不能删除", "VoucherDeleteValidator_7", "fi-gl-opplugin", new Object[0]));
			}
		}
		// Removing reconciled IDs means a voucher gets at most one of the reconciled or notice
		// errors.
		tempVoucherIdList.removeAll(reciIds);
		Set<Long> noticeCheckedVoucherIdSet = NoticeUtils.getNoticeCheckedVoucherIdSet(tempVoucherIdList);
		for (Long id : noticeCheckedVoucherIdSet) {
			addErrorMessage(tempVoucherIdDataEntityMap.get(id),
					ResManager.loadKDString("存在已勾稽通知单，凭证不允许删除。", "VoucherDeleteValidator_9", GLApp.instance.oppluginModule(), new Object[0]));
		}

		// Runs over the whole request, so a voucher already rejected above can receive this error
		// as well.
		if(!businessIds.isEmpty() && TccUtil.isDtxEnable()) {
			List<String> list = TxCheckUtil.loadUnfinishedTx("voucher", businessIds);
			if (list != null && list.size() > 0) {
				for (ExtendedDataEntity entity : dataEntities) {
					DynamicObject voucher = (DynamicObject) entity.getDataEntity();
					if(list.contains(voucher.getString("id"))) {
						addErrorMessage(entity,
								ResManager.loadKDString("还在分布式事务中,不能删除", "VoucherDeleteValidator_8", "fi-gl-opplugin", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * Returns true when deletion must be refused: only B, A and D pass, so e.g. C or a null status
	 * gives true.
	 */
	private boolean checkStatus(String status) {
		return !("B".equals(status)|| "A".equals(status) || "D".equals(status));
	}

}
