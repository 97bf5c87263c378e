/*
 * Checks vouchers before un-audit in two passes that both always run, so one voucher can collect
 * errors from each. The status pass requires the voucher's period to be current, later or open,
 * the book to be enabled, the voucher to be unposted, and the stored status to be "C". The
 * relation pass rejects vouchers that appear as a source in gl_voucher_relation, but only for orgs
 * whose syndel parameter is not true.
 */
package kd.fi.gl.voucher.validate;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherAntiAuditValidator extends AbstractValidator {

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		String opName = ResManager.loadKDString("\t凭证反审核", "VoucherAntiAuditValidator_0", "fi-gl-opplugin");
		setOperationName(opName);
	}

	@Override
	public void validate() {
		voucherStatusCheck();
		voucherRelationCheck();
	}

	/**
	 * 反审核前校验凭证协同关系，存在则不允许反审核操作。
	 */
	private void voucherRelationCheck() {
		ExtendedDataEntity[] entities = this.dataEntities;
		// Caches the syndel parameter per org, so each org is looked up once; a null or
		// non-Boolean-true value counts as disabled.
		Map<Long, Boolean> map = new HashMap<>(16);
		List<Long> vchIDsNeedToCheckRelation = new ArrayList<>(entities.length);

		// 未启用协同删除参数的组织需要校验协同关系
		for (ExtendedDataEntity extendedEntity : entities) {
			DynamicObject entity = extendedEntity.getDataEntity();
			Long id = entity.getLong("id");
			Long orgId = entity.getLong("org.id");
			if (!map.containsKey(orgId)) {
				Object obj = GLUtil.getSystemParam("syndel", orgId);
				map.put(orgId, obj != null && (Boolean) obj);
			}
			boolean needSyncDel = map.get(orgId);
			if (!needSyncDel) {
				vchIDsNeedToCheckRelation.add(id);
			}
		}

		// 如果有需要校验的数据,则执行校验
		if (!vchIDsNeedToCheckRelation.isEmpty()) {
			// A single query covers all vouchers that need the relation check; errors are then
			// matched by getBillPkId.
			QFilter srcVoucherF = new QFilter("srcvoucherid", "in", vchIDsNeedToCheckRelation);
			Set<Long> vchIDExistRelation = QueryServiceHelper
					.query("gl_voucher_relation", "srcvoucherid", new QFilter[] { srcVoucherF }).stream()
					.mapToLong(relationDyo -> relationDyo.getLong("srcvoucherid"))
					.collect(HashSet::new, Set::add, AbstractCollection::addAll);
			Arrays.stream(this.dataEntities).filter(entity -> vchIDExistRelation.contains(entity.getBillPkId()))
					.forEach(entity -> addErrorMessage(entity,
							ResManager.loadKDString("存在凭证协同关系不允许反审核。",
									"VoucherAntiAuditValidator_5", "fi-gl-opplugin")));
		}
	}

	private void voucherStatusCheck() {
		// Status is read from the database for the whole batch and keyed by voucher id, rather
		// than taken from the in-memory entity.
		Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject v = dataEntity.getDataEntity();
			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(v.getLong("book_id"),
					"gl_accountbook");
			Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
			Long vchPeriodId = v.getDynamicObject("period").getLong("id");
			// 已结账且未开放的期间，不允许反审核
			List<Long> opPeriod = GLUtil.getOpenPeriod(v.getLong("org.id"), v.getLong("booktype.id"));
			// A period id lower than the book's current period id is accepted only if it is in the
			// open-period list for the voucher's org and book type; otherwise the closed-period
			// error is added.
			if (vchPeriodId >= curPeriodId || opPeriod.contains(vchPeriodId)) {
				String enable = book.getString("enable");
				if ("0".equals(enable)) {
					addMessage(dataEntity,
							ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherAntiAuditValidator_2", "fi-gl-opplugin"),
							ErrorLevel.Error);
				} else {
					if (v.getBoolean("ispost")) {
						this.addMessage(dataEntity, ResManager.loadKDString("已过账凭证不允许反审核。",
								"VoucherAntiAuditValidator_3", "fi-gl-opplugin"), ErrorLevel.Error);

					} else if (!"C".equals(map.get(v.getLong("id")))) {// 凭证已审核
						this.addMessage(dataEntity, ResManager.loadKDString("已审核凭证才允许反审核。",
								"VoucherAntiAuditValidator_4", "fi-gl-opplugin"), ErrorLevel.Error);

					} else {
						// When every check passes, each entry is flagged as loaded from the
						// database so that it is handled as an existing row.
						if (v.getDataEntityType().getProperties().containsKey("entries")) {
							for (DynamicObject entry : v
									.getDynamicObjectCollection("entries")) {
								entry.getDataEntityState().setFromDatabase(true);
							}
						}
					}
				}
			} else {
				String msg = ResManager.loadKDString("凭证所属期间已经结账，请反结账后再操作凭证。",
						"VoucherAntiAuditValidator_1", "fi-gl-opplugin");
				this.addMessage(dataEntity, msg, ErrorLevel.Error);
			}
		}
	}
}
