/*
 * Runs the general-ledger period close for account books inside the operation transaction. For the
 * auto-close entity, each selected book id is queried. Unless the "manual" option is set, the
 * target period becomes that book's next period, and every book of the same organization and book
 * type is closed. For any other entity, the first data entity supplies the organization and book
 * type directly. Each close rebuilds a status record, compares periods, refreshes balances and
 * runs the registered check items as entry rows. It may then cache the serialized record under
 * "closeCacheKey". A batch log line summarizing success or the collected errors is written last.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.util.GLUtil;

public class ClosePeriodOp extends AbstractOperationServicePlugIn {

	/**
	 * Entity name that selects the auto-close path, where data entities are account book ids
	 * rather than objects carrying org and bookstype.
	 */
	private static final String GL_AUTOCLOSEPERIOD = "gl_autocloseperiod";

	private static final Log log = LogFactory.getLog(ClosePeriodOp.class);

	/**
	 * Despite its name, this is the entity number of the close status record that createDataClosed
	 * deletes and recreates.
	 */
	private static final String closeStatus = "bd_closecheckitem";

	/**
	 * Distributed cache of the period-close module; closePeriod stores the serialized status
	 * record here only when the operation carries "closeCacheKey".
	 */
	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		if (GL_AUTOCLOSEPERIOD.equals(billEntityType.getName())) {
			getIdToBooks(args.getDataEntities());
		} else {
			startCloseperiod(args.getDataEntities()[0]);
		}

		// The batch log always loads the first data entity's id as an account book, even when
		// several books were closed on the auto path.
		addBatchLog(args.getDataEntities()[0].get("id"));
	}

	private void getIdToBooks(DynamicObject[] dataEntities) {
		// A set collapses duplicate ids, so each book is queried once.
		Set<Object> set = new HashSet<Object>(dataEntities.length);
		for (DynamicObject dyo : dataEntities) {
			set.add(dyo.get("id"));
		}
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,org,curperiod,bookstype",
				new QFilter("id", QCP.in, set).toArray());
		DynamicObject book = null;
		// The default "false" makes a missing variable mean automatic mode, where the target
		// period is derived per book.
		boolean isManual = "true".equals(operateOption.getVariableValue("manual", "false"));
		for (DynamicObject b : books) {
			book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
			book.set("org", BusinessDataServiceHelper.loadSingle(b.get("org"), "bos_org"));
			book.set("bookstype", b.get("bookstype"));
			// In automatic mode, a book with no next period gets an error row keyed by its id,
			// marks the whole operation failed and is skipped, while the remaining books still
			// close.
			if (!isManual) {
				DynamicObject nextPeriod = GLUtil.getNextPeriod(b.getLong("curperiod"));
				if (nextPeriod == null) {
					// 给前端一个错误提示，什么账簿的下一期间不存在
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setErrorLevel(ErrorLevel.Error.name());
					errorInfo.setMessage(ResManager.loadKDString("不存在下一期间，请维护下一期间", "ClosePeriodOp_0", "fi-gl-opplugin",
							new Object[0]));
					errorInfo.setPkValue(b.get("id"));
					operationResult.addErrorInfo(errorInfo);
					operationResult.setSuccess(false);
					continue;
				}
				// This shared option variable is overwritten for each book and must be set before
				// startCloseperiod, because closePeriod reads it back as the target period.
				operateOption.setVariableValue("reachperiod", nextPeriod.getString("id"));
			}
			// The bare book carries only org and bookstype, so startCloseperiod expands it to
			// every matching book.
			startCloseperiod(book);
		}
	}

	private void startCloseperiod(DynamicObject dyo) {
		DynamicObject orgD = dyo.getDynamicObject("org");
		// A missing org fails the operation with only a log entry and no error info for the user.
		if (orgD == null) {
			operationResult.setSuccess(false);
			log.error("传入组织在获取时为null");
			return;
		}
		long org = Long.parseLong(orgD.getPkValue().toString());
		// Kept boxed so getBook can compare its string form with "0", which drops the book type
		// filter.
		Object booktype = dyo.getLong("bookstype");
		for (DynamicObject book : getBook(org, booktype)) {
			closePeriod(book);
		}
	}

	// 结账
	private void closePeriod(DynamicObject book) {
		// Order matters: the old status is deleted and a fresh record created, entries are
		// cleared, the period range is checked, checks run, the header is filled, and the record
		// is optionally cached.
		Map<String, Object> map = new HashMap<String, Object>();
		long accountbookid = book.getLong("id");
		long org = book.getDynamicObject("org").getLong("id");
		long curperiod = book.getDynamicObject("curperiod").getLong("id");
		long booktype = book.getDynamicObject("bookstype").getLong("id");
		long startTime = System.currentTimeMillis();
		DynamicObject accountingentity = createDataClosed(accountbookid, org, curperiod, booktype);
		DynamicObjectCollection entitys = accountingentity.getDynamicObjectCollection("entryentity");
		entitys.clear();

		// The target period; previousPeriod, the period just before it, is the one actually
		// closed.
		Long reachPeriodId = Long.valueOf(getOption().getVariableValue("reachperiod"));
		long previousPeriod = ClosePeriodUtils.getSelfPreviousPeriodIdByPeriodId(reachPeriodId, booktype, org);// 结账期间

		// Returns 1 for a history opened period, -1 when the close period lies before the current
		// one, and 0 otherwise. For example, current period 3 with target 4 gives close period 3,
		// result 0, and checks run on period 3.
		int checkPeriod = checkPeriod(curperiod, previousPeriod, org, booktype, entitys);
		// 前置条件校验
		boolean isCheck = false;
		map.put("period", curperiod);
		// Only the history opened case checks against previousPeriod, records it as the status
		// period and exposes it as "openedperiod".
		if (checkPeriod > 0) {// curperiod在closeperiod之后
			isCheck = closeCheck(book, entitys, org, previousPeriod, booktype);
			map.put("period", previousPeriod);
			getOption().setVariableValue("openedperiod", String.valueOf(previousPeriod));
		} else if (checkPeriod == 0) {
			isCheck = closeCheck(book, entitys, org, curperiod, booktype);
		}
		// With result -1, no checks run and isCheck stays false, so the range row itself becomes
		// part of the failure message.
		if (!isCheck) {
			operationResult.setSuccess(false);

			OperateErrorInfo error = new OperateErrorInfo();
			error.setErrorLevel(ErrorLevel.Error.toString());
			StringBuilder sb = new StringBuilder();
			// The message joins, tab separated, the names of every row whose state is "0",
			// including period rows added by checkPeriod.
			for (DynamicObject dyo : entitys) {
				if ("0".equals(dyo.getString("checkstate"))) {
					sb.append(dyo.get("checkitem"));
					sb.append("\t");
				}
			}
			error.setMessage(sb.toString());
			error.setPkValue(book.getPkValue());

			operationResult.getAllErrorInfo().add(error);
		}
		long endTime = System.currentTimeMillis();
		map.put("allTime", endTime - startTime);
		map.put("org", org);
		map.put("ishavebook", false);
		map.put("bookstype", booktype);

		map.put("accountbookid", accountbookid);
		setOtherParam(accountingentity, map);
		// The cached value is the string serialization of the status record with all its entry
		// rows.
		if (this.operateOption.getVariables().containsKey("closeCacheKey")) {
			cache.put(this.operateOption.getVariableValue("closeCacheKey"),
					DataEntitySerializer.serializerToString(accountingentity));
		}
	}

	/**
	 * Copies org, period as a string, the fixed subsystem form number and the book id onto the
	 * status header.
	 */
	private void setOtherParam(DynamicObject accountingentity, Map<String, Object> params) {
		accountingentity.set("company", params.get("org"));
		accountingentity.set("period", params.get("period").toString());
		accountingentity.set("subsysformnum", "gl_accountbook");
		accountingentity.set("accountbooks", params.get("accountbookid"));
	}

	/**
	 * Deletes existing status records for this book, org and current period, then returns a new
	 * unsaved record; nothing here persists it.
	 */
	private DynamicObject createDataClosed(long accountbookid, long orgid, long curperiod, long booktype) {
		QFilter[] qf1 = { new QFilter("accountbooks", QCP.equals, String.valueOf(accountbookid)),
				new QFilter("company", QCP.equals, orgid), new QFilter("period", QCP.equals, curperiod) };
		DeleteServiceHelper.delete(closeStatus, qf1);
		return BusinessDataServiceHelper.newDynamicObject(closeStatus);
	}

	/**
	 * A disabled book short-circuits with one failure row and no balance refresh. Otherwise
	 * balances are refreshed, the executor runs every check item for the gl application, using the
	 * book type as category, and each result becomes an entry row.
	 */
	private boolean closeCheck(DynamicObject bookDyn, DynamicObjectCollection entitys, long org, long period,
			long booktype) {
		StringBuilder logSb = new StringBuilder();
		// An "enable" value of "0" marks the book disabled.
		if ("0".equals(bookDyn.getString("enable"))) {
			setCheckInfo(entitys,
					ResManager.loadKDString("账簿已禁用", "ClosePeriodOp_5", "fi-gl-opplugin", new Object[0]), "0", null, null,
					ResManager.loadKDString("该公司在此账簿类型下的账簿已被禁用。", "ClosePeriodOp_6", "fi-gl-opplugin", new Object[0]),
					"");
			return false;
		}
		// 结账之前，余额表与现金流量余额表先刷一遍
		balanceEqual(org, period, booktype);
		// 执行检查项
		CheckItemExecutionParam checkItemExecutionParam = new CheckItemExecutionParam(
				// 业务领域id
				BizAppServiceHelp.getAppIdByAppNumber("gl"),
				// 业务分类id
				String.valueOf(booktype),
				// 组织id
				org,
				// 期间
				period,
				// 期间维度名称
				null);

		// 执行所有检查项
		CheckExecutionResult executeResult = ClosePeriodCheckExecutor.instance.execute(checkItemExecutionParam);
		// 获取结果
		List<CheckExecutionResult.CheckResultWrapper> itemCheckResultList = executeResult.getItemCheckResultList();
		log.info("ClosePeriodOpLog-size" + itemCheckResultList.size());
		for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : itemCheckResultList) {
			logSb.append(checkResultWrapper.getCheckItem().getName());
			logSb.append("-");
			logSb.append(checkResultWrapper.getExecuteStatus().getCode());
			logSb.append(";");
			setCheckInfo(entitys, checkResultWrapper);
		}
		log.info("ClosePeriodOpLog-checkResult" + logSb);
		// Success comes from the executor's final approval, not from the row states added above.
		return executeResult.isFinalApproval();
	}

	private int checkPeriod(Long curPeriodId, Long closePeriodId, Long orgId, Long bookTypeId,
			DynamicObjectCollection entitys) {
		int reslut = 0;
		// Icon shared by both period rows.
		String icon = "/icons/pc/entrance/cn_dianzihuidan_48_48.png";
		// A history opened period wins without any comparison and yields 1.
		if (ClosePeriodUtils.isHistoryOpenedPeriod(orgId, bookTypeId, closePeriodId)) {
			setSuccessInfo(entitys, ResManager.loadKDString("是历史打开期间", "ClosePeriodOp_1", "fi-gl-opplugin", new Object[0]),
					"1", icon);
			reslut = 1;
		} else {
			// Negative when the close period precedes the current period, for example current 5
			// with close period 3.
			int compareToCurPeriod = ClosePeriodUtils.comparePeriod(closePeriodId, curPeriodId);
			if (compareToCurPeriod < 0) {
				setCheckInfo(entitys, ResManager.loadKDString("期间范围不符", "ClosePeriodOp_2", "fi-gl-opplugin", new Object[0]),
						"0", null, null,
						ResManager.loadKDString("当前期间大于或等于待结账期间", "ClosePeriodOp_3", "fi-gl-opplugin", new Object[0]),
						icon);
				reslut = -1;
			} else {
				setSuccessInfo(entitys, ResManager.loadKDString("是当前期间", "ClosePeriodOp_4", "fi-gl-opplugin", new Object[0]),
						"1", icon);
			}
		}
		return reslut;
	}

	/**
	 * Booktype "0" means every book of the organization. Ids are queried first, then full books
	 * load from cache, and the result follows the order of the returned map's values.
	 */
	private DynamicObject[] getBook(Object org, Object booktype) {
		QFilter qf = new QFilter("org", QCP.equals, org);
		if (!"0".equals(booktype.toString())) {
			qf.and(new QFilter("bookstype", QCP.equals, booktype));
		}
		DynamicObjectCollection bookid = QueryServiceHelper.query("gl_accountbook", "id", qf.toArray());
		Object[] ids = new Object[bookid.size()];
		for (int i = 0; i < bookid.size(); i++) {
			ids[i] = ((DynamicObject) bookid.get(i)).get("id");
		}
		return BusinessDataServiceHelper
				.loadFromCache(ids, EntityMetadataCache.getDataEntityType("gl_accountbook")).values()
				.toArray(new DynamicObject[0]);
	}

	private void balanceEqual(long org, long period, long booktype) {
		// Both balance and cash-flow balance tables are recalculated for the org, book type and
		// period before the checks read them.
		CalculatorCFs.calculator(org, booktype, period, "gl_balance_log", true);
		CalculatorCFs.calculator(org, booktype, period, "gl_cashflow_log", true);
	}

	/**
	 * PASS gives state "1". FAIL gives state "0" with the item name as the fallback message, plus
	 * the item's online view id and bill filter. Any other status gives state "0" with the raw
	 * error message.
	 */
	private void setCheckInfo(DynamicObjectCollection entitys,
			CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
		CheckItemDetail checkItem = checkResultWrapper.getCheckItem();
		ExecuteStatus executeStatus = checkResultWrapper.getExecuteStatus();
		String errMsg = checkResultWrapper.getErrMsg();
		if (ExecuteStatus.PASS.equals(executeStatus)) {
			setSuccessInfo(entitys, checkItem.getName(), "1", checkItem.getCustomizeIcon());
		} else if (ExecuteStatus.FAIL.equals(executeStatus)) {
			// 如果自定义检查项没有返回自定义信息，则使用默认自定义信息：检查项名称
			if (StringUtils.isBlank(errMsg)) {
				errMsg = checkItem.getName();
			}

			String onlineViewId = checkItem.getOnlineViewId();
			// When the item names an online view other than gl_balance, the row carries the view
			// id and filter but no message.
			if (StringUtils.isNotBlank(onlineViewId) && !"gl_balance".equals(onlineViewId)) {
				errMsg = null;
			}

			String filterStr = "";
			QFilter[] billFilters = checkResultWrapper.getBillFilters();
			if (!Objects.isNull(billFilters) && billFilters.length > 0) {
				QFilter filter = null;
				// The first filter is the base and later ones are AND-chained, so three filters
				// yield f1 AND f2 AND f3, serialized once.
				for (QFilter qFilter : billFilters) {
					if (null == filter) {
						filter = qFilter;
					} else {
						filter = filter.and(qFilter);
					}
				}

				if (null != filter) {
					filterStr = filter.toSerializedString();
				}
			}

			setCheckInfo(entitys, checkItem.getName(), "0", filterStr, onlineViewId, errMsg, checkItem.getCustomizeIcon());
		} else {
			// 出现异常
			setCheckInfo(entitys, checkItem.getName(), "0", null, null, errMsg, checkItem.getCustomizeIcon());
		}
	}

	/**
	 * Adds the row through setSuccessInfo, then sets the drill-down query, target form and message
	 * on it.
	 */
	private DynamicObject setCheckInfo(DynamicObjectCollection entitys, String checkitem, String checkstate,
			String formquery, String formnumber, String message, String menuid) {
		DynamicObject entity = setSuccessInfo(entitys, checkitem, checkstate, menuid);
		entity.set("formquery", formquery);
		entity.set("formnumber", formnumber);
		entity.set("message", message);
		return entity;
	}

	private DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem, String checkstate,
			String menuid) {
		// Rows use the collection's own entry type and are appended, so their order matches the
		// order of the checks.
		DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
		entity.set("checkitem", checkitem);
		entity.set("checkstate", checkstate);
		// A blank icon falls back to the default close icon.
		if (StringUtils.isBlank(menuid)) {
			menuid = "icons/pc/entrance/zz_qmjz_48_48.png";
		}
		entity.set("menuid", menuid);
		entitys.add(entity);
		return entity;
	}

	/**
	 * 添加批处理日志
	 */
	private void addBatchLog(Object accountBookId) {
		// The book type name is filled only on the success branch, so failure lines always show it
		// empty.
		String reachPeriodNum = "";
		String previousPeriodNum = "";
		long orgId = 0L;
		String bookTypeName = "";
		DynamicObject dynamicObject = null;
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(new Object[] { accountBookId },
				EntityMetadataCache.getDataEntityType("gl_accountbook"));
		// If the book cannot be loaded, orgId stays 0 and the log is written without an
		// organization.
		if (null != dynamicObjects && dynamicObjects.length > 0) {
			dynamicObject = dynamicObjects[0];
			orgId = dynamicObject.getDynamicObject("org").getLong("id");
		}

		String str = "";
		// On success, the reloaded book's current period is reported as "before" and its next
		// period as "after"; a missing next period leaves "after" empty.
		if (operationResult.isSuccess()) {
			if (dynamicObject != null) {
				bookTypeName = dynamicObject.getDynamicObject("bookstype").getString("name");
				Long curperiodId = dynamicObject.getLong("curperiod.id");
				DynamicObject nextPeriod = GLUtil.getNextPeriod(curperiodId);
				if (nextPeriod != null) {
					reachPeriodNum = nextPeriod.getString("number");
				}
				previousPeriodNum = dynamicObject.getString("curperiod.number");
			}
			str = String.format(
					ResManager.loadKDString("结账成功，%1$s: " + "操作前期间: %2$s，" + "操作后期间: %3$s",
							"ClosePeriodOpBatchLogSuccess", "fi-gl-opplugin", new Object[0]),
					bookTypeName, previousPeriodNum, reachPeriodNum);
		} else {
			str = String.format(
					ResManager.loadKDString("结账失败，%1$s: %2$s", "ClosePeriodOpBatchLogFail", "fi-gl-opplugin",
							new Object[0]),
					bookTypeName, operationResult.getAllErrorInfo().toString().replace("[", "").replace("]", "").trim());
		}
		ClosePeriodUtils.addBatchLog(str,
				ResManager.loadKDString("结账", "ClosePeriodOp", "fi-gl-opplugin", new Object[0]), orgId);
	}

}
