/*
 * Checks account books before their initialization is closed and adds an error message to each
 * book that fails. For every book, validate rejects disabled or already-closed books and then
 * calls equalsDebitCredit, which totals local-currency opening and year-to-date debits and credits
 * from gl_initbalance and reports the first pair that does not balance. Only when that check
 * passes does checkReci run. checkReci compares gl_initbalance amounts with gl_initacccurrent
 * amounts per account, currency and enabled assist items, grouping both sides under InitKey built
 * from FFValue. It reports up to 20 mismatches, resolving names through getCurrentNameMap,
 * flexToName and getPrintableFlex.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.SystemParamHelper;

/**
 * Runs over the inherited dataEntities and reports through the inherited addMessage, so errors
 * attach to the book being checked and nothing is thrown.
 */
public class CloseInitBalanceValidator extends AbstractValidator {

	/**
	 * Loaded once per validator instance for the current request's user. formatBigDeciml changes
	 * its currency format's minimum fraction digits on every call, so that setting carries over
	 * between calls.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

	private static final Log logger = LogFactory.getLog(CloseInitBalanceValidator.class);

	@Override
	public void validate() {

		// Books are checked one at a time. The else-if order gives a disabled book only the
		// disabled message, even if it is also already closed.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject book = dataEntity.getDataEntity();
			long orgId = book.getLong(GLField.id_("org"));
			long booksTypeId = book.getLong(GLField.id_("bookstype"));
			if (!book.getBoolean("enable")) {
				addMessage(dataEntity, ResManager.loadKDString("账簿已禁用，不能结束初始化", "CloseInitBalanceValidator_0",
						"fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
			} else if (book.getBoolean("isendinit")) {
				addMessage(dataEntity, ResManager.loadKDString("已结束初始化，不能重复执行", "CloseInitBalanceValidator_1",
						"fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
			} else {
				// 1.本年累计及期初余额本位币借贷平衡检查
				String msg = equalsDebitCredit(orgId, booksTypeId, book);
				// equalsDebitCredit returns null when everything balances, so the comparison with
				// the other initialization data runs only for books whose debits and credits
				// agree.
				if (StringUtils.isNotEmpty(msg)) {
					addMessage(dataEntity, msg, ErrorLevel.Error);
				} else {
					// 2.与往来余额初始化数据进行比较
					logger.info("余额:checkReci-begin");
					List<String> msgList = checkReci(book);
					logger.info("余额:checkReci-end");
					if (!msgList.isEmpty()) {
						for (String s : msgList) {
							addMessage(dataEntity, s, ErrorLevel.Error);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns one message per mismatching key, at most 20, or an empty list when everything
	 * matches.
	 */
	private List<String> checkReci(DynamicObject book) {
		long org = book.getLong(GLField.id_("org"));
		long bookType = book.getLong(GLField.id_("bookstype"));
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org, bookType);
		// Only accounts whose state row ended initialization in the book's current period, with
		// isendinit true, take part in the comparison.
		long curPeriodId = bookInfo.getCurPeriodId();
		QFilter orgFilter = new QFilter("org", "=", org);
		QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
		QFilter periodFilter = new QFilter("endinitperiod", "=", curPeriodId);
		QFilter isEndInit = new QFilter("isendinit", "=", true);
		DynamicObjectCollection initAccDyn = QueryServiceHelper.query("gl_reci_init_state",
				"account.masterid account,account.name name,account.number number",
				new QFilter[] { orgFilter, bookTypeFilter, periodFilter, isEndInit });
		// These account master ids limit the assist-item load and both balance queries below.
		List<Long> accMasterIds = initAccDyn.stream().mapToLong(x -> x.getLong("account")).boxed()
				.collect(Collectors.toList());
		// Maps each account to a label of number and name joined by a space, for example "1002
		// Cash" from number 1002 and name Cash. If an account appears twice, the later row wins.
		Map<Long, String> masterIdNameMap = initAccDyn.stream()
				.collect(Collectors.toMap(x -> x.getLong("account"),
						x -> String.join(" ", x.getString("number"), x.getString("name")), (v1, v2) -> v2));
		// 已结束初始化科目启用核算的辅助项
		String sel = "masterid,checkitementry.asstactitem,checkitementry.enaccheck";
		QFilter idFilter = new QFilter("masterid", "in", accMasterIds);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
		DynamicObject[] accDyns = BusinessDataServiceHelper.load("bd_accountview", sel,
				new QFilter[] { idFilter, baseDataFilter });
		Map<Long, List<String>> accFlexMap = new HashMap<>();
		// Keeps, per account master id, only the flex fields of assist items whose enaccheck flag
		// is set. Accounts with no such item get no entry.
		for (DynamicObject accDyn : accDyns) {
			DynamicObjectCollection assEntry = accDyn.getDynamicObjectCollection("checkitementry");
			for (DynamicObject assDyn : assEntry) {
				String flexField = assDyn.getString("asstactitem.flexfield");
				boolean isAccCheck = assDyn.getBoolean("enaccheck");
				if (isAccCheck) {
					accFlexMap.computeIfAbsent(accDyn.getLong("masterid"), x -> new ArrayList<>()).add(flexField);
				}
			}
		}
		// 查出所有用到的辅助核算
		Set<String> flexFields = accFlexMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		// Loads every gl_assist_bd row of the collected assist types. Each row is one item
		// (asstype, assval) of assist group hg.
		QFilter ffFilter = new QFilter("asstype", "in", flexFields);
		Map<Long, FFValue> assFlexMap = new HashMap<>();
		DynamicObjectCollection ffDs = QueryServiceHelper.query("gl_assist_bd", "hg,asstype,assval",
				new QFilter[] { ffFilter });
		// Builds, per assist group id, its flex field to value map. If a group repeats a flex
		// field, the last row's value is kept. Groups holding none of the loaded types are absent,
		// so rows pointing at them are skipped below.
		for (DynamicObject ffD : ffDs) {
			long hg = ffD.getLong("hg");
			long assval = ffD.getLong("assval");
			String flexField = ffD.getString("asstype");
			assFlexMap.computeIfAbsent(hg, x -> new FFValue()).add(flexField, assval);
		}
		// 往来余额初始化数据，包括所有辅助项组和币别的余额
		logger.info("余额:checkReci-获取往来余额");
		Map<InitKey, Value> reciMap = new HashMap<>();
		QFilter accFilter = new QFilter("account.masterid", "in", accMasterIds);
		DynamicObjectCollection reciDyn = QueryServiceHelper.query("gl_initacccurrent",
				"account.masterid account,currency,assgrp,amountfor,amountlocal",
				new QFilter[] { orgFilter, bookTypeFilter, accFilter });
		for (DynamicObject dyn : reciDyn) {
			long accId = dyn.getLong("account");
			long curId = dyn.getLong("currency");
			long assId = dyn.getLong("assgrp");
			BigDecimal amtFor = dyn.getBigDecimal("amountfor");
			BigDecimal amtLocal = dyn.getBigDecimal("amountlocal");
			FFValue ffValue = assFlexMap.get(assId);
			if (ffValue == null) {
				// 跳过辅助核算数据缺失的数据
				continue;
			}
			List<String> validFlexField = accFlexMap.getOrDefault(accId, new ArrayList<>());
			// The key keeps only the assist items the account has enabled for checking, so
			// receivable and balance rows that differ only in disabled items merge into one key.
			// An account with no enabled items gets an empty list here, so its key keeps no
			// assist items.
			InitKey key = new InitKey(accId, curId, ffValue.filter(validFlexField));
			Value value = new Value(amtFor, amtLocal);
			// Sums both amounts per key into a new Value. For example, rows of 100/700 and 50/350
			// under the same key become 150/1050.
			reciMap.compute(key, (k, v) -> {
				if (v == null) {
					return value;
				} else {
					return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
				}
			});
		}
		// 余额初始化数据,按照往来余额相同的维度生成
		logger.info("余额:checkReci-获取余额初始化数据");
		Map<InitKey, Value> initBalMap = new HashMap<>();
		DynamicObjectCollection initBalDyn = QueryServiceHelper.query("gl_initbalance",
				"account.masterid account,account.dc dc,currency,assgrp,begindebitfor,begindebitlocal,begincreditfor,begincreditlocal",
				new QFilter[] { orgFilter, bookTypeFilter, accFilter });
		for (DynamicObject dyn : initBalDyn) {
			long accId = dyn.getLong("account");
			long curId = dyn.getLong("currency");
			long assId = dyn.getLong("assgrp");
			// dc is parsed as a number and multiplied by debit minus credit. If dc is -1, a row
			// with debit 0 and credit 200 gives (0 - 200) × -1 = 200.
			BigDecimal dc = new BigDecimal(dyn.getString("dc"));
			BigDecimal amtFor = dyn.getBigDecimal("begindebitfor").subtract(dyn.getBigDecimal("begincreditfor"))
					.multiply(dc);
			BigDecimal amtLocal = dyn.getBigDecimal("begindebitlocal").subtract(dyn.getBigDecimal("begincreditlocal"))
					.multiply(dc);
			FFValue ffValue = assFlexMap.get(assId);
			if (ffValue == null) {
				// 跳过辅助核算数据缺失的数据
				continue;
			}
			List<String> validFlexField = accFlexMap.getOrDefault(accId, new ArrayList<>());
			// Built exactly like the key on the other side, so rows from both tables land on equal
			// keys when account, currency and enabled assist values match.
			InitKey key = new InitKey(accId, curId, ffValue.filter(validFlexField));
			Value value = new Value(amtFor, amtLocal);
			initBalMap.compute(key, (k, v) -> {
				if (v == null) {
					return value;
				} else {
					return new Value(v.amtFor.add(amtFor), v.amtLocal.add(amtLocal));
				}
			});
		}
		// 合并初始化数据到往来余额初始化数据里面
		initBalMap.keySet().forEach(initKey -> {
			// Keys found only in the balance data get a zero entry here, so the loop below, which
			// walks reciMap alone, also visits them. Their zero is then compared with the balance
			// amount.
			Value putIfAbsent = reciMap.putIfAbsent(initKey, new Value(BigDecimal.ZERO, BigDecimal.ZERO));
		});
		// 与往来科目初始化数据进行比较
		List<InitKey> errorList = new ArrayList<>();
		// compareTo ignores scale, so 0.00 equals 0. The loop stops once 20 keys are collected,
		// and which keys come first depends on HashMap iteration order.
		for (Map.Entry<InitKey, Value> entry : reciMap.entrySet()) {
			InitKey reciKey = entry.getKey();
			Value reciValue = entry.getValue();
			Value balValue = initBalMap.get(reciKey);
			if (balValue == null) {
				// 一个键不存在的时候，需要幅值为0
				if (reciValue.amtFor.compareTo(BigDecimal.ZERO) == 0
						&& reciValue.amtLocal.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				} else {
					errorList.add(reciKey);
					if (errorList.size() < 20) {
						continue;
					} else {
						break;
					}
				}
			} else {
				// 值是不能为null的
				if (reciValue.amtFor.compareTo(balValue.amtFor) == 0
						&& reciValue.amtLocal.compareTo(balValue.amtLocal) == 0) {
					continue;
				} else {
					errorList.add(reciKey);
					if (errorList.size() < 20) {
						continue;
					} else {
						break;
					}
				}
			}
		}
		List<String> msgList = new ArrayList<>();
		if (!errorList.isEmpty()) {
			// Groups the value ids of all mismatching keys by flex field, so flexToName can load
			// names with one query per source entity.
			Map<Long, String> curToNameMap = getCurrentNameMap();
			Map<String, Set<Long>> flexMap = new HashMap<>();
			List<Map.Entry<String, Long>> collect = errorList.stream()
					.flatMap(x -> x.ffValue.ffMap.entrySet().stream()).collect(Collectors.toList());
			for (Map.Entry<String, Long> entry : collect) {
				flexMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
			}
			Map<TupleK2<String, Long>, TupleK2<String, String>> assgrpIdToNameMap = flexToName(flexMap);
			// Messages are ordered by the account label built above.
			List<InitKey> sortedErrList = errorList.stream()
					.sorted(Comparator.comparing(x -> masterIdNameMap.get(x.account))).collect(Collectors.toList());
			for (InitKey key : sortedErrList) {
				StringBuilder sb = new StringBuilder();
				String accName = masterIdNameMap.get(key.account);
				String printableFlex = getPrintableFlex(key.ffValue, assgrpIdToNameMap);
				// Each message is the prefix, the account label, a dash, the currency name, a dash
				// and the assist items in braces, for example "1002 Cash-Name-{Type:Value}",
				// ending with a newline.
				msgList.add(sb
						.append(ResManager.loadKDString("与往来余额初始化数据不一致：", "CloseInitBalanceValidator_2",
								"fi-gl-opplugin", new Object[0]))
						.append(accName).append("-").append(curToNameMap.get(Long.valueOf(key.currency))).append("-")
						.append(printableFlex).append("\n").toString());
			}
		}
		return msgList;
	}

	/**
	 * Loads the id and name of every bd_currency row without a filter. The catch block closes the
	 * DataSet on failure and attaches any close error as suppressed. The normal path closes it
	 * after the loop.
	 */
	private Map<Long, String> getCurrentNameMap() {
		Map<Long, String> result = new HashMap<>();
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency", "id,name",
				(QFilter[]) null, (String) null);
		try {
			for (Row d : ds) {
				result.put(d.getLong("id"), d.getString("name"));
			}
		} catch (Throwable throwable) {
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (Throwable e) {
				throwable.addSuppressed(e);
			}
			throw throwable;
		}
		if (ds != null) {
			ds.close();
		}
		return result;
	}

	/**
	 * Returns, for each (flex field, value id) pair, the assist type's display name and the
	 * value's name. It reads every bd_asstacttype row to learn each flex field's name and source
	 * entity.
	 */
	private Map<TupleK2<String, Long>, TupleK2<String, String>> flexToName(Map<String, Set<Long>> flexMap) {
		Map<String, String> flexToEntityNameMap = new HashMap<>();
		Map<String, String> flexToNameMap = new HashMap<>();
		DataSet asstypeDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
				"flexfield,name,valuesource", (QFilter[]) null, (String) null);
		try {
			for (Row asstypeD : asstypeDs) {
				String flexfield = asstypeD.getString("flexfield");
				String name = asstypeD.getString("name");
				String entityName = asstypeD.getString("valuesource");
				flexToNameMap.put(flexfield, name);
				// Values of types sourced from bos_assistantdatagroup are looked up in
				// bos_assistantdata_detail instead.
				if ("bos_assistantdatagroup".equals(entityName)) {
					flexToEntityNameMap.put(flexfield, "bos_assistantdata_detail");
				} else {
					flexToEntityNameMap.put(flexfield, entityName);
				}
			}
		} catch (Throwable throwable) {
			try {
				if (asstypeDs != null) {
					asstypeDs.close();
				}
			} catch (Throwable e) {
				throwable.addSuppressed(e);
			}
			throw throwable;
		}
		if (asstypeDs != null) {
			asstypeDs.close();
		}
		Map<Long, String> valueToNameMap = new HashMap<>();
		// Merges id sets when several flex fields share one source entity, so that entity is
		// queried once. For example, {1,2} and {2,3} become {1,2,3}.
		BinaryOperator<Set<Long>> op = (u, v) -> {
			Set<Long> result = new HashSet<>(u);
			result.addAll(v);
			return result;
		};
		Map<String, Set<Long>> entityNameToValueMap = flexMap.entrySet().stream()
				.collect(Collectors.toMap(x -> flexToEntityNameMap.get(x.getKey()), Map.Entry::getValue, op));
		for (Map.Entry<String, Set<Long>> entry : entityNameToValueMap.entrySet()) {
			QFilter idFilter = new QFilter("id", "in", entry.getValue());
			// The entity's name property decides which field is read as the display name of each
			// id.
			BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper
					.getDataEntityType(entry.getKey());
			String name = entityType.getNameProperty();
			DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entry.getKey(), "id," + name,
					new QFilter[] { idFilter }, null);
			try {
				for (Row d : ds) {
					// Names are stored by id alone, across all entities queried.
					valueToNameMap.put(d.getLong("id"), d.getString(name));
				}
			} catch (Throwable throwable) {
				try {
					if (ds != null) {
						ds.close();
					}
				} catch (Throwable e) {
					throwable.addSuppressed(e);
				}
				throw throwable;
			}
			if (ds != null) {
				ds.close();
			}
		}
		// Any name not found above is stored as null in the result pair.
		Map<TupleK2<String, Long>, TupleK2<String, String>> result = new HashMap<>();
		for (Map.Entry<String, Set<Long>> entry : flexMap.entrySet()) {
			String key = entry.getKey();
			Set<Long> values = entry.getValue();
			for (Long value : values) {
				String flexName = flexToNameMap.get(key);
				String valName = valueToNameMap.get(value);
				result.put(new TupleK2<>(key, value), new TupleK2<>(flexName, valName));
			}
		}
		return result;
	}

	/**
	 * Pair used as a map key: (flex field, value id) in one direction and (type name, value name)
	 * in the other. Equality and hash use both parts.
	 */
	private static class TupleK2<T1, T2> {

		protected final T1 t1;
		protected final T2 t2;

		TupleK2(T1 t1, T2 t2) {
			this.t1 = t1;
			this.t2 = t2;
		}

		@Override
		public int hashCode() {
			return 31 * Objects.hashCode(t1) + Objects.hashCode(t2);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof TupleK2) {
				TupleK2 e = (TupleK2) obj;
				return e.t1.equals(t1) && e.t2.equals(t2);
			}
			return false;
		}

		@Override
		public String toString() {
			return "{" + t1 + ":" + t2 + "}";
		}
	}

	/**
	 * Sorting by flex field gives each message a stable item order, rendered as
	 * "{type:value,...}". The substring then drops the trailing comma. With no items, the
	 * substring drops the opening brace and the result is "}".
	 */
	private String getPrintableFlex(FFValue ffValue,
			Map<TupleK2<String, Long>, TupleK2<String, String>> assgrpIdToNameMap) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		List<Map.Entry<String, Long>> collect = ffValue.ffMap.entrySet().stream()
				.sorted(Comparator.comparing(Map.Entry::getKey)).collect(Collectors.toList());
		for (Map.Entry<String, Long> entry : collect) {
			String key = entry.getKey();
			Long value = entry.getValue();
			TupleK2<String, String> nameTuple = assgrpIdToNameMap.get(new TupleK2<>(key, value));
			sb.append(nameTuple.t1).append(":").append(nameTuple.t2).append(",");
		}
		String s = sb.toString();
		s = s.substring(0, sb.length() - 1) + "}";
		return s;
	}

	/**
	 * Grouping key shared by both amount maps. Two keys are equal only when account master id,
	 * currency id and the filtered assist items all match. ffValue must be non-null because
	 * hashCode and equals call it.
	 */
	private static class InitKey {

		long account;
		long currency;
		FFValue ffValue;

		InitKey(long account, long currency, FFValue assgrp) {
			this.account = account;
			this.currency = currency;
			this.ffValue = assgrp;
		}

		@Override
		public int hashCode() {
			int result = Long.hashCode(account);
			result = 31 * result + Long.hashCode(currency);
			return 31 * result + ffValue.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof InitKey) {
				InitKey e = (InitKey) obj;
				return e.account == account && e.currency == currency && e.ffValue.equals(ffValue);
			}
			return false;
		}
	}

	/**
	 * Foreign-currency and local-currency amounts of one key. The merging lambdas create a new
	 * Value rather than changing an existing one.
	 */
	private static class Value {

		BigDecimal amtFor;
		BigDecimal amtLocal;

		public Value(BigDecimal amtFor, BigDecimal amtLocal) {
			this.amtFor = amtFor;
			this.amtLocal = amtLocal;
		}
	}

	/**
	 * Assist items of one group, keyed by flex field. Equality and hash come from the map
	 * contents, so insertion order does not matter.
	 */
	private static class FFValue {

		Map<String, Long> ffMap = new HashMap<>();

		FFValue() {

		}

		public void add(String flexField, long value) {
			ffMap.put(flexField, value);
		}

		/**
		 * Returns a new FFValue holding only the listed flex fields and leaves this one unchanged.
		 * For example, {A:1,B:2} filtered by [A] gives {A:1}, and an empty list gives an empty
		 * FFValue.
		 */
		public FFValue filter(List<String> flexField) {
			FFValue result = new FFValue();
			for (Map.Entry<String, Long> entry : ffMap.entrySet()) {
				if (flexField.contains(entry.getKey())) {
					result.add(entry.getKey(), entry.getValue());
				}
			}
			return result;
		}

		@Override
		public int hashCode() {
			return ffMap.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof FFValue) {
				FFValue e = (FFValue) obj;
				return ffMap.equals(e.ffMap);
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			for (Map.Entry<String, Long> entry : ffMap.entrySet()) {
				sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
			}
			String s = sb.toString();
			// Drops the trailing semicolon. As in getPrintableFlex, an empty map yields "}".
			s = s.substring(0, sb.length() - 1) + "}";
			return s;
		}
	}

	/**
	 * Returns the message for the first pair that does not balance, checked in this order:
	 * year-to-date, opening, then off-balance year-to-date and off-balance opening. It returns
	 * null when all pairs balance.
	 */
	private String equalsDebitCredit(long orgId, long booksTypeId, DynamicObject book) {

		QFilter orgF = new QFilter("org", "=", orgId);
		QFilter bookTypeF = new QFilter("booktype", "=", booksTypeId);
		QFilter deletedF = new QFilter("isdeleted", "=", false);
		// Defaults to false. In that case off-balance accounts are excluded from the query, so
		// their totals stay zero and their checks below are skipped.
		boolean checkbwaccount = SystemParamHelper.getBooleanParam("checkbwaccount", orgId, false);
		QFilter[] filters = null;

		if (!checkbwaccount) {
			QFilter accountF = new QFilter("account.bw", "!=", true);
			filters = new QFilter[] { orgF, bookTypeF, deletedF, accountF };
		} else {
			filters = new QFilter[] { orgF, bookTypeF, deletedF };
		}

		BigDecimal beginDebit = BigDecimal.ZERO;
		BigDecimal beginCredit = BigDecimal.ZERO;
		BigDecimal yearDebit = BigDecimal.ZERO;
		BigDecimal yearCredit = BigDecimal.ZERO;

		BigDecimal bwBeginDebit = BigDecimal.ZERO;
		BigDecimal bwBeginCredit = BigDecimal.ZERO;
		BigDecimal bwYearDebit = BigDecimal.ZERO;
		BigDecimal bwYearCredit = BigDecimal.ZERO;

		String sel = String.join(",", "begindebitlocal", "begincreditlocal", "yeardebitlocal", "yearcreditlocal",
				"account.bw");

		DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", sel, filters,
				null);
		try {
			for (Row row : balance) {
				// Each row's local amounts go to the off-balance totals or the ordinary totals,
				// depending on its account's bw flag.
				if (row.getBoolean("account.bw")) {
					bwBeginDebit = bwBeginDebit.add(row.getBigDecimal("begindebitlocal"));
					bwBeginCredit = bwBeginCredit.add(row.getBigDecimal("begincreditlocal"));
					bwYearDebit = bwYearDebit.add(row.getBigDecimal("yeardebitlocal"));
					bwYearCredit = bwYearCredit.add(row.getBigDecimal("yearcreditlocal"));
				} else {
					beginDebit = beginDebit.add(row.getBigDecimal("begindebitlocal"));
					beginCredit = beginCredit.add(row.getBigDecimal("begincreditlocal"));
					yearDebit = yearDebit.add(row.getBigDecimal("yeardebitlocal"));
					yearCredit = yearCredit.add(row.getBigDecimal("yearcreditlocal"));

				}
			}
		} finally {
			if (balance != null) {
				balance.close();
			}
		}
		// The base currency's amount precision is used only to format the amounts shown in the
		// message. The balance comparisons use the unrounded sums.
		int precision = book.getInt("basecurrency.amtprecision");
		if (yearDebit.compareTo(yearCredit) != 0) {
			return String.format(
					ResManager.loadKDString("本年累计本位币借：%1$s，贷：%2$s不平，请检查并修改",
							"CloseInitBalanceValidator_3", "fi-gl-opplugin", new Object[0]),
					formatBigDeciml(yearDebit, precision), formatBigDeciml(yearCredit, precision));
		}
		if (beginDebit.compareTo(beginCredit) != 0) {
			return String.format(
					ResManager.loadKDString("期初余额本位币借：%1$s，贷：%2$s不平，请检查并修改。",
							"CloseInitBalanceValidator_4", "fi-gl-opplugin", new Object[0]),
					formatBigDeciml(beginDebit, precision), formatBigDeciml(beginCredit, precision));
		}

		if (checkbwaccount) {
			if (bwYearDebit.compareTo(bwYearCredit) != 0) {
				return String.format(
						ResManager.loadKDString("表外科目本年累计本位币借：%1$s，贷：%2$s不平，请检查并修改",
								"CloseInitBalanceValidator_5", "fi-gl-opplugin", new Object[0]),
						formatBigDeciml(bwYearDebit, precision), formatBigDeciml(bwYearCredit, precision));
			}
			if (bwBeginDebit.compareTo(bwBeginCredit) != 0) {
				return String.format(
						ResManager.loadKDString("表外科目期初余额本位币借：%1$s，贷：%2$s不平，请检查并修改",
								"CloseInitBalanceValidator_6", "fi-gl-opplugin", new Object[0]),
						formatBigDeciml(bwBeginDebit, precision), formatBigDeciml(bwBeginCredit, precision));
			}
		}
		return null;
	}

	/**
	 * 数字格式化，跟随当前用户设置的格式显示
	 * 
	 * @param amount    数字
	 * @param precision 精度，即小数位
	 * @return 格式化后的字符串
	 */
	private String formatBigDeciml(BigDecimal amount, int precision) {
		// Applies the precision to the shared format object before every format call. For example,
		// precision 2 shows 1234.5 with two decimal places in the user's currency format.
		fobj.getCurrencyFormat().setMinimumFractionDigits(precision);
		return FormatFactory.get(FormatTypes.Currency).getFormat(fobj).format(amount);
	}

}
