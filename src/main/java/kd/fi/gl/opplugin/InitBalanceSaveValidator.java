/*
 * Checks general-ledger opening-balance rows before save and attaches an error message to each row
 * that breaks a rule, without changing the rows apart from two book fields. validate() first loads
 * the account information for every row's account and the stored records that could clash with the
 * batch, one query each. It then walks the rows in order, and most failing checks end that row's
 * processing with continue. Keys of rows that pass the duplicate checks go into a list kept in
 * ThreadCache, so later validate calls on the same thread see the keys accepted earlier. Rows that
 * get as far as the book lookup receive that book's account table and base currency.
 */
package kd.fi.gl.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.accsys.AccountInfo;
import kd.fi.gl.balcal.InitBalanceKey;
import kd.fi.gl.constant.Balance;
import kd.fi.gl.constant.InitBalance;
import kd.fi.gl.util.GLUtil;

public class InitBalanceSaveValidator extends AbstractValidator {

	/**
	 * ThreadCache key for the list of InitBalanceKey values already accepted on the current
	 * thread; the list is reused whenever one is already stored under this key.
	 */
	private static final String BALKEY = "initbalance-balIds";

	@Override
	public void validate() {
		// Account ids from all rows are collected first so every account loads in one query rather
		// than one query per row.
		Set<Long> accIds = Stream.of(dataEntities).mapToLong(x -> x.getDataEntity().getLong(InitBalance.id_("account")))
				.boxed().collect(Collectors.toSet());
		Map<Long, AccountInfo> accInfoMap = getAccountInfoById(accIds);

		// The cast is unchecked because ThreadCache returns a plain object; on first use an empty
		// list is created and stored, so later calls on this thread append to that same list.
		@SuppressWarnings("unchecked")
		List<InitBalanceKey> balIds = (List<InitBalanceKey>) ThreadCache.get(BALKEY);
		if (balIds == null) {
			balIds = new ArrayList<>(64);
			ThreadCache.put(BALKEY, balIds);
		}
		// Holds the keys of stored records whose dimension values overlap the batch's, excluding
		// the batch's own ids.
		Set<InitBalanceKey> initBalanceKeySet = buildExistKeys();
		// Only the text "true", in any letter case, turns the stored-record check off; the
		// in-thread duplicate check still runs either way.
		String isCover = this.getOption().getVariableValue("cover", "false");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyn = dataEntity.getDataEntity();
			InitBalanceKey key = buildKey(dataEntity);
			if (!Boolean.parseBoolean(isCover) && existSameDataFromDB(key, initBalanceKeySet)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("此数据在列表已存在", "InitBalanceSaveValidator_20", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			} else if (balIds.contains(key)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("导入的数据中存在相同的数据", "InitBalanceSaveValidator_0", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			} else {
				// The key is recorded before the remaining checks, so a row that later fails
				// another rule still blocks a later row with the same key.
				balIds.add(key);
			}
			if (dyn.get("currency") == null) {
				this.addMessage(dataEntity, ResManager.loadKDString("无法获得对应币别", "InitBalanceSaveValidator_1", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}
			long orgId = dyn.getLong(InitBalance.id_("org"));
			long bookTypeId = dyn.getLong(InitBalance.id_("booktype"));
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if (book == null) {
				this.addMessage(dataEntity, ResManager.loadKDString("无法获得对应账簿", "InitBalanceSaveValidator_2", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}
			// Unlike the ended-initialization branch, this branch has no continue, so the row goes
			// on through the remaining checks after the message is added.
			if (!book.isIsbizunit()) {
				this.addMessage(dataEntity, ResManager.loadKDString("不能引入虚体账簿", "InitBalanceSaveValidator_3", "fi-gl-opplugin"),
						ErrorLevel.Error);
			} else if (book.isIsendinit()) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("已结束初始化, 不能引入", "InitBalanceSaveValidator_4", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}
			// These values come from the book resolved by org and book type, and they are set even
			// if the row fails a later check.
			dyn.set(InitBalance.id_("accounttable"), book.getAccountTableId());
			dyn.set(InitBalance.id_("curlocal"), book.getBaseCurrencyId());
			// For a row in the book's base currency, each foreign amount must equal its local
			// amount; for example "begindebit#" becomes begindebitfor and begindebitlocal.
			// compareTo ignores scale, so 100.0 and 100.00 match. Each mismatching pair adds its
			// own message and the row is not skipped.
			if (book.getBaseCurrencyId() == dyn.getLong(InitBalance.id_("currency"))) {
				String fields = "begindebit#,begincredit#,yeardebit#,yearcredit#,yearprofitdebit#,yearprofitcredit#";
				for (String field : fields.split(",")) {
					if (0 != dyn.getBigDecimal(field.replace("#", "for")).compareTo(dyn.getBigDecimal(field.replace("#", "local")))) {
						this.addMessage(dataEntity, ResManager.loadKDString("科目币别和账簿本位币一致时，原币金额应与本位币保持一致",
								"InitBalanceSaveValidator_5", "fi-gl-opplugin"), ErrorLevel.Error);
					}
				}
			}
			long accId = dyn.getLong(InitBalance.id_("account"));
			if (accId == 0) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("科目不能为空", "InitBalanceSaveValidator_6", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			// The map holds leaf accounts only, so a missing entry means the account is not a leaf
			// or was not found.
			AccountInfo accountInfo = accInfoMap.get(accId);
			if (accountInfo == null) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("不能新增非明细科目", "InitBalanceSaveValidator_7", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			long measureunit = dyn.getLong(Balance.join("measureunit", "id"));
			// A unit is allowed only on accounts that track quantity.
			if (!accountInfo.isQty() && measureunit != 0) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("该科目不核算数量，不允许录入计量单位", "InitBalanceSaveValidator_8", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			// Without a unit, any nonzero quantity among the six quantity fields is rejected.
			if (measureunit == 0) {
				boolean hasQty = dyn.getBigDecimal("begindebitqty").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("begincreditqty").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yeardebitqty").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yearcreditqty").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yearprofitdebitqty").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yearprofitcreditqty").compareTo(BigDecimal.ZERO) != 0;
				if (hasQty) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("计量单位为空，不允许录入数量", "InitBalanceSaveValidator_9", "fi-gl-opplugin"),
							ErrorLevel.Error);
					continue;
				}
			}

			long curPeriodId = book.getCurPeriodId();
			// The period id's remainder by GLUtil.YEAR_PERIOD_L is divided by ten with integer
			// division, so any remainder from 10 through 19 yields 1 and puts the row under the
			// first-period rules: no year-to-date amounts and no profit amounts.
			if ((curPeriodId % GLUtil.YEAR_PERIOD_L.longValue()) / 10 == 1) {
				boolean hasYearAmount = dyn.getBigDecimal("yearcreditfor").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yearcreditlocal").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yearcreditqty").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yeardebitfor").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yeardebitlocal").compareTo(BigDecimal.ZERO) != 0
						|| dyn.getBigDecimal("yeardebitqty").compareTo(BigDecimal.ZERO) != 0;
				if (hasYearAmount) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("当前期间为一期，不允许录入本年累计。", "InitBalanceSaveValidator_10", "fi-gl-opplugin"),
							ErrorLevel.Error);
					continue;
				}

				boolean hasProfit = checkHasProfit(dyn);
				if (hasProfit) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("当前期间为一期，不允许录入实际损益。", "InitBalanceSaveValidator_11", "fi-gl-opplugin"),
							ErrorLevel.Error);
					continue;
				}
			}

			// An opening amount may sit on one side only: begindebitfor 100 with begincreditfor 0
			// passes, but 100 on both sides fails. Foreign, then local, then quantity is checked,
			// and only the first failure is reported.
			boolean dumpBeginFor = dyn.getBigDecimal("begindebitfor").compareTo(BigDecimal.ZERO) != 0
					&& dyn.getBigDecimal("begincreditfor").compareTo(BigDecimal.ZERO) != 0;
			boolean dumpBeginLocal = dyn.getBigDecimal("begindebitlocal").compareTo(BigDecimal.ZERO) != 0
					&& dyn.getBigDecimal("begincreditlocal").compareTo(BigDecimal.ZERO) != 0;
			boolean dumpBeginQty = dyn.getBigDecimal("begindebitqty").compareTo(BigDecimal.ZERO) != 0
					&& dyn.getBigDecimal("begincreditqty").compareTo(BigDecimal.ZERO) != 0;

			if (dumpBeginFor) {
				this.addMessage(dataEntity, ResManager.loadKDString("期初余额不能同时录入借方原币和贷方原币。", "InitBalanceSaveValidator_12", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			if (dumpBeginLocal) {
				this.addMessage(dataEntity, ResManager.loadKDString("期初余额不能同时录入借方本位币和贷方本位币", "InitBalanceSaveValidator_13", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			if (dumpBeginQty) {
				this.addMessage(dataEntity, ResManager.loadKDString("期初余额不能同时录入借方数量和贷方数量。", "InitBalanceSaveValidator_14", "fi-gl-opplugin"),
						ErrorLevel.Error);
				continue;
			}

			// "nocurrency" requires the book's base currency and "descurrency" requires one of the
			// account's designated currencies; any other currency type is not checked here.
			Long currencyId = dyn.getLong(InitBalance.id_("currency"));
			String curType = accountInfo.getCurType();
			if ("nocurrency".equals(curType)) {
				Long baseCurrencyId = book.getBaseCurrencyId();
				// equals compares the boxed values; using == on two Long objects would compare
				// references.
				if (!currencyId.equals(baseCurrencyId)) {
					this.addMessage(dataEntity, ResManager.loadKDString("该科目只能核算本位币", "InitBalanceSaveValidator_15", "fi-gl-opplugin"),
							ErrorLevel.Error);
					continue;
				}
			} else if ("descurrency".equals(curType)) {
				if (!accountInfo.getDesCurIds().contains(currencyId)) {
					this.addMessage(dataEntity,
							ResManager.loadKDString("该科目只能核算其指定币别", "InitBalanceSaveValidator_16", "fi-gl-opplugin"),
							ErrorLevel.Error);
					continue;
				}
			}
			// Each assist item flagged as required (t2 true) must appear as a key in the JSON
			// stored in assgrp's "value". Only the first missing item is reported, because break
			// ends the loop, and the JSON is parsed again for each required item.
			if (accountInfo.isAssist()) {
				List<Tuple2<String, Boolean>> assItems = accountInfo.getAssItems();
				Map<String, String> assFlexToNameMap = accountInfo.getAssFlexToNameMap();
				DynamicObject assgrp = dyn.getDynamicObject("assgrp");
				for (Tuple2<String, Boolean> assItem : assItems) {
					if (assItem.t2) {
						JSONObject assValue = (assgrp == null ? null
								: JSONObject.parseObject(assgrp.getString("value")));
						if (assValue == null || !assValue.keySet().contains(assItem.t1)) {
							String name = assFlexToNameMap.get(assItem.t1);
							this.addMessage(dataEntity,
									String.format(ResManager.loadKDString("核算维度：%s为必录项。",
											"InitBalanceSaveValidator_17", "fi-gl-opplugin"), name),
									ErrorLevel.Error);
							break;
						}
					}
				}
			}
			// Account type "4" is the one these messages call profit-and-loss. Neither this check
			// nor the next has a continue, so both can add messages to the same row.
			if (!"4".equals(accountInfo.getAccountType()) && checkHasProfit(dyn)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("该科目为损益类科目才可以录入本年实际损益金额项",
								"InitBalanceSaveValidator_18", "fi-gl-opplugin"),
						ErrorLevel.Error);
			}
			if ("4".equals(accountInfo.getAccountType()) && chechYearAmortZero(dyn)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("该科目为损益类科目,损益类科目有实际发生额则本年累计必录",
								"InitBalanceSaveValidator_19", "fi-gl-opplugin"),
						ErrorLevel.Error);
			}
		}
	}

	/**
	 * True when either local profit amount is nonzero while both local year-to-date amounts are
	 * zero; for example yearprofitdebitlocal 50 with yeardebitlocal 0 and yearcreditlocal 0 gives
	 * true.
	 */
	private boolean chechYearAmortZero(DynamicObject dyn) {
		return (dyn.getBigDecimal("yearprofitdebitlocal").compareTo(BigDecimal.ZERO) != 0
				|| dyn.getBigDecimal("yearprofitcreditlocal").compareTo(BigDecimal.ZERO) != 0)
				&& dyn.getBigDecimal("yeardebitlocal").compareTo(BigDecimal.ZERO) == 0
				&& dyn.getBigDecimal("yearcreditlocal").compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * True if any of the six profit fields (foreign, local or quantity, on either side) is
	 * nonzero.
	 */
	private boolean checkHasProfit(DynamicObject dyn) {
		return dyn.getBigDecimal("yearprofitcreditfor").compareTo(BigDecimal.ZERO) != 0
				|| dyn.getBigDecimal("yearprofitcreditlocal").compareTo(BigDecimal.ZERO) != 0
				|| dyn.getBigDecimal("yearprofitcreditqty").compareTo(BigDecimal.ZERO) != 0
				|| dyn.getBigDecimal("yearprofitdebitfor").compareTo(BigDecimal.ZERO) != 0
				|| dyn.getBigDecimal("yearprofitdebitlocal").compareTo(BigDecimal.ZERO) != 0
				|| dyn.getBigDecimal("yearprofitdebitqty").compareTo(BigDecimal.ZERO) != 0;
	}

	/**
	 * The key uses the account's master id, as buildExistKeys does, so keys built from batch rows
	 * and from stored records compare on the same fields.
	 */
	private InitBalanceKey buildKey(ExtendedDataEntity dataEntity) {
		DynamicObject initBalance = dataEntity.getDataEntity();
		long orgId = initBalance.getLong(InitBalance.id_("org"));
		long bookTypeId = initBalance.getLong(InitBalance.id_("booktype"));
		long accId = initBalance.getLong("account.masterid");
		long assId = initBalance.getLong(InitBalance.id_("assgrp"));
		long curId = initBalance.getLong(InitBalance.id_("currency"));
		long unitId = initBalance.getLong(InitBalance.id_("measureunit"));
		return new InitBalanceKey(orgId, bookTypeId, accId, assId, curId, unitId);
	}

	private Map<Long, AccountInfo> getAccountInfoById(Set<Long> accIds) {

		// Only ids from the batch that are also leaf accounts load, so non-leaf ids never enter
		// the result map.
		QFilter idFilter = new QFilter("id", "in", accIds);

		QFilter leafFilter = new QFilter("isleaf", "=", true);
		String sel = "id,acctcurrency,currencyentry.currency,checkitementry.asstactitem,checkitementry.isrequire,checkitementry.isdetail,isassist,isqty,measureunitgroup,measureunit,accounttype.accounttype";
		DynamicObject[] accDyns = BusinessDataServiceHelper.load("bd_accountview", sel,
				new QFilter[] { idFilter, leafFilter });

		// Results are keyed by account id, matching the lookup by the row's account id in
		// validate().
		Map<Long, AccountInfo> result = new HashMap<>(accDyns.length);
		for (DynamicObject accDyn : accDyns) {
			long id = accDyn.getLong("id");
			AccountInfo accountInfo = new AccountInfo(accDyn);
			result.put(id, accountInfo);
		}
		return result;
	}

	/**
	 * A linear scan with equals; it returns true at the first match and false for an empty set.
	 */
	private boolean existSameDataFromDB(InitBalanceKey key, Set<InitBalanceKey> initBalanceKeySet) {
		for (InitBalanceKey initBalanceKey : initBalanceKeySet) {
			if (initBalanceKey.equals(key)) {
				return true;
			}
		}
		return false;
	}

	private Set<InitBalanceKey> buildExistKeys() {
		// The sets start at batch size because each row adds at most one value to each set.
		Set<Long> idSet = new HashSet<>(dataEntities.length);
		Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
		Set<Long> bookTypeIdSet = new HashSet<>(dataEntities.length);
		Set<Long> accountIdSet = new HashSet<>(dataEntities.length);
		Set<Long> assgrpIdSet = new HashSet<>(dataEntities.length);
		Set<Long> currencyIdSet = new HashSet<>(dataEntities.length);
		Set<Long> unitIdSet = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject initBalance = dataEntity.getDataEntity();
			idSet.add(initBalance.getLong("id"));
			orgIdSet.add(initBalance.getLong(InitBalance.id_("org")));
			bookTypeIdSet.add(initBalance.getLong(InitBalance.id_("booktype")));
			accountIdSet.add(initBalance.getLong("account.masterid"));
			assgrpIdSet.add(initBalance.getLong(InitBalance.id_("assgrp")));
			currencyIdSet.add(initBalance.getLong(InitBalance.id_("currency")));
			unitIdSet.add(initBalance.getLong(InitBalance.id_("measureunit")));
		}
		// Each dimension is filtered with its own "in" set, so a returned record may combine
		// values that no single row has; the exact match on the full key happens later in
		// existSameDataFromDB. Excluding the batch's ids stops a row that is saved again from
		// matching its own stored copy, and isdeleted "0" excludes deleted records.
		QFilter[] filters = new QFilter[] { new QFilter("id", "not in", idSet), new QFilter("org", "in", orgIdSet),
				new QFilter("booktype", "in", bookTypeIdSet), new QFilter("account.masterid", "in", accountIdSet),
				new QFilter("assgrp", "in", assgrpIdSet), new QFilter("currency", "in", currencyIdSet),
				new QFilter("measureunit", "in", unitIdSet), new QFilter("isdeleted", "=", "0") };
		DynamicObjectCollection initBalanceDys = QueryServiceHelper.query("gl_initbalance",
				"id, org org_id, booktype booktype_id, account.masterid, assgrp assgrp_id, currency currency_id, measureunit measureunit_id",
				filters);
		// The set is sized to the query result and collapses stored records that yield equal keys.
		Set<InitBalanceKey> existKeySet = new HashSet<>(initBalanceDys.size());
		for (DynamicObject initBalance : initBalanceDys) {
			existKeySet.add(new InitBalanceKey(initBalance));
		}
		return existKeySet;
	}

}
