/*
 * Turns voucher entries into balance and cash flow log rows, and then runs the recalculation for
 * each organisation and book type those rows touch. setDeductLog reads the stored entries of
 * vouchers already in the database, with billstatus B or C, and collects negated logs. setAddLog
 * collects positive logs for the given vouchers into the same thread-cached lists. storeLog
 * batch-inserts both lists and records the touched books, and updateBalance recalculates those
 * books. All state lives in ThreadCache, so the calls must run on one thread in the order
 * setDeductLog, setAddLog, storeLog, updateBalance.
 */
package kd.fi.gl.voucher.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.balcal.BalanceLog;
import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.LogList;

public class BalanceUpdateUtil {
	/**
	 * Thread-cache key for the map from account id to a pair of account table id and
	 * profit-account flag, built by getAccMap and extended by setDeductLog.
	 */
	public static final String ACC_MAP = "BalanceUpdateUtil_acc_map";

	/**
	 * One row per voucher entry, with voucher header columns repeated on each; the methods below
	 * read each Row by these aliases.
	 */
	private static final String VOUCHER_SELECT = "id,org,booktype,period,localcur,entries.account account,entries.account.masterid masterid,"
			+ "entries.assgrp assgrp,entries.measureunit measureunit,entries.currency currency,entries.entrydc dc,entries.quantity quantity,"
			+ "entries.debitori debitori,entries.debitlocal debitlocal,entries.creditori creditori, entries.creditlocal creditlocal,"
			+ "entries.maincfitem maincfitem,entries.maincfitem.masterid mcfmasterid,entries.maincfassgrp maincfassgrp,entries.maincfamount maincfamount,"
			+ "entries.suppcfitem suppcfitem,entries.suppcfitem.masterid scfmasterid,entries.suppcfamount suppcfamount, sourcetype";

	/**
	 * Thread-cache keys for the pending balance logs, the books touched by stored balance logs,
	 * the books touched by stored cash flow logs, the pending cash flow logs and the
	 * per-organisation profit cash flow item map.
	 */
	private static final String VCH_BAL_DATA = "vch_bal_data";
	
	private static final String VCH_BAL_LOG_BOOK = "vch_bal_log_book";

	private static final String VCH_CASH_LOG_BOOK = "vch_cash_log_book";

	private static final String VCH_CASH_DATA = "vch_cash_data";

	private static final String VCH_CASH_PROFITITEM = "vch_cash_profititem";

	/**
	 * 20 placeholders: id and time, 9 key values (FVOUCHERID through FMEASUREUNITID), six amounts,
	 * then count, operation and the calculated flag, matching the order getInsertBalParams builds.
	 */
	private static final String insertBalLogSql = "INSERT INTO "
			+ "t_gl_balance_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FACCOUNTID,FACCOUNTTABLEID,FCURRENCYID,"
			+ "FASSGRPID,FMEASUREUNITID,FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FCOUNT,FOPERATION,FCALCULATED"
			+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * 13 placeholders: id and time, 7 key values (FVOUCHERID through FASSGRPID), then amount,
	 * count, operation and the calculated flag, matching getInsertCashflowParams.
	 */
	private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID,FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * A pending list that grows past this size is written to the database and cleared at once,
	 * which keeps large batches from being held in memory.
	 */
	private static final int MAX_LOG_ITEM_SIZE = 20000;

	private static final Log logger = LogFactory.getLog("kd.fi.gl.voucher.util.BalanceUpdateUtil");

	/**
	 * Collects reversing balance and cash flow log entries for the stored state of the given vouchers.
	 * 
	 * @param vchs vouchers about to be changed
	 */
	public static void setDeductLog(DynamicObject[] vchs, String voucherAction) {
		Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();
		List<Long> ids = new ArrayList<Long>(vchs.length);
		for (DynamicObject obj : vchs) {
			// Only vouchers loaded from the database have a stored state to reverse; new ones are
			// skipped.
			if (obj.getDataEntityState().getFromDatabase()) {
				ids.add(obj.getLong("id"));
			}
		}
		// With nothing to reverse it returns before touching ThreadCache, so any pending lists
		// stay as they were.
		if (ids.size() == 0)
			return;

		QFilter filters = new QFilter("id", "in", ids);
		filters.and(new QFilter("billstatus", "in", new String[]{"B","C"}));

		DataSet oldVoucherSet = QueryServiceHelper.queryDataSet(BalanceUpdateUtil.class.getName(), "gl_voucher",
				VOUCHER_SELECT, new QFilter[] { filters }, "id");

		try (oldVoucherSet) {
			// Fresh lists that replace any pending ones at the end, so this must run before
			// setAddLog, or the logs setAddLog collected are lost.
			LogList balLogList = new LogList();
			LogList cashFlowLogList = new LogList();
			for (Row row : oldVoucherSet) {
				long accountId = row.getLong("account");
				Tuple2<Long, Boolean> accInfo = accMap.get(accountId);
				// Accounts missing from the cached map are loaded one at a time and added; the
				// flag is true when the account type code is "4", which setAddLog's comment calls
				// a profit account.
				if (accInfo == null) {
					DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(accountId),
							"bd_accountview", "accounttable,accounttype");
					Long accounttable = account.getLong("accounttable_id");
					DynamicObject accounttype = account.getDynamicObject("accounttype");
					accInfo = new Tuple2<Long, Boolean>(accounttable, "4".equals(accounttype.getString("accounttype")));
					accMap.put(accountId, accInfo);
				}

				// -1 makes addBalLog negate the log, so the stored entry is taken back out of the
				// balances.
				addBalLog(-1, balLogList, row, (Long) accInfo.t1, voucherAction);

				addCashflowLog(-1, cashFlowLogList, row, voucherAction);

				// entries on profit accounts also go to the profit cash flow item, unless the voucher is a profit voucher itself
				boolean isProfitVch = "1".equals(row.getString("sourcetype"));
				if (!isProfitVch && Boolean.TRUE.equals(accInfo.t2)) {
					// Local credit minus local debit: an entry with credit 100 and debit 0 gives
					// 100, which the -1 turns into -100.
					BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
					addProfitCashflowLog(row, cashFlowLogList, -1, profitAmt);
				}
			}

			// The map goes back into the cache so that setAddLog, later on the same thread, can
			// use the accounts loaded above.
			ThreadCache.put(ACC_MAP, accMap);
			ThreadCache.put(VCH_BAL_DATA, balLogList);
			ThreadCache.put(VCH_CASH_DATA, cashFlowLogList);
		}
	}

	private static Map<Long, Tuple2<Long, Boolean>> getAccMap() {
		// When nothing is cached yet, the supplier reads every bd_accountview row, with no filter,
		// into the account map.
		Map<Long, Tuple2<Long, Boolean>> accMap = (Map<Long, Tuple2<Long, Boolean>>) ThreadCache.get(ACC_MAP, () -> {
			Map<Long, Tuple2<Long, Boolean>> result = new HashMap<>(100);
			DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.gl.voucher.util.BalanceUpdateUtil.getAccMap",
					"bd_accountview", "id,accounttable,accounttype.accounttype accttype", null, null);
			try (dataSet) {
				for (Row row : dataSet) {
					Long id = row.getLong("id");
					Long accounttable = row.getLong("accounttable");
					String accounttype = row.getString("accttype");
					result.put(id, new Tuple2<>(accounttable, "4".equals(accounttype)));
				}
			}
			return result;
		});
		return accMap;
	}

	/**
	 * Collects balance and cash flow log entries for the given vouchers.
	 * 
	 * @param vchs vouchers to add
	 */
	public static void setAddLog(DynamicObject[] vchs, String voucherAction) {
		// account -> (accounttable, isProfitAccount)
		Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();

		// Picks up the lists that setDeductLog left, so reversals and additions are stored
		// together; a new list is used when none is pending.
		LogList balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
		if (balLogList == null) {
			balLogList = new LogList();
		}
		LogList cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
		if (cashFlowLogList == null) {
			cashFlowLogList = new LogList();
		}

		// Every given voucher is queried, with no state or billstatus filter, so the rows are
		// whatever is stored when this runs.
		List<Long> ids = new ArrayList<Long>(vchs.length);
		for (DynamicObject obj : vchs) {
			ids.add(obj.getLong("id"));
		}

		QFilter idFilter = new QFilter("id", "in", ids);
		DataSet vouSet = QueryServiceHelper.queryDataSet(BalanceUpdateUtil.class.getName(), "gl_voucher",
				VOUCHER_SELECT, new QFilter[] { idFilter }, null);

		try (vouSet) {
			for (Row row : vouSet) {
				// There is no single-account fallback here, so the account must already be in the
				// map or have been added by setDeductLog.
				Tuple2<Long, Boolean> accInfo = accMap.get(row.getLong("account"));

				addBalLog(1, balLogList, row, (Long) accInfo.t1, voucherAction);

				addCashflowLog(1, cashFlowLogList, row, voucherAction);

				// entries on profit accounts also go to the profit cash flow item, unless the voucher is a profit voucher itself
				boolean isProfitVch = "1".equals(row.getString("sourcetype"));
				if (!isProfitVch && Boolean.TRUE.equals(accInfo.t2)) {
					BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
					addProfitCashflowLog(row, cashFlowLogList, 1, profitAmt);
				}
			}
		}

		ThreadCache.put(VCH_BAL_DATA, balLogList);
		ThreadCache.put(VCH_CASH_DATA, cashFlowLogList);
	}

	/**
	 * Recalculates balances and cash flows for every book touched by the stored logs.
	 */
	public static void updateBalance() {
		// These sets are filled only while storeLog builds insert rows, so updateBalance sees
		// nothing unless storeLog ran first; they are not removed here.
		Set<BookKey> balBookKeys = (Set<BookKey>) ThreadCache.get(VCH_BAL_LOG_BOOK);
		logger.info("###calculate balBookKeys:" + (balBookKeys == null ? null : balBookKeys.toString()));
		if (balBookKeys != null) {
			for (BookKey book : balBookKeys) {
				CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), null, "gl_balance_log", false);
			}
		}

		Set<BookKey> cashBookKeys = (Set<BookKey>) ThreadCache.get(VCH_CASH_LOG_BOOK);
		if (cashBookKeys != null) {
			for (BookKey book : cashBookKeys) {
				CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), null, "gl_cashflow_log", false);
			}
		}
	}

	/**
	 * Builds one balance log with count 1 from an entry's foreign and local amounts; the quantity
	 * goes to the debit side when dc is "1" and to the credit side otherwise.
	 */
	private static void addBalLog(int negate, LogList balLogList, Row row, long acctTableId, String voucherAction) {
		BalanceLogKey balKey = new BalanceLogKey(row, acctTableId);
		BalanceLog balLog = new BalanceLog();
		balLog.setCount(1);
		balLog.setDebitFor(row.getBigDecimal("debitori"));
		balLog.setCreditFor(row.getBigDecimal("creditori"));
		balLog.setDebitLocal(row.getBigDecimal("debitlocal"));
		balLog.setCreditLocal(row.getBigDecimal("creditlocal"));
		if ("1".equals(row.getString("dc"))) {
			balLog.setDebitQty(row.getBigDecimal("quantity"));
		} else {
			balLog.setCreditQty(row.getBigDecimal("quantity"));
		}
		if (negate == -1) {
			balLog.negate();
		}
		balLogList.add(balKey, balLog);

		// Past the limit the list is inserted right away and emptied; those rows still add their
		// books to the balance book set.
		if (balLogList.size() > MAX_LOG_ITEM_SIZE) {
			storeBalanceLog(balLogList, voucherAction);
			balLogList.clear();
		}
	}

	private static void addCashflowLog(int negate, LogList cashFlowLogList, Row row, String voucherAction) {
		Long mainCFId = row.getLong("maincfitem");
		// A main cash flow item id above 0 means the entry has one; the key uses the item's master
		// id plus the main cash flow assistant group.
		if (mainCFId > 0) {
			CashflowLogKey cashFlowKey = new CashflowLogKey(row, row.getLong("mcfmasterid").longValue(),
					row.getLong("maincfassgrp").longValue());
			CashflowLog cashFlowLog = new CashflowLog();

			cashFlowLog.setAmount(row.getBigDecimal("maincfamount"));
			cashFlowLog.setCount(1);
			if (negate == -1) {
				cashFlowLog.negate();
			}

			cashFlowLogList.add(cashFlowKey, cashFlowLog);
		}

		Long suppCFId = row.getLong("suppcfitem");
		// The supplementary item is keyed by its master id only, with no assistant group.
		if (suppCFId > 0) {
			CashflowLog cashFlowLog = new CashflowLog();
			cashFlowLog.setAmount(row.getBigDecimal("suppcfamount"));
			cashFlowLog.setCount(1);
			if (negate == -1) {
				cashFlowLog.negate();
			}

			cashFlowLogList.add(new CashflowLogKey(row, row.getLong("scfmasterid").longValue()), cashFlowLog);
			// The size limit is checked only after a supplementary item is added.
			if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
				storeCashflowLog(cashFlowLogList, voucherAction);
				cashFlowLogList.clear();
			}
		}
	}

	private static void addProfitCashflowLog(Row row, LogList cashFlowLogList, int negate, BigDecimal profitAmt) {
		Long orgId = row.getLong("org");
		DynamicObject profitItem = getProfitItem(orgId.longValue());
		// Without a profit cash flow item for the organisation, no profit log is added.
		if (profitItem == null)
			return;

		long profitItemId = profitItem.getLong("masterid");
		CashflowLogKey cashFlowKey = new CashflowLogKey(row, profitItemId);
		CashflowLog cashFlowLog = new CashflowLog();

		cashFlowLog.setAmount(profitAmt);
		cashFlowLog.setCount(1);
		if (negate == -1) {
			cashFlowLog.negate();
		}

		cashFlowLogList.add(cashFlowKey, cashFlowLog);

	}

	private static DynamicObject getProfitItem(long orgId) {
		DynamicObject profitItem;
		// A per-organisation map of profit items kept in ThreadCache; a null result is stored too,
		// so an organisation without an item is looked up only once per thread.
		Map<Long, DynamicObject> profitMap = (Map<Long, DynamicObject>) ThreadCache.get(VCH_CASH_PROFITITEM);
		if (null == profitMap) {
			profitMap = new HashMap<>();
			profitItem = loadProfitItem(orgId);
			profitMap.put(orgId, profitItem);
			ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
		} else {
			if (profitMap.containsKey(orgId)) {
				return profitMap.get(orgId);
			}
			profitItem = loadProfitItem(orgId);
			profitMap.put(orgId, profitItem);
			ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
		}
		return profitItem;
	}

	private static DynamicObject loadProfitItem(long orgId) {
		// Restricts gl_cashflowitem to the items that base data control makes visible to the
		// organisation, then takes the one with isprefit set to "1".
		QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		DynamicObject profitItem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
				new QFilter[] { new QFilter("isprefit", "=", "1"), fid });
		return profitItem;
	}

	public static void storeLog(String voucherAction) {
		// Either list may be absent; the store methods return at once for a null or empty list.
		LogList balLogList = (LogList) ThreadCache.get(VCH_BAL_DATA);
		storeBalanceLog(balLogList, voucherAction);

		LogList cashFlowLogList = (LogList) ThreadCache.get(VCH_CASH_DATA);
		storeCashflowLog(cashFlowLogList, voucherAction);

		// Only the pending lists are removed; the book sets stay for updateBalance.
		ThreadCache.remove(VCH_BAL_DATA);
		ThreadCache.remove(VCH_CASH_DATA);
	}

	private static void storeBalanceLog(LogList balLogList, String voucherAction) {
		if (balLogList == null || balLogList.isEmpty())
			return;
		List<Object[]> newBalParams = getInsertBalParams(balLogList, voucherAction);
		if (!newBalParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("gl"), insertBalLogSql, newBalParams);
		}
	}

	private static void storeCashflowLog(LogList cashFlowLogList, String voucherAction) {
		if (cashFlowLogList == null || cashFlowLogList.isEmpty())
			return;
		List<Object[]> newCashParams = getInsertCashflowParams(cashFlowLogList, voucherAction);
		if (!newCashParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("gl"), insertCashLogSql, newCashParams);
		}
	}

	/**
	 * Builds the insert parameters for the balance log table and remembers the touched books.
	 * 
	 * @param logList collected balance logs
	 * @param operate voucher action
	 * @return one parameter row per non-zero log
	 */
	private static List<Object[]> getInsertBalParams(LogList logList, String operate) {
		List<Object[]> result;
		// Ids are generated for every entry, zero ones included, but the index advances only for
		// rows that are written.
		result = new ArrayList<>(logList.getData().size());
		Map<? extends Key, kd.fi.gl.balcal.Log> balMap = logList.getData();

		// Created and cached on first use so that books from mid-collection flushes and from
		// storeLog gather in one set.
		Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(VCH_BAL_LOG_BOOK);
		if (bookSet == null) {
			bookSet = new HashSet<>(1);
			ThreadCache.put(VCH_BAL_LOG_BOOK, bookSet);
		}

		long[] balLogIds = DB.genLongIds("t_gl_balance_log", balMap.size());
		int balLogIdIndex = 0;
		for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> entry : balMap.entrySet()) {
			BalanceLog balLog = ((BalanceLog) entry.getValue());
			// A log that is zero adds no row and records no book.
			if (balLog.isZero()) {
				continue;
			}

			bookSet.add(new BookKey((BalanceLogKey) entry.getKey()));

			// The key values fill the columns from FVOUCHERID to FMEASUREUNITID in order, so there
			// must be 9 of them for the row to reach 20 values.
			long[] groupKey = entry.getKey().getKeyValues();

			int size = 11 + groupKey.length;
			List<Object> params = new ArrayList<>(size);

			long id = balLogIds[(balLogIdIndex++)];
			params.add(Long.valueOf(id));
			params.add(new Date());

			for (int i = 0; i < groupKey.length; i++) {
				params.add(Long.valueOf(groupKey[i]));
			}

			params.add(balLog.getDebitFor());
			params.add(balLog.getCreditFor());
			params.add(balLog.getDebitLocal());
			params.add(balLog.getCreditLocal());
			params.add(balLog.getDebitQty());
			params.add(balLog.getCreditQty());
			params.add(Integer.valueOf(balLog.getCount()));

			params.add(operate);

			// not yet calculated
			params.add(Boolean.valueOf(false));

			result.add(params.toArray());
		}
		return result;
	}

	private static List<Object[]> getInsertCashflowParams(LogList logList, String operate) {
		Map<? extends Key, kd.fi.gl.balcal.Log> balMap = logList.getData();
		// Same steps as getInsertBalParams, with one amount and 7 key values, for a 13-value row.
		Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get(VCH_CASH_LOG_BOOK);
		if (bookSet == null) {
			bookSet = new HashSet<>(1);
			ThreadCache.put(VCH_CASH_LOG_BOOK, bookSet);
		}

		List<Object[]> result = new ArrayList<>(balMap.size());
		long[] balLogIds = DB.genLongIds("t_gl_cashflow_log", balMap.size());
		int balLogIdIndex = 0;
		for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> entry : balMap.entrySet()) {
			CashflowLog cashLog = ((CashflowLog) entry.getValue());
			if (cashLog.isZero()) {
				continue;
			}

			bookSet.add(new BookKey((CashflowLogKey) entry.getKey()));
			long[] groupKey = entry.getKey().getKeyValues();

			int size = 11 + groupKey.length;
			List<Object> params = new ArrayList<>(size);

			long id = balLogIds[(balLogIdIndex++)];
			params.add(Long.valueOf(id));
			params.add(new Date());

			for (int i = 0; i < groupKey.length; i++) {
				params.add(Long.valueOf(groupKey[i]));
			}

			params.add(cashLog.getAmount());
			params.add(Integer.valueOf(cashLog.getCount()));
			params.add(operate);

			// not yet calculated
			params.add(Boolean.valueOf(false));

			result.add(params.toArray());
		}
		return result;
	}

}
