/*
 * Consumes a queued period-close request and, for each organization it lists, repeats the
 * closeperiod operation until the book's current period reaches the requested one, a failure
 * occurs, or 50 rounds pass. onMessage restores client details into the request context, checks
 * that a matching book exists for each org, and runs periodClose under a lock keyed by org and
 * book type. Results go to the distributed cache under keys built from the page id (companyState,
 * companyPeriod, CLOSE_PERIOD., genId, errorInfo) and to gl_closestate rows, each saved in its own
 * transaction. closeInfo acts as a shared cursor: its current period and close-item key are set
 * just before each save reads them.
 */
package kd.fi.gl.opplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;

/**
 * @Description 自动结账类
 *
 */
public class ClosePeriodService implements MessageConsumer {
	private static final Log log = LogFactory.getLog(ClosePeriodService.class);
	/**
	 * Entity name that getParams uses to find or create the close-state record for an org, period,
	 * book and form.
	 */
	private final String closestate = "gl_closestate";
	/**
	 * Every key written to this cache is built with the request's page id, which keeps the results
	 * of separate requests apart.
	 */
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);

	/**
	 * The message is acknowledged in finally, so it is acked whether orgs succeed or fail. An
	 * exception stops the remaining orgs and stores the stack trace under errorInfo plus the page
	 * id instead of being rethrown.
	 */
	public void onMessage(Object body, String messageId, boolean redelivered, MessageAcker ack) {
		log.info("进入结账Task..........");
		Map<String, Object> customData = new HashMap<String, Object>();
		ClosePeriodInfo closeInfo = (ClosePeriodInfo) SerializationUtils.fromJsonString(body.toString(),ClosePeriodInfo.class);
		resetRequestContext(closeInfo.getPageId());
		try {
			List<Long> list = closeInfo.getOrgs();
			Map<Long, String> map = new HashMap<>();
			Map<Long, Long> periodMap = new HashMap<>();
			for (int i = 0; i < list.size(); i++) {
				long orgid = list.get(i);
				// A blank book type becomes 0, and then no type filter is added. Otherwise the
				// text must parse as a long, or the NumberFormatException ends the whole message
				// through the catch.
				long bookType = StringUtils.isBlank(closeInfo.getBooktype()) ? 0 : Long.parseLong(closeInfo.getBooktype().toString());//账簿类型为0
				QFilter qf = new QFilter("org", "=", orgid);
				if(bookType != 0){
					qf.and(new QFilter(closeInfo.getTypeFieldName(), "=", bookType));
				}
				// For general-ledger account books, a book qualifies only if it is flagged as a
				// business unit and its initialization has ended.
				if("gl_accountbook".equals(closeInfo.getFormId())) {
					qf.and(new QFilter("isbizunit", "=", "1"));
					qf.and(new QFilter("isendinit", "=", "1"));
				}
				DynamicObject bookDyn = QueryServiceHelper.queryOne(closeInfo.getFormId(), "id",
						qf.toArray());
				// When no book qualifies, a failed check item with state 2 is recorded and no
				// close is attempted.
				if (bookDyn == null) {
					String[] str = { orgid + "", ResManager.loadKDString("不存在对应数据", "ClosePeriodService_0",
							"fi-gl-opplugin", new Object[0]), "0", "icons/pc/entrance/zz_qmjz_48_48.png",
							ResManager.loadKDString("该公司在此账簿类型下不具有数据。", "ClosePeriodService_1",
									"fi-gl-opplugin", new Object[0]) };
					createFailInfo(closeInfo, map, str);
				} else {
					// tryLock returns false when another close for this org and book type holds
					// the lock. periodClose runs only while the lock is held.
					if (Lock.tryLock(orgid, bookType, LockKey.ClosePeriod, () -> {
						periodClose(orgid, closeInfo, customData, map, periodMap);
					}) == false) {
						String[] str = { orgid + "", ResManager.loadKDString("正在结账", "ClosePeriodService_2",
								"fi-gl-opplugin", new Object[0]), "0", "icons/pc/entrance/zz_qmjz_48_48.png",
								ResManager.loadKDString("该公司正在结账中", "ClosePeriodService_3",
										"fi-gl-opplugin", new Object[0]) };
						createFailInfo(closeInfo, map, str);
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
			String message = ExceptionUtils.getExceptionStackTraceMessage(e);
			cache.put("errorInfo" + closeInfo.getPageId(), message);
			return;
		} finally {
			ack.ack(messageId);
		}
	}

	/**
	 * Copies only the client type and login IP from the serialized context that the page stored
	 * under rc into the current thread's context. Any failure is logged, and the close goes on
	 * with the context unchanged.
	 */
	private void resetRequestContext(String pageId) {
		try {
			IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);//还原上下文
			String rc = pageCache.get("rc");
			if(StringUtils.isNotBlank(rc)) {
				RequestContext currentRC = RequestContext.get();
				RequestContext originRC = (RequestContext) SerializationUtils.deSerializeFromBase64(rc);
				currentRC.setClient(originRC.getClient());
				currentRC.setLoginIP(originRC.getLoginIP());
			}
		} catch (Exception e) {
			log.error("resetRC error", e);
		}
	}

	/**
	 * @Descriptio:创建失败的结账检查对象并记录失败状态
	 * @param closeInfo
	 * @param map
	 * @param str
	 */
	private void createFailInfo(ClosePeriodInfo closeInfo, Map<Long, String> map, String... str) {
		// str holds, in order, the org id as text, the check item, the check state, the menu id
		// and the message.
		Long org = Long.parseLong(str[0]);
		// The book's current period is preferred. When no book row is found the result is 0, and
		// the requested target period is used instead.
		Long periodId = isHaveBook(org, closeInfo, "curperiod");
		if (periodId.longValue() != 0) {
			closeInfo.setCurPeriodId(periodId);
		} else {
			closeInfo.setCurPeriodId(closeInfo.getAwaitPeriodId());
		}
		DynamicObject closecheck = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
		closecheck.set("company", org);// 公司
		closecheck.set("period", closeInfo.getCurPeriodId());// 期间
		closecheck.set("subsysformnum", closeInfo.getFormId());// 关联表单
		closecheck.set("accountbooks", isHaveBook(org, closeInfo, "id"));// 账簿
		DynamicObjectCollection entitys = closecheck.getDynamicObjectCollection("entryentity");
		DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
		entity.set("checkitem", str[1]);// 日志
		entity.set("checkstate", str[2]);// 状态
		entity.set("menuid", str[3]);// 前台菜单ID
		entity.set("formquery", null);// 跳转表单ID
		entity.set("formnumber", null);// 跳转表单NUMBER
		entity.set("message", str[4]);// 日志内容
		entitys.add(entity);
		// The key matches the closeCacheKey that periodClose passes to the operation, so a failure
		// replaces whatever check item was stored for this org.
		cache.put("CLOSE_PERIOD." + closeInfo.getPageId() + "_" + org,
				DataEntitySerializer.serializerToString(closecheck));
		closeInfo.setCloseitemPK(0L);// 无结账检查表ID
		// Saves a gl_closestate row with state 2 and zero elapsed time, then records 2 for the org
		// in companyState.
		closeIsSuccess(org, closeInfo, 0, "2", map);// 失败
	}

	/**
	 * @Descriptio:获取DynamicObject入库
	 * @param companyid
	 * @param closeInfo
	 * @param closestate
	 * @param time
	 * @param isContinue 
	 */
	private void getAndSaveDynamicObject(long companyid, ClosePeriodInfo closeInfo, String closestate, long time,
			boolean isContinue) {
		// Both the lookup and the saved row use the first book that matches org and book type, or
		// 0 when none matches.
		Long bookid = isHaveBook(companyid, closeInfo, "id");
		DynamicObject state = getParams(companyid, closeInfo, bookid);
		state.set("company", companyid);// 公司
		state.set("period", closeInfo.getCurPeriodId());// 期间
		state.set("subsysformnum", closeInfo.getFormId());// 关联表单
		state.set("accountbooks", bookid);// 账簿
		state.set("thisclosetime", time);// 本次结账花费时间
		state.set("linestate", "0");// 最后处理状态
		state.set("closedate", new Date());// 结账时间
		state.set("closestate", closestate);// 结账状态
		// 储存结账人信息
		if("gl".equals(closeInfo.getBizapp())) {
			String closeUserId = RequestContext.getOrCreate().getUserId();
			state.set("closeuser", closeUserId);
		}
		// requiresNew puts the save in its own transaction, so a failed save rolls back only this
		// row and the exception still reaches the caller.
		try (TXHandle h = TX.requiresNew("gl_subsystem_save")) {
			try {
				DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[] { state });
				log.info("数据保存成功........");
				// genId is written only on a final save (isContinue false), which covers failures
				// and the round that stops the loop, so it ends up holding the id of the last
				// state row saved.
				if(!isContinue) {
					cache.put("genId" + closeInfo.getPageId(), save[0].getString("id"));
				}
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}

	// 判断数据库中是否具有数据，有则进行更新，无则进行新插入数据
	private DynamicObject getParams(long companyid, ClosePeriodInfo closeInfo, long bookid) {
		QFilter org = new QFilter("company", "=", companyid);
		QFilter period = new QFilter("period", "=", closeInfo.getCurPeriodId());
		QFilter system = new QFilter("subsysformnum", "=", closeInfo.getFormId());
		QFilter accountbook = new QFilter("accountbooks", "=", String.valueOf(bookid));
		DynamicObjectCollection collection = QueryServiceHelper.query(closestate, "id",
				new QFilter[] { org, period, accountbook, system });
		// When several rows match, those after the first are passed to delete. The first row is
		// loaded in full, so saving updates it instead of inserting a new row.
		if (!collection.isEmpty()) {
			if(collection.size() > 1) {
				Object[] o = new Object[collection.size()];
				for(int i = 1; i < collection.size(); i++) {
					o[i] = collection.get(i).getPkValue();
				}
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(closestate), o);
			}
			return BusinessDataServiceHelper.loadSingle(collection.get(0).getLong("id"),
					EntityMetadataCache.getDataEntityType(closestate));
		} else {
			return BusinessDataServiceHelper.newDynamicObject(closestate);
		}
	}

	/**
	 * Returns the select field (id or curperiod) of the first book that matches org and, when one
	 * is given, book type. Returns 0 when nothing matches. Unlike onMessage, it adds no isbizunit
	 * or isendinit filter.
	 */
	private Long isHaveBook(long org, ClosePeriodInfo closeInfo, String select) {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "=", org));
		if (!StringUtils.isBlank(closeInfo.getBooktype())) {
			list.add(new QFilter(closeInfo.getTypeFieldName(), "=", Long.valueOf(closeInfo.getBooktype().toString())));
		}
		DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select,
				list.toArray(new QFilter[0]));
		if (collection.isEmpty()) {
			return 0l;
		} else {
			return collection.get(0).getLong(select);
		}
	}

	private void periodClose(long orgid, ClosePeriodInfo closeInfo, Map<String, Object> customData,
			Map<Long, String> map, Map<Long, Long> periodMap) {
		cache.get("companyState" + closeInfo.getPageId());
		// General-ledger account books are closed through the gl_autocloseperiod form, while any
		// other form runs the operation on itself.
		final String formId = "gl_accountbook".equals(closeInfo.getFormId()) ? "gl_autocloseperiod" : closeInfo.getFormId();
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
		dy.set("org", org);
		if(!StringUtils.isBlank(closeInfo.getBooktype())) {
			dy.set(closeInfo.getTypeFieldName(), Long.parseLong(closeInfo.getBooktype().toString()));
		}
		OperationResult result = null;
		OperateOption opt = OperateOption.create();
		// These variables give the operation the target period, the cache key for its check items,
		// the app, the book type field name, and a flag that the close is manual.
		opt.setVariableValue("reachperiod",closeInfo.getAwaitPeriodId().toString());
		opt.setVariableValue("closeCacheKey","CLOSE_PERIOD."+closeInfo.getPageId()+"_"+org.getPkValue());
		opt.setVariableValue("bizapp", closeInfo.getBizapp());
		opt.setVariableValue("booktype", closeInfo.getTypeFieldName());
		opt.setVariableValue("manual", "true");
		boolean isContinue = true;// 是否进入循环
		// The operation repeats while isContinue holds, for at most 50 rounds, even if the target
		// period has not been reached by then.
		for (int i = 0; isContinue && i < 50; i++) {
			long startTime = System.currentTimeMillis();
			result = OperationServiceHelper.executeOperate("closeperiod",
					formId, new DynamicObject[] { dy }, opt);
			// openedperiod reads as 0 when the operation did not set it. Only positive values
			// update closeInfo and companyPeriod.
			String reachPeriod = opt.getVariableValue("openedperiod", "0");
			Long reachPeriodId = Long.valueOf(reachPeriod);
			long endTime = System.currentTimeMillis();
			log.info("结账操作结束......");
			// On success, closeInfo is first pointed at the period before the book's current one.
			// The loop stops, recording state 1, once the book's current period is at or past the
			// target.
			if (result.isSuccess()) {
				getCloseInfoId(closeInfo, result.getSuccessPkIds().get(0), orgid, true);
				if(isLessSlePeriod(orgid, closeInfo)) {
					setCacheInfo(orgid, "1", closeInfo, map);
					isContinue = false;
				}
				if(reachPeriodId > 0){
					closeInfo.setCurPeriodId(reachPeriodId);
					setCacheInfo(orgid, reachPeriodId, closeInfo, periodMap);
				}
				getAndSaveDynamicObject(orgid, closeInfo, "1", endTime - startTime, isContinue);
			} else if (result.getSuccessPkIds().isEmpty() && result.getMessage() != null) {
				String[] str = { orgid + "", ResManager.loadKDString("结账失败", "ClosePeriodService_4",
						"fi-gl-opplugin", new Object[0]), "0", "PF/E47QGTYD", result.getMessage() };
				createFailInfo(closeInfo, map, str);
				return;
			} else {
				getCloseInfoId(closeInfo, 0L, orgid, false);
				setCacheInfo(orgid, "2", closeInfo, map);
				isContinue = false;// 结束循环
				if(reachPeriodId > 0){
					closeInfo.setCurPeriodId(reachPeriodId);
					setCacheInfo(orgid, reachPeriodId, closeInfo, periodMap);
				}
				getAndSaveDynamicObject(orgid, closeInfo, "2", endTime - startTime, isContinue);
			}
		}
	}

	/**
	 * On success the period before the book's current period is used, and otherwise the current
	 * period itself. resultid becomes the close-item key.
	 */
	private void getCloseInfoId(ClosePeriodInfo closeInfo, Object resultid, Long orgid, boolean isSuccess) {
		Object id = resultid;
		Object period = isHaveBook(orgid, closeInfo, "curperiod");
		if (isSuccess) {
			period = GLUtil.getPreviousPeriod(period).getLong("id");
		}
		closeInfo.setCurPeriodId(period);
		closeInfo.setCloseitemPK(id);
	}

	/**
	 * Both overloads serialize the whole accumulated map, so the cached JSON lists every org
	 * handled so far in this message, not only the latest one.
	 */
	private void setCacheInfo(Long orgid, String state, ClosePeriodInfo closeInfo, Map<Long, String> map) {
		map.put(orgid, state);
		try {
			String comst = JSONUtils.toString(map);
			cache.put("companyState" + closeInfo.getPageId(), comst);
		} catch (IOException e) {
			throw new BOSException(e);
		}
	}

	private void setCacheInfo(Long orgid, Long periodId, ClosePeriodInfo closeInfo, Map<Long, Long> map) {
		map.put(orgid, periodId);
		try {
			String comst = JSONUtils.toString(map);
			cache.put("companyPeriod" + closeInfo.getPageId(), comst);
		} catch (IOException e) {
			throw new BOSException(e);
		}
	}

	/**
	 * Called only from createFailInfo, which passes state 2 and zero time.
	 */
	private void closeIsSuccess(long orgid, ClosePeriodInfo closeInfo, long time, String state,
			Map<Long, String> map) {
		getAndSaveDynamicObject(orgid, closeInfo, state, time,false);
		setCacheInfo(orgid, state, closeInfo, map);
	}

	/**
	 * Returns true when the book's current period is at or past the awaited period, judged on a
	 * 7-digit slice of each id.
	 */
	public boolean isLessSlePeriod(long orgid, ClosePeriodInfo closeInfo) {
		String currentPer = isHaveBook(orgid, closeInfo, "curperiod") + "";// 得到当前期间
		// Keeps the characters from length minus 8 to length minus 2. For example, 123456789012
		// has 12 digits, so indices 4 to 10 are kept, giving 5678901. An id with fewer than 8
		// digits throws StringIndexOutOfBoundsException.
		currentPer = currentPer.substring(currentPer.length() - 8, currentPer.length() - 1);
		String selectPer = closeInfo.getAwaitPeriodId() + "";
		selectPer = selectPer.substring(selectPer.length() - 8, selectPer.length() - 1);
		return Integer.parseInt(currentPer) >= Integer.parseInt(selectPer);// 当前期间大于等于选择期间
	}
}
