/*
 * Static helpers used by general-ledger voucher operations. They cover thread-scoped caches of
 * cash flow items, accounts and the current user; reverse-relation and voucher-relation records;
 * duplicate voucher number lookups; status read-back from the database; and gl_acccurrent
 * reciprocal records. Caches live in ThreadCache, so repeated lookups within one thread reuse
 * objects already loaded. Write-off by counterpart numbers runs in order: getEntryAndOppRecordMap,
 * then getRecordAndOppRecordMap and getOppRecordVchIds, then ReciprocalUtils.doWriteOff.
 * updateVerifyLog and fillUser change source bills and voucher users as part of voucher
 * operations.
 */
package kd.fi.gl.voucher.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;

public class VoucherUtils {

	private final static String ID = "id";
	/**
	 * Columns read from gl_acccurrent by getReciRecord: the voucher entry id used as map key and
	 * the record status.
	 */
	private static final String ACCCURRENTFIELD = "voucherentry, status";
	private static final String VOUCHERENTRY = "voucherentry";
	/**
	 * ThreadCache key for the per-thread map of account id to loaded account object used by
	 * getAcct.
	 */
	private static final String ACCTKEY = "acct-localcache-key";
	/**
	 * ThreadCache key for the per-thread map of org id to (cash flow item id to item) used by
	 * getCFitem.
	 */
	private static final String CFITEMKEY = "cfitem-localcache-key";

	public static final String DELIDS = "delId";
	public static final String UNMODIFYIDS = "unmodifyids";

	public static final String SUBMIT_RECIRSET = "submit_reciprocalrecord";

	/**
	 * Returns null for item id 0 without querying. Otherwise it loads every cash flow item visible
	 * to the org on the first request for that org and serves later requests from the thread
	 * cache. Example: a call for org 1 and item 5 loads all org-1 items; a later call for org 1
	 * and item 7 needs no query. An id not in the org's set returns null.
	 */
	public static DynamicObject getCFitem(long orgId, long cfItemId) {
		if (cfItemId == 0) {
			return null;
		}
		// Null on the first call in this thread, so the outer map is created and registered below.
		Map<Long, Map<Long, DynamicObject>> map = ThreadCache.get(CFITEMKEY);
		DynamicObject cfitem = null;
		if (map == null) {
			map = new HashMap<Long, Map<Long, DynamicObject>>();
			Map<Long, DynamicObject> cfmap = getCFMap(orgId);
			cfitem = cfmap.get(cfItemId);
			map.put(orgId, cfmap);
			ThreadCache.put(CFITEMKEY, map);
		} else {
			// The outer map is already registered in ThreadCache, so adding this org's items here
			// updates the cache without another put.
			if (map.get(orgId) == null) {
				Map<Long, DynamicObject> cfmap = getCFMap(orgId);
				map.put(orgId, cfmap);
				cfitem = cfmap.get(cfItemId);
			} else {
				cfitem = map.get(orgId).get(cfItemId);
			}
		}
		return cfitem;
	}

	/**
	 * Uses the base-data filter for the org so only items that org may use are loaded, including
	 * assist entries needed by callers, keyed by item id.
	 */
	private static Map<Long, DynamicObject> getCFMap(long orgId) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		QFilter[] filters = { filter };
		DynamicObject[] cfs = BusinessDataServiceHelper.load("gl_cashflowitem",
				"id,enable,notice,direction,isdealactivity,isassist,assistentry.asstypeid,assistentry.isrequire",
				filters);
		Map<Long, DynamicObject> result = new HashMap<>(cfs.length);
		for (DynamicObject dyn : cfs) {
			result.put(dyn.getLong("id"), dyn);
		}
		return result;
	}

	/**
	 * Keeps one entry per account id per thread. The loaded value is stored under its id even when
	 * the load yields nothing, and containsKey then stops later calls for that id from reloading.
	 */
	public static DynamicObject getAcct(long acctId) {
		Map<Long, DynamicObject> acctCache = ThreadCache.get(ACCTKEY);
		if (acctCache == null) {
			DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
					"checkitementry.asstactitem,checkitementry.isrequire,currencyentry.currency");
			acctCache = new HashMap<>();
			acctCache.put(acctId, acct);
			ThreadCache.put(ACCTKEY, acctCache);
			return acct;
		} else {
			if (acctCache.containsKey(acctId)) {
				return acctCache.get(acctId);
			} else {
				DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
						"checkitementry.asstactitem,checkitementry.isrequire,currencyentry.currency");
				acctCache.put(acctId, acct);
				return acct;
			}
		}
	}

	/**
	 * Creates an effective reverse relation from the voucher's source bill to the voucher. The
	 * existence check on the target voucher keeps repeated calls from adding a second record.
	 */
	public static void addReverseRelation(DynamicObject voucher) {
		if (!QueryServiceHelper.exists("gl_reverserelation", new QFilter("targentity", "=", voucher.get(ID)).toArray())) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("gl_reverserelation");
			DynamicObject re = new DynamicObject(dt);
			re.set("srcentity", voucher.getLong("sourcebill"));
			re.set("targentity", voucher.get(ID));
			re.set("iseffective", true);
			SaveServiceHelper.save(dt, new DynamicObject[] { re });
		}
	}

	/**
	 * Deletes only records matching both this voucher as target and its source bill as source.
	 */
	public static void deleteReverseRelation(DynamicObject voucher) {
		QFilter f1 = new QFilter("targentity", "=", voucher.get(ID));
		QFilter f2 = new QFilter("srcentity", "=", voucher.getLong("sourcebill"));

		DeleteServiceHelper.delete("gl_reverserelation", new QFilter[] { f1, f2 });
	}

	/**
	 * Toggles the effective flag of one reverse relation. With isCancel true it looks for an
	 * effective ("1") record and sets it to "0"; with false it does the reverse. Only the first
	 * matching record is changed.
	 */
	public static void dealReverseRelation(DynamicObject voucher, boolean isCancel) {
		QFilter f1 = new QFilter("targentity", "=", voucher.get(ID));
		QFilter f2 = new QFilter("srcentity", "=", voucher.getLong("sourcebill"));
		QFilter f3 = new QFilter("iseffective", "=", isCancel ? "1" : "0");

		DynamicObject[] rs = BusinessDataServiceHelper.load("gl_reverserelation", "id,iseffective",
				new QFilter[] { f1, f2, f3 }, null);
		if (rs.length > 0) {
			DynamicObject o = rs[0];
			o.set("iseffective", isCancel ? "0" : "1");

			SaveServiceHelper.save(new DynamicObject[] { o });
		}
	}

	/**
	 * A line counts as blank only when it has no account and its local credit, local debit and
	 * quantity are all zero. A line with an account is never blank, even with zero amounts.
	 */
	public static boolean isBlankLine(DynamicObject entry) {
		Object acct = entry.get("account");
		if (acct == null) {
			BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
			BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
			BigDecimal quantity = entry.getBigDecimal("quantity");
			if (creditLoc.signum() == 0 && debitLoc.signum() == 0 && quantity.signum() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the reverse flag straight to t_gl_voucher with SQL, as "1" or "0", so no ORM save or
	 * operation plugins run.
	 */
	public static void updateReverseRelation(Object id, boolean hasreverse) {
		String sql = "update t_gl_voucher set fhasreverse = ? where fid = ?";
		DB.execute(DBRoute.of("gl"), sql, new Object[] { hasreverse ? "1" : "0", id });
	}

	/**
	 * Same toggle as dealReverseRelation, but for voucher relations in one period, and it updates
	 * every matching record rather than just the first.
	 */
	public static void dealVoucherRelation(Long id, Long period, boolean isCancel) {
		QFilter f1 = new QFilter("targentity", "=", id);
		QFilter f2 = new QFilter("period", "=", period);
		QFilter f3 = new QFilter("iseffective", "=", isCancel ? '1' : '0');
		DynamicObject[] ds = BusinessDataServiceHelper.load("gl_voucherrelation", "id,iseffective",
				new QFilter[] { f1, f2, f3 });
		for (DynamicObject d : ds) {
			d.set("iseffective", isCancel ? 0 : 1);
		}
		// The save needs a type taken from a loaded record, so nothing is saved when no record
		// matched.
		if (ds.length > 0) {
			SaveServiceHelper.save(ds[0].getDynamicObjectType(), ds);
		}
	}

	/**
	 * Compares the voucher's period id with the book's current period id, not dates. The result is
	 * true only when the voucher's period id is numerically smaller.
	 */
	public static boolean isEarlierCurPeriod(DynamicObject v) {
		// 获取账簿
		DynamicObject book = v.getDynamicObject("book");
		DynamicObject currPeriod = BusinessDataServiceHelper
				.loadSingleFromCache(book.getPkValue(), "gl_accountbook", "curperiod").getDynamicObject("curperiod");

		DynamicObject period = v.getDynamicObject("period");
		long currPeriodId = currPeriod.getLong("id");
		long periodId = period.getLong("id");

		return periodId < currPeriodId;
	}

	public static ICodeRuleService getCodeRuleService() {
		ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		return codeRuleService;
	}

	/**
	 * The key is split on "-" into org, book type, voucher type master id and period; for example,
	 * "1-2-3-4" gives org 1, book type 2, voucher type 3 and period 4. Only vouchers in status B
	 * or C are counted. The method returns the numbers already used in that scope, leaving out any
	 * voucher whose id is in ids, so vouchers being saved do not clash with themselves.
	 */
	public static Set<String> getExistNumbers(List<String> nums, Set<Long> ids, String key) {
		String[] keys = key.split("-");
		QFilter orgF = new QFilter("org", "=", Long.valueOf(keys[0]));
		QFilter booktypeF = new QFilter("booktype", "=", Long.valueOf(keys[1]));
		QFilter vtF = new QFilter("vouchertype.masterid", "=", Long.valueOf(keys[2]));
		QFilter periodF = new QFilter("period", "=", Long.valueOf(keys[3]));
		List<String> list = new ArrayList<>();
		list.add("B");
		list.add("C");
		QFilter stateF = new QFilter("billstatus", "in", list);
		// A null list means no number filter, so every number in the scope is returned.
		if (null != nums) {
			stateF = stateF.and(new QFilter("billno", "in", nums));
		}
		DataSet sameNumberDS = QueryServiceHelper.queryDataSet(VoucherUtils.class.getName(),
				"gl_voucher", "id,billno", new QFilter[] { orgF, booktypeF, periodF, stateF, vtF }, null);

		Set<String> duplicateIdNumbers = new HashSet<>(8);

		while (sameNumberDS.hasNext()) {
			Row row = sameNumberDS.next();
			// When ids is null or empty, no row is skipped.
			if (!CollectionUtils.isEmpty(ids) && ids.contains(row.getLong(ID))) {
				continue;
			}
			duplicateIdNumbers.add(row.getString("billno"));
		}
		// Closed explicitly because this DataSet is not opened in try-with-resources.
		sameNumberDS.close();
		return duplicateIdNumbers;
	}

	/**
	 * 从数据库读取已入库凭证的状态，并回填审核、过账标记
	 * 
	 * @param dataEntities
	 * @return
	 */
	public static Map<Long, String> getStatusFromDB(ExtendedDataEntity[] dataEntities) {
		// Only entities loaded from the database are queried, since new vouchers have no stored
		// status. When two entities share an id, the first is kept.
		Map<Long, DynamicObject> voucherId2Dyn = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
				.filter(dyn -> dyn.getDataEntityState().getFromDatabase())
				.collect(Collectors.toMap(voucherDyn -> voucherDyn.getLong(ID), voucherDyn -> voucherDyn, (original, conflict) -> original));
		Map<Long, String> statusMap = new HashMap<>(dataEntities.length);
		if (!voucherId2Dyn.isEmpty()) {
			QFilter fid = new QFilter(ID, "in", voucherId2Dyn.keySet());
			try (DataSet ds = QueryServiceHelper.queryDataSet("VoucherUtils.getStatusFromDB", "gl_voucher",
					String.join(",", ID, "billstatus" ,"ischeck","ispost"), new QFilter[] { fid }, null)) {
				for (Row row : ds) {
					Long vchId = row.getLong(ID);
					statusMap.put(vchId, row.getString("billstatus"));
					DynamicObject vchDyn = voucherId2Dyn.get(vchId);
					// The property checks let callers pass entities loaded without the audit or
					// post fields; those entities only get the status map entry.
					if(vchDyn.containsProperty("ischeck")){
						vchDyn.set("ischeck" ,row.getString("ischeck"));
						}
					if(vchDyn.containsProperty("ispost")){
						vchDyn.set("ispost" ,row.getBoolean("ispost"));
						}
				}
			}
		}
		return statusMap;
	}

	/**
	 * 判断两个日期是否相等
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isDateEqual(Date date1, Date date2) {
		// Both null count as equal; exactly one null counts as unequal. Otherwise equality means
		// the same millisecond instant.
		if (null == date1 && null == date2)
			return true;
		if (null == date1)
			return false;
		if (null == date2)
			return false;
		if (date1.compareTo(date2) == 0)
			return true;
		else
			return false;
	}

	/**
	 * 获取已存在的互联互查记录
	 * 
	 * @param voucherId
	 * @return status
	 */
	public static Map<Long, String> getReciRecord(List<Long> voucherId) {
		// Keyed by voucher entry id, not voucher id. If two records share an entry, the later
		// row's status overwrites the earlier one.
		Map<Long, String> reciMap = new HashMap<>(16);
		QFilter fvchId = new QFilter("voucherid", "in", voucherId);
		try (DataSet ds = QueryServiceHelper.queryDataSet("VoucherUtils.getReciRecord", "gl_acccurrent", ACCCURRENTFIELD,
				new QFilter[] { fvchId }, null)) {
			for (Row row : ds) {
				reciMap.put(row.getLong(VOUCHERENTRY), row.getString("status"));
			}
		}
		return reciMap;
	}

	/**
	 * 删除非暂存凭证已有的互联互查记录
	 * 
	 * @param e
	 */
	public static void deleteReciprocalRecord(EndOperationTransactionArgs e) {
		List<Long> list = new ArrayList<>();
		for (DynamicObject vch : e.getDataEntities()) {
			// Vouchers in status A keep their records. For every other voucher, all gl_acccurrent
			// rows linked by voucher id are deleted.
			if (!vch.getString("billstatus").equals("A")) {
				list.add((Long) vch.getLong("id"));
			}
		}
		if (!list.isEmpty()) {
			QFilter fentryId = new QFilter("voucherid", "in", list);
			DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] { fentryId });
		}
	}

	/**
	 * Returns the ids of vouchers that have a gl_acccurrent record whose status is not "0" and
	 * whose uneffectivedate equals BalanceTransferUtils.getEndDate(). An empty input returns an
	 * empty set without a query.
	 */
	public static Set<Long> isReciprocal(List<Long> ids) {
		Set<Long> idset = new HashSet<>();
		if (!ids.isEmpty()) {
			QFilter fentryId = new QFilter("voucherid", "in", ids);
			QFilter fstatus = new QFilter("status", "!=", "0");
			QFilter endDateF = new QFilter("uneffectivedate", "=",BalanceTransferUtils.getEndDate());
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", "voucherid",
					new QFilter[] { fentryId, fstatus, endDateF }, null)) {
				for (Row row : ds) {
					idset.add(row.getLong("voucherid"));
				}
			}
		}
		return idset;
	}

	/********************* 根据对方核算号核销 ***************************/

	/**
	 * 查询凭证分录是否有对方核算号并进行核销
	 *
	 * @param writeOffVchIds 凭证ID
	 */
	public static void doWriteOffByBizNum(Set<Long> writeOffVchIds) {
		//根据对方核算号 查询对方互联互查核销记录
		Tuple<Map<Long, Long>, Set<Long>> entryOppRelations = getEntryAndOppRecordMap(writeOffVchIds);
		// Maps each voucher entry that has a counterpart record to that record's id; item2 holds
		// those counterpart record ids.
		Map<Long, Long> vchEntryAndBizNumRecordMap = entryOppRelations.item1;
		Set<Long> oppRecordIds = entryOppRelations.item2;

		//凭证分录没有对方核算号
		if (vchEntryAndBizNumRecordMap.isEmpty()) {
			return;
		}

		//查询互联互查记录
		Map<Long, Long> recordAndOppRecordMap = getRecordAndOppRecordMap(vchEntryAndBizNumRecordMap);

		//查询对方核算号核销的互联互查记录的凭证ID
		Set<Long> oppWriteOffVchIds = getOppRecordVchIds(oppRecordIds);

		// No write-off is done unless at least one counterpart record, not in status "2", belongs
		// to some voucher.
		if (oppWriteOffVchIds.isEmpty()) {
			return;
		}

		// The vouchers on both sides are merged, so the write-off sees this side and the
		// counterpart side together.
		Set<Long> vchIds = new HashSet<>(8);
		vchIds.addAll(writeOffVchIds);
		vchIds.addAll(oppWriteOffVchIds);

		//核销
		ReciprocalUtils.doWriteOff(new ArrayList<>(vchIds), recordAndOppRecordMap);
	}


	/**
	 * 查询对方核算号核销的互联互查记录的凭证ID
	 *
	 * @param oppRecordIds
	 * @return
	 */
	private static Set<Long> getOppRecordVchIds(Set<Long> oppRecordIds) {
		// Records in status "2" are left out, so their vouchers do not join the write-off.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("id", "in", oppRecordIds));
		filters.add(new QFilter("status", "!=", "2"));

		Set<Long> oppWriteOffVchIds = new HashSet<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet( "VoucherUtils.doWriteOffByBizNum",
				"gl_acccurrent",
				"voucherid",
				filters.toArray(new QFilter[0]), null)) {
			for (Row row : dSet) {
				oppWriteOffVchIds.add(row.getLong("voucherid"));
			}
		}

		return oppWriteOffVchIds;
	}

	/**
	 * 查询互联互查记录
	 *
	 * @param vchEntryAndBizNumRecordMap 凭证分录ID
	 * @return
	 */
	private static Map<Long, Long> getRecordAndOppRecordMap(Map<Long, Long> vchEntryAndBizNumRecordMap) {
		// Links this side's reciprocal record to the counterpart record through the shared voucher
		// entry. Example: entry 11 has counterpart record 900 and record 500 sits on entry 11,
		// giving 500 -> 900. Records in status "2" are skipped.
		Map<Long, Long> recordAndOppRecordMap = new HashMap<>();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("voucherentry", "in", vchEntryAndBizNumRecordMap.keySet()));
		filters.add(new QFilter("status", "!=", "2"));
		try (DataSet dSet = QueryServiceHelper.queryDataSet("VoucherUtils.doWriteOffByBizNum",
				"gl_acccurrent", "id, voucherentry", filters.toArray(new QFilter[0]), null)) {
			for (Row row : dSet) {
				Long recordId = row.getLong("id");
				Long vchEntryId = row.getLong(VOUCHERENTRY);
				Long oppRecordId = vchEntryAndBizNumRecordMap.get(vchEntryId);
				// Guards against rows whose entry has no counterpart record in the input map.
				if (oppRecordId != null) {
					recordAndOppRecordMap.put(recordId, oppRecordId);
				}
			}
		}
		return recordAndOppRecordMap;
	}

	/**
	 * 获取凭证相关互联互查核销记录
	 *
	 * @param writeOffVchIds
	 * @return key : entryId  Value:bizNumRecord
	 */
	private static Tuple<Map<Long, Long> , Set<Long>> getEntryAndOppRecordMap(Set<Long> writeOffVchIds) {
		Map<Long, Long> vchEntryAndBizNumRecordMap = new HashMap<>(8);
		Set<Long> oppRecordIds = new HashSet<>(8);
		// An empty id set skips the query and yields an empty map and an empty set.
		if (writeOffVchIds.size() != 0) {
			QFilter[] filter = new QFilter[] {
					new QFilter(ID, "in", writeOffVchIds),
					new QFilter("entries.biznumrecord", "!=", 0L),
			};
			try (DataSet ds = QueryServiceHelper.queryDataSet("VoucherUtils.getEntryAndOppRecordMap",
					"gl_voucher", "entries.id,entries.biznumrecord", filter, null)) {
				for (Row row : ds) {
					long bizNumRecordId = row.getLong("entries.biznumrecord");
					vchEntryAndBizNumRecordMap.put(row.getLong("entries.id"), bizNumRecordId);
					oppRecordIds.add(bizNumRecordId);
				}
			}
		}
		return Tuple.create(vchEntryAndBizNumRecordMap, oppRecordIds);
	}

	/**
	 * 清除抵消领用来源单据上的抵消凭证id
	 */
	public static void updateVerifyLog(DynamicObject[] entities) {
		// 按照单据类型，保存抵消领用的单据ID
		Map<String, List<Long>> offsetMap = new HashMap<>();
		for (DynamicObject vch : entities) {
			// Only vouchers with source type "9" are handled. They are grouped by source bill type
			// so each type is loaded and saved once.
			if ("9".equals(vch.getString("sourcetype"))) {
				Long sourceBillId = vch.getLong("sourcebill");
				String sourceBillType = vch.getString("sourcebilltype_id");
				List<Long> srcBillList = offsetMap.computeIfAbsent(sourceBillType, v -> new ArrayList<>());
				srcBillList.add(sourceBillId);
			}
		}
		//清除单据上的抵消凭证id
		long userId = ContextUtil.getUserId();
		// One timestamp and one user are shared by all bills updated in this call.
		Date now = new Date();
		for (Map.Entry<String, List<Long>> offsetEntry : offsetMap.entrySet()) {
			String sourceBillType = offsetEntry.getKey();
			List<Long> srcList = offsetEntry.getValue();
			QFilter idFilter = new QFilter("id", "in", srcList);
			// 清除字段"offsetvoucherid"的值为0
			Map<Object, DynamicObject> srcBillMap = BusinessDataServiceHelper.loadFromCache(sourceBillType,
					"id,offsetvoucherid,modifier,modifytime", idFilter.toArray());
			for (Map.Entry<Object, DynamicObject> srcBillEntry : srcBillMap.entrySet()) {
				DynamicObject srcBill = srcBillEntry.getValue();
				// Zero clears the link from the source bill to the offset voucher; modifier and
				// modify time record who cleared it.
				srcBill.set("offsetvoucherid", 0L);
				srcBill.set("modifier", userId);
				srcBill.set("modifytime", now);
			}
			SaveServiceHelper.save(srcBillMap.values().toArray(new DynamicObject[0]));
		}
	}

	public static Date getEndDate() {
		try {
			// A new formatter per call avoids sharing a SimpleDateFormat, which is not
			// thread-safe. The date is parsed in the default time zone.
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			return dt.parse("2999-12-31");
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "VoucherUtils_0", "fi-gl-opplugin", new Object[0]));
		}
	}

	/**
	 *  创建人为空时取当前用户；新增的来源类型8凭证或DAP生成时提交人取创建人，其余取当前用户
	 */
	public static void fillUser(DynamicObject voucherDyn, OperateOption option) {
		// The creator is filled first so the branch below can copy it into the submitter.
		if (voucherDyn.get("creator") == null) {
			voucherDyn.set("creator", loadCurUser(voucherDyn));
		}
		// Only the presence of the isdap option variable matters, not its value.
		if ((!voucherDyn.getDataEntityState().getFromDatabase() && "8".equals(voucherDyn.getString("sourcetype")))
			|| option.containsVariable("isdap")) {
			voucherDyn.set("submitter", voucherDyn.getDynamicObject("creator"));
		} else {
			voucherDyn.set("submitter", loadCurUser(voucherDyn));
		}
	}

	/**
	 * 加载当前用户动态对象，缓存
	 */
	private static DynamicObject loadCurUser(DynamicObject voucherDyn) {
		// Cached in the thread under "curUserDyn". The first call loads the user with the type of
		// the given voucher's creator property, and later calls in the same thread return that
		// object for any voucher.
		DynamicObject userDyn = ThreadCache.get("curUserDyn", () -> {
			DynamicObjectType userDT = GLUtil.getDTByPropName(voucherDyn,"creator");
			return BusinessDataServiceHelper.loadSingleFromCache(ContextUtil.getUserId(), userDT);
		});
		return userDyn;
	}
}
