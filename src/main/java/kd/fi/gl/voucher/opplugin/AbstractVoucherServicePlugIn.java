/*
 * Base class for operation plugins that run one voucher action, such as audit, post or delete, on
 * a batch of vouchers. Each subclass names its action key, and that key picks an IVoucherService
 * class from a static table; the service is built by reflection and cached. Inside the
 * transaction, the vouchers are locked, then each voucher passes through the service's
 * before-hook, and its billstatus is checked against the configured target status. The
 * after-hooks, balance log recording and a commit listener that rewrites balances follow. Notices
 * go out after the transaction. Static helpers rebuild the temporary account index and the
 * cash-flow index from saved voucher entries.
 */
package kd.fi.gl.voucher.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.notice.NoticeTimeEnum;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.util.BalanceUpdateUtil;

public abstract class AbstractVoucherServicePlugIn extends AbstractOperationServicePlugIn {
	/**
	 * Maps an action key to a fully qualified IVoucherService class name. getServiceImpl turns a
	 * key that is not in this table into a KDBizException, because the lookup yields null and
	 * class loading fails.
	 */
	private static final Map<String, String> SERVICE_MAP = new HashMap<>();
   protected boolean editAction(){
        // The "edit_action" option defaults to "false", and parseBoolean treats any value other
        // than a case-insensitive "true" as false. The result is also pushed into VoucherOpOption
        // before it is returned.
        String editActionStr = getOption().getVariableValue("edit_action", Boolean.FALSE.toString());
        boolean editAction=  Boolean.parseBoolean(editActionStr);
        VoucherOpOption.setEditAction(editAction);
        return editAction;
    }

	static{
		SERVICE_MAP.put("submitStandrad", "kd.fi.gl.voucher.SubmitStandradVoucherService");
		SERVICE_MAP.put("submitReverse", "kd.fi.gl.voucher.SubmitReverseVoucherService");
		SERVICE_MAP.put("audit", "kd.fi.gl.voucher.AuditVoucherService");
		SERVICE_MAP.put("antiaudit", "kd.fi.gl.voucher.AntiAuditVoucherService");
		SERVICE_MAP.put("delete", "kd.fi.gl.voucher.DeleteVoucherService");
		SERVICE_MAP.put("deleteReverse", "kd.fi.gl.voucher.DeleteReverseVoucherService");
		SERVICE_MAP.put("cancel", "kd.fi.gl.voucher.CancelVoucherService");
		SERVICE_MAP.put("cancelReverse", "kd.fi.gl.voucher.CancelReverseVoucherService");
		SERVICE_MAP.put("anticancel", "kd.fi.gl.voucher.AntiCancelVoucherService");
		SERVICE_MAP.put("anticancelReverse", "kd.fi.gl.voucher.AntiCancelReverseVoucherService");
		SERVICE_MAP.put("post", "kd.fi.gl.voucher.PostVoucherService");
		SERVICE_MAP.put("antipost", "kd.fi.gl.voucher.AntiPostVoucherService");
		SERVICE_MAP.put("check", "kd.fi.gl.voucher.CheckVoucherService");
		SERVICE_MAP.put("uncheck", "kd.fi.gl.voucher.UnCheckVoucherService");
		SERVICE_MAP.put("unsubmit", "kd.fi.gl.voucher.UnSubmitVoucherService");
	}

	/**
	 * Cache of services for this plugin instance, built lazily with one service per action key.
	 * Each service is initialised with this plugin's operationResult.
	 */
	private Map<String, IVoucherService> service;


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds header fields to the load list so that the services and the status check can read
		// them; for example, billstatus is compared in beginOperationTransaction.
		List<String> keys = e.getFieldKeys();
		keys.add("org.id");
		keys.add("book");
		keys.add("period");
		keys.add("vouchertype");
		keys.add("billstatus");
		keys.add("bizdate");
		keys.add("bookeddate");
		keys.add("booktype");
		keys.add("creator");
		keys.add("auditor");
		keys.add("poster");
		keys.add("canceller");
		keys.add("ispost");
		keys.add("isreverse");
		keys.add("hasreverse");
		keys.add("sourcebill");
		keys.add("modifier");
		keys.add("modifytime");
	}

	public IVoucherService getServiceImpl(String key){
		if(service==null){
			service=new HashMap<>(SERVICE_MAP.size());
		}
		if(service.get(key)==null){
			try {
				// Requires a public no-argument constructor. Any failure here, whether the class
				// is missing, the cast is wrong or init throws, is rethrown as a KDBizException
				// that carries the original message only.
				IVoucherService is = (IVoucherService) Class.forName(SERVICE_MAP.get(key)).newInstance();
				is.init(this.operationResult);
				service.put(key, is);
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
		}
		return service.get(key);
	}

	//子类可以根据情况自己实现按照凭证单据执行对应Service
	public IVoucherService getService(DynamicObject o){
		// The voucher is ignored here, so every voucher in the operation uses the same service,
		// the one chosen by getVoucherAction.
		return getServiceImpl(this.getVoucherAction());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// All vouchers in the batch are locked by id before any service touches them.
		lock(e.getDataEntities());

		// The deduct log is recorded before the per-voucher before-hooks run, while the add log in
		// endOperationTransaction is recorded after the after-hooks.
		if (this.isDeleteBalance()) {
			BalanceUpdateUtil.setDeductLog(e.getDataEntities(), getVoucherAction());
		}

		// A blank configured status turns the check off. Otherwise, after its before-hook, every
		// voucher must already carry this billstatus, and the first mismatch throws inside the
		// transaction and aborts the whole batch.
		String voucherStatus = VoucherStatusConvertConfig.getStatus(getVoucherAction());
		boolean checkStatus = StringUtils.isNotBlank(voucherStatus);
		for (DynamicObject o : e.getDataEntities()) {
			getService(o).beforDealSingleVoucher(o, this.getOption());
			if(checkStatus && !voucherStatus.equals(o.getString("billstatus"))) {
				throw new KDBizException(
						ResManager.loadKDString(
								"单据状态转换失败，请联系系统管理员查看。",
								"AbstractVoucherServicePlugIn_0",
								"fi-gl-opplugin",
								new Object[0]));
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		for (DynamicObject o : e.getDataEntities()) {
		    	getService(o).afterDealSingleVoucher(o, this.getOption());
		}
		//添加余额回写
		if (isAddBalance()) {
			BalanceUpdateUtil.setAddLog(e.getDataEntities(), getVoucherAction());
		}
		// storeLog runs once, when either log was recorded. For example, "delete" records only a
		// deduct log, "anticancel" only an add log, and "submit" both.
		if (isDeleteBalance() || isAddBalance()) {
			BalanceUpdateUtil.storeLog(getVoucherAction());
		}
		//回写余额
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onEnded(boolean rollbacked) {
				BalanceUpdateUtil.updateBalance();
			}
		});


	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 凭证消息处理（发布处理事件）
		NoticeTimeEnum.getIsForward(getVoucherAction()).ifPresent(
				isForward -> GLUtil.sendOrDelNoticeByTime(e.getDataEntities(), isForward)
		);
	}

    /**
     * Must be a key of SERVICE_MAP for the default getService to resolve.
     */
    protected abstract String getVoucherAction();

	private boolean isDeleteBalance() {
		return "submit".equals(getVoucherAction()) ||
				"delete".equals(getVoucherAction()) ||
				"cancel".equals(getVoucherAction()) ||
				"unsubmit".equals(getVoucherAction());
	}

	private boolean isAddBalance(){
		return "submit".equals(getVoucherAction()) || "anticancel".equals(getVoucherAction());
	}

	private void lock(DynamicObject[] vchs) {
		// An empty batch returns early, so lockVouchers is never called with an empty id list.
		if (vchs.length == 0) {
			return;
		}
		List<Long> ids = new ArrayList<>(vchs.length);
		for (DynamicObject vch : vchs) {
			ids.add(vch.getLong("id"));
		}
		GLUtil.lockVouchers(ids);

	}

	public static void updateTempVoucherIndex(DynamicObject[] entities) {
		// For each voucher id, stores a tuple of {orgId, periodId} and the voucher's distinct
		// account ids, then passes them in one call to TempVoucherService.
		Map<Long, Tuple<Long[], Set<Long>>> updateMap = new HashMap<>(entities.length);
		for (DynamicObject vchDyn : entities) {
			long vid = vchDyn.getLong("id");
			long orgId = vchDyn.getLong("org.id");
			long periodId = vchDyn.getLong("period.id");
			Set<Long> newAccIds = null;
			// When the entries collection is loaded on the object, account ids come from memory.
			// Otherwise they are read from the saved entry rows.
			if (vchDyn.containsProperty("entries")) {
				newAccIds = vchDyn.getDynamicObjectCollection("entries").stream()
						.map(x -> x.getLong("account_id"))
						.collect(Collectors.toSet());
			} else {
				newAccIds = getNewAccIds(vid);
			}
			updateMap.put(vid, new Tuple<Long[], Set<Long>>(new Long[]{orgId, periodId}, newAccIds));
		}
		TempVoucherService.updateOrInsert(updateMap);
	}

	/**
	 * Returns the distinct faccountid values of one voucher's entries, or an empty set when it has
	 * no rows.
	 */
	public static Set<Long> getNewAccIds(long vid) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select distinct faccountid from t_gl_voucherentry where ");
		sqlBuilder.append(" fid = ? ", new Object[]{vid});
		Set<Long> newAccIds = DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Set<Long>>() {
			@Override
			public Set<Long> handle(ResultSet rs) throws Exception {
				Set<Long> accIds = new HashSet<>(8);
				while (rs.next()) {
					accIds.add(rs.getLong("faccountid"));
				}
				return accIds;
			}
		});
		return newAccIds;
	}

	public static void updateTempVoucherCFIndex(DynamicObject[] entities){
		// Flushes in batches of 1000 vouchers. With 2500 vouchers, updateOrInsert runs at the
		// 1000th and the 2000th, and once more after the loop for the remaining 500. Each voucher
		// issues its own entry query.
		Set<Long> voucherIds = new HashSet<>(entities.length);
		Map<Long, Long> vId2orgId = new HashMap<>(8);
		Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(entities.length);
		int i = 0;
		for (DynamicObject vchDyn : entities) {
			long vid = vchDyn.getLong("id");
			voucherIds.add(vid);
			vId2orgId.put(vid, vchDyn.getLong("org.id"));
			Set<Long> newCfIds = getNewCfIds(vid);
			voucher2Cashflow.put(vid, newCfIds);
			if(++i >= 1000){
				TempVoucherCFService.updateOrInsert(voucherIds,vId2orgId,voucher2Cashflow);
				i = 0;
				voucherIds.clear();
				vId2orgId.clear();
				voucher2Cashflow.clear();
			}
		}
		if(voucherIds.size() > 0) {
			TempVoucherCFService.updateOrInsert(voucherIds, vId2orgId, voucher2Cashflow);
		}
	}
	/**
	 * Adds the main and the supplementary item of every row. Unlike the list overload, zero
	 * values, which is what getLong gives for SQL NULL, are kept.
	 */
	public static Set<Long> getNewCfIds(long vid){
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select distinct fmaincfitemid,fsuppcfitemid from t_gl_voucherentry where ");
		sqlBuilder.append(" fid = ? ", new Object[]{vid});
		return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Set<Long>>() {
			@Override
			public Set<Long> handle(ResultSet rs) throws Exception {
				Set<Long> cfIds = new HashSet<>(8);
				while (rs.next()) {
					cfIds.add(rs.getLong("fmaincfitemid"));
					cfIds.add(rs.getLong("fsuppcfitemid"));
				}
				return cfIds;
			}
		});
	}
	/**
	 * Reads all given vouchers in one IN query and groups the cash-flow items by fid, skipping
	 * zero ids. Vouchers without entry rows are missing from the returned map.
	 */
	public static Map<Long, Set<Long>> getNewCfIds(List<Long> vids){
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select distinct fmaincfitemid,fsuppcfitemid,fid from t_gl_voucherentry where ");
		sqlBuilder.appendIn(" fid  ", vids.toArray());
		return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Map<Long, Set<Long>>>() {
			@Override
			public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {
				Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(8);
				while (rs.next()) {
					long main = rs.getLong("fmaincfitemid");
					long supp = rs.getLong("fsuppcfitemid");
					// compute creates the set on the first row of a voucher and adds to it on
					// later rows.
					voucher2Cashflow.compute(
							rs.getLong("fid"),
							(k, v) -> {
								if (v == null) {
									v = new HashSet<>(8);
								}
								if (main != 0) {
									v.add(main);
								}
								if (supp != 0) {
									v.add(supp);
								}
								return v;
							}
					);
				}
				return voucher2Cashflow;
			}
		});
	}
}
