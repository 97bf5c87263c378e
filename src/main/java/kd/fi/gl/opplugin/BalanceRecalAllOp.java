/*
 * Rebuilds general-ledger account balances, cash-flow balances, or both, for account books while
 * the operation transaction is being opened. When the system property flag and the "recalall"
 * option are both set, it takes every book returned by BalanceCheckHelper.getBizBook(null);
 * otherwise it takes only the books of the org named in the "org" option. For each book, under a
 * lock on org and book type, it deletes the stored balance rows and calculates the start period.
 * It then reapplies initial balances through the matching close-init operation and recalculates
 * every period up to the latest voucher period. Each of these steps commits in its own new
 * transaction.
 */
package kd.fi.gl.opplugin;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

public class BalanceRecalAllOp  extends AbstractOperationServicePlugIn {
	private Log logger = LogFactory.getLog("BalanceRecalAllOp");
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Full recalculation needs both the property "fi.gl.recal.all" set to true (it defaults to
		// "false") and an option variable named "recalall"; otherwise the single-org path below
		// runs.
		if(Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.recal.all","false")) && getOption().containsVariable("recalall")) {

			DynamicObjectCollection bizBook= BalanceCheckHelper.getBizBook(null);
			List<Long> bookId = bizBook.stream().map(x->x.getLong("id")).collect(Collectors.toList());
			Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookId.toArray(new Long[0]),
					"gl_accountbook");
			int i=0;
			int size = books.size();
			String type = getOption().getVariableValue("type");
			// Type "1" rebuilds account balances, "2" cash-flow balances and "3" both, per book;
			// any other value does nothing. i counts the books already finished for the progress
			// log.
			if(type.equals("1")) {
				for(DynamicObject book:books.values()) {
					recalAcctBal(book);
					logger.info(String.format("recal finish. total:%s,index:%s",size,i));
					i++;
				}
			} else if(type.equals("2")) {
				for(DynamicObject book:books.values()) {
					recalCfBal(book);
					logger.info(String.format("recal finish. total:%s,index:%s",size,i));
					i++;
				}	
			} else if(type.equals("3")) {
				for(DynamicObject book:books.values()) {
					recalAcctBal(book);
					recalCfBal(book);
					logger.info(String.format("recal finish. total:%s,index:%s",size,i));
					i++;
				}
			}
			
		
		} else {
			// This path handles only types "1" and "2"; type "3" does nothing here.
			String type = getOption().getVariableValue("type");
			
			String org = getOption().getVariableValue("org");
			// The "org" option must hold a numeric id, or Long.parseLong throws
			// NumberFormatException.
			long orgId = Long.parseLong(org);
			QFilter forgid = new QFilter("org","=",orgId);
			Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("gl_accountbook", new QFilter[]{forgid});
			if(type.equals("1")) {
				for(DynamicObject book:books.values()) {
					
					recalAcctBal(book);	
				}
			} 
			if(type.equals("2")) {
				for(DynamicObject book:books.values()) {
					recalCfBal(book);
				}
					
			}
		}
	}
	
	/**
	 * If the BalanceCal lock for this org and book type cannot be taken, nothing is recalculated
	 * and only a log line is written.
	 */
	private void recalAcctBal(DynamicObject book) {
		long btId = book.getLong("bookstype_id");
		long startperiodd = book.getLong("startperiod_id");
		long orgId = book.getLong("org_id");
		if (!Lock.tryLock(orgId, btId, LockKey.BalanceCal, () -> {

			// 删除余额
			try (TXHandle h = TX.requiresNew()) {

				// delBal opens its own requiresNew transaction, so the delete commits separately
				// from the surrounding handle.
				delBal(orgId, btId, "delete from t_gl_balance where forgid=? and fbooktypeid=?");

				this.calculate(orgId, btId, startperiodd, "gl_balance_log");
				
				// Reloads initial balances from gl_initbalance into gl_balance through
				// CloseInitBalanceOp.doUpdate.
				CloseInitBalanceOp op = new CloseInitBalanceOp();
				op.doUpdate(book);
			}

			// The last period to recalculate is the highest period of vouchers not in status 'A',
			// or the book's current period if there are none. For example, start 100 and latest
			// voucher period 105 recalculate the book's period-type periods with ids 100 to 105,
			// in id order.
			Long vperiodId = this.getMaxVchPeriodId(orgId, btId);
			long endperiodid = vperiodId!= null ? vperiodId : book.getLong("curperiod_id");

			QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
			QFilter fid1 = new QFilter("id", ">=", startperiodd);
			QFilter fid2 = new QFilter("id", "<=", endperiodid);
			DynamicObjectCollection col =  QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1,fid2,ftypeId},"id");
			if(!col.isEmpty()) {
				for(DynamicObject obj:col) {
					this.calculate(orgId, btId, obj.getLong("id"), "gl_balance_log");
				}
			}

		})) {
			logger.info("get lock fail, please try later");
		}

	}
	
	private void recalCfBal(DynamicObject book) {
		long btId = book.getLong("bookstype_id");
		long startperiodd = book.getLong("startperiod_id");
		long orgId = book.getLong("org_id");
		// Sets the in-memory book's current period to its start period before the cash-flow
		// initial update reads the book.
		book.set("curperiod", book.getDynamicObject("startperiod"));
		if (!Lock.tryLock(orgId, btId, LockKey.CashflowCal, () -> {

			// 删除余额
			try (TXHandle h = TX.requiresNew()) {

				delBal(orgId, btId, "delete from t_gl_cashflow where forgid=? and fbooktypeid=?");

				this.calculate(orgId, btId, startperiodd, "gl_cashflow_log");
				
				CloseInitCashflowOp op = new CloseInitCashflowOp();
				op.updateBalance(book);
			}

			Long vperiodId = this.getMaxVchPeriodId(orgId, btId);
			long endperiodid = vperiodId!= null ? vperiodId : book.getLong("curperiod_id");

			QFilter ftypeId = new QFilter("periodtype", "=", book.getLong("periodtype_id"));
			QFilter fid1 = new QFilter("id", ">=", startperiodd);
			QFilter fid2 = new QFilter("id", "<=", endperiodid);
			DynamicObjectCollection col =  QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1,fid2,ftypeId},"id");
			if(!col.isEmpty()) {
				for(DynamicObject obj:col) {
					this.calculate(orgId, btId, obj.getLong("id"), "gl_cashflow_log");
				}
			}

		})) {
			logger.info("get lock fail, please try later");
		}

	}
	/**
	 * Runs one parameterised statement bound to orgId and btId on the "gl" route, in a new
	 * transaction.
	 */
	private void delBal(long orgId, long btId, String sql) {
		try (TXHandle h = TX.requiresNew()) {
			DB.execute(DBRoute.of("gl"), sql, new Object[] { orgId, btId });
		}
	}
	/**
	 * Returns null when the book has no matching vouchers, which makes the caller fall back to the
	 * book's current period.
	 */
	private Long getMaxVchPeriodId(long orgId, long btId) {

		String sql = "select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'";

		return DB.query(DBRoute.of("gl"), sql, new Object[] { orgId, btId }, new ResultSetHandler<Long>() {

			@Override
			public Long handle(ResultSet resultSet) throws Exception {
				if (resultSet.next()) {
					long endPeriod = resultSet.getLong("endperiod");
					// max() yields NULL when the book has no vouchers
					return resultSet.wasNull() ? null : endPeriod;
				}
				return null;
			}
		});
	}
	/**
	 * Any tableName other than "gl_balance_log" gets the cash-flow calculator. calculate is
	 * called, each time in a new transaction, until it reports zero. Then reCalculate runs for the
	 * one period; a failure there is rolled back and rethrown. The method returns true whenever it
	 * finishes without throwing.
	 */
	private boolean calculate(long orgId, long bookTypeId, long periodId, String tableName) {

		int count = 0;

		ICalculator calculator = "gl_balance_log".equals(tableName) ? CalculatorFactory.createBalanceCalculator()
				: CalculatorFactory.createCashflowCalculator();

		do {
			try (TXHandle h = TX.requiresNew()) {
				count = calculator.calculate(orgId, bookTypeId);
			}

		} while (count > 0);

		try (TXHandle h = TX.requiresNew()) {
			try {
				calculator.reCalculate(orgId, bookTypeId, periodId);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}

		}

		return true;
	}

}
