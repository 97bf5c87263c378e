/*
 * Validates the account on a voucher entry before submission. It rejects a missing account, swaps
 * an account outside its table or validity window for the current version along with its auxiliary
 * group, requires a leaf account, and records the account in a thread-level map used for balance
 * calculation. The entry path goes missing-account check, then version update, then a reload from
 * the context's account cache. The row path delegates to the entry path when an entry wrapper is
 * given; otherwise it works from the row's account id and does no version replacement.
 * Replacements are memoized on the VoucherContext, so each org/account/period key is resolved once
 * per context.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 检查科目是否为叶子科目<br/>
 * 检查科目是否存在<br/>
 * 辅助核算项目加载
 *
 */
public class AccountInitValidator implements IVchEntryValidator {

	@Override
	public boolean cancelValidate(ValidateResult vchValidateResult) {
		// Returns true exactly when the given result is not successful.
		return !vchValidateResult.isSuccess();
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherContext voucherContext) {

		ValidateResult result = ValidateResult.create();
		AccountWrapper account = vchEntryWrapper.getAccount();
		if (account == null) {
			return result.setErrorMsg(ResManager.loadKDString("科目未填写", "AccountInitValidator_0",
					GLApp.instance.oppluginModule()));
		}

		// This must run before the cache lookup below, because it may replace the entry's
		// "account" object, and the reload then uses whatever account the entry holds afterwards.
		Optional<String> error = updateAccountVersion(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		if (error.isPresent()) {
			return result.setErrorMsg(error.get());
		}

		// The cached wrapper is used for the leaf check and then assigned back to the entry,
		// replacing the wrapper read at the start.
		account = voucherContext.getAccCache().get(vchEntryWrapper.getAccId());
		if (!account.isLeaf()) {
			return result.setErrorMsg(ResManager.loadKDString("非明细级科目，不能提交", "AccountInitValidator_2",
					GLApp.instance.oppluginModule()));
		}

		// 向缓存添加计算余额的科目
		cacheForBalCalculate(account.getId(), account.getAccountTable(), account.isPl());

		// 重新赋值科目
		vchEntryWrapper.setAccount(account);

		return result;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {

		// 存在分录包装时走分录校验
		if (vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}

		ValidateResult result = ValidateResult.create();
		Row row = vchRowWrapper.getRow();
		// An id of 0 in this column is treated as an unfilled account; the row path reaches the
		// leaf check without any version replacement.
		long accId = row.getLong(7);
		if (accId == 0) {
			return result.setErrorMsg(ResManager.loadKDString("科目未填写", "AccountInitValidator_0",
					GLApp.instance.oppluginModule()));
		}

		AccountWrapper account = voucherContext.getAccCache().get(accId);

		if (!account.isLeaf()) {
			return result.setErrorMsg(ResManager.loadKDString("非明细级科目，不能提交", "AccountInitValidator_2",
					GLApp.instance.oppluginModule()));
		}

		// 向缓存添加计算余额的科目
		cacheForBalCalculate(accId, account.getAccountTable(), account.isPl());

		// 重新赋值科目
		vchRowWrapper.setAccount(account);

		return result;
	}

	/**
	 * 凭证分录科目版本处理
	 *
	 * @param vchEntryWrapper 当前分录
	 * @return 错误信息
	 */
	private static Optional<String> updateAccountVersion(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                                         VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		DynWrapper account = vchEntryWrapper.getAccount();
		Date startDate = account.getDate("startdate");
		Date endDate = account.getDate("enddate");
		long accountTableId = account.getLong("accounttable_id");
		long curAccountTableId = vchExtDataEntityWrapper.getCurAccountTableId();
		// 业务时间的账簿可以应用的科目表
		boolean isTableVersion = accountTableId != curAccountTableId;
		VchDynWrapper vchDynWrapper =  vchExtDataEntityWrapper.getVchDynWrapper();
		boolean reverse = vchDynWrapper.isReverse();
		// 跨表或不在生效时间范围内
		DynWrapper periodDyn = vchDynWrapper.getPeriod();
		long orgId = vchDynWrapper.getOrgId();
		long periodId =  vchDynWrapper.getPeriodId();
		// Precedence groups this as table mismatch OR ((not reverse AND account starts after
		// period end) OR account ends on or before period end) AND not carry-over. A table
		// mismatch therefore forces replacement even for carry-over vouchers. For example, with
		// period end Mar 31 and account end date Mar 31, the end-date test holds and a
		// non-carry-over voucher is replaced.
		if (isTableVersion || (!reverse && startDate.getTime() > periodDyn.getDate("enddate").getTime()
				|| endDate.getTime() <= periodDyn.getDate("enddate").getTime())
				&& !vchExtDataEntityWrapper.isCarryOverVch()) {
			long acctMasterid = account.getLong("masterid");
			// The key combines org, account master id and period; the map is created lazily on the
			// context so later entries reuse it.
			String accountKey = AccountRefUtils.getVersonKey(new Object[] { Long.valueOf(orgId), Long.valueOf(acctMasterid), Long.valueOf(periodId) });
			Map<String, DynamicObject> accountReplaceMap = voucherContext.getAccountVersionUpdateCache();
			DynamicObject accountInfo = null;
			if (accountReplaceMap != null) {
				accountInfo = accountReplaceMap.get(accountKey);
			} else {
				accountReplaceMap = new HashMap<>(10);
				voucherContext.setAccountVersionUpdateCache(accountReplaceMap);
			}
			AssGrpDefaultVal tableVersonDefaultAssgrp = null;
			if (accountInfo == null) {
				long bookTypeId = vchDynWrapper.getBookTypeId();
				AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, acctMasterid, accountTableId,
						curAccountTableId, null, periodDyn.getDyn(), bookTypeId, account.getDyn(), 0);
				// On a table mismatch, the default auxiliary values come from the lookup
				// parameter. On a cache hit they stay null.
				if (isTableVersion) {
					accountInfo = AccountRefUtils.getCurAccountContainTable(param);
					tableVersonDefaultAssgrp = param.getAssgrpDefVal();
				} else {
					accountInfo = AccountRefUtils.getCurAccount(param);
				}
				// When no version is found, the entry is left untouched and the message becomes
				// the validation error.
				if (accountInfo == null) {
					return Optional.of(ResManager.loadKDString("未找到当前版本科目", "AccountInitValidator_1", GLApp.instance.oppluginModule()));
				}
				accountReplaceMap.put(accountKey, accountInfo);
			}
			DynamicObject assgrpReplace = null;
			// Auxiliary values are carried over only when both the old and the new account use
			// auxiliary accounting. The entry's existing flex object is reused, or a new one is
			// created.
			if (account.getBoolean("isassist") && accountInfo.getBoolean("isassist")) {
				assgrpReplace = vchEntryWrapper.getFlexObj().getDyn();
				if (assgrpReplace == null) {
					assgrpReplace = AccountRefUtils.createNewFlex();
				}
				AccountRefUtils.getAssgrpReplace(assgrpReplace, accountInfo, orgId, acctMasterid, voucherContext.getFlexValueUpdateCache(), tableVersonDefaultAssgrp, vchDynWrapper.getPeriodId());
			}
			vchEntryWrapper.setDynamicObject("account", accountInfo);
			// The group is kept only when the replacement has a non-zero id; otherwise it is
			// cleared, so moving to a non-auxiliary account drops the old group.
			if (assgrpReplace != null && assgrpReplace.getLong("id") != 0) {
				vchEntryWrapper.setDynamicObject("assgrp", assgrpReplace);
			} else {
				vchEntryWrapper.setDynamicObject("assgrp", null);
			}
		}
		return Optional.empty();
	}

	/**
	 * Stores the account's table id and P&L flag in a thread-scoped map, created with capacity 128
	 * on first use; the first registration of an account id wins.
	 */
	private void cacheForBalCalculate(long accId, long accTabId, boolean isPl) {
		Map<Long, Tuple2<Long, Boolean>> accIdInfoCache = (Map<Long, Tuple2<Long, Boolean>>) ThreadCache
				.get("BalanceUpdateUtil_acc_map", () -> new HashMap<>(128));

		if (!accIdInfoCache.containsKey(accId)) {
			accIdInfoCache.put(accId, new Tuple2<>(accTabId, isPl));
		}
	}
}
