/*
 * Renumbers general-ledger vouchers within one org, book type and period so their bill numbers
 * follow the voucher code rule, and records each change as a gl_voucherbreakpoint entry. For each
 * incoming voucher the operation takes a close-period lock on the org and book type. It then uses
 * the code rule to choose between two strategies: plain sequential renumbering per sort-item
 * group, which recycles the numbers left over as intermit numbers, or filling gaps from the rule's
 * break-number queue. Voucher updates and intermit-number inserts are split into pages of PAGESIZE
 * and run as background tasks, and their futures are awaited before the rule's intermit numbers
 * are consumed or recycled.
 */
package kd.fi.gl.opplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.closeperiod.VoucherIntermitNOInfo;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

public class CheckBreakPointOp extends AbstractOperationServicePlugIn {

	private static final Log LOGGER = LogFactory.getLog(CheckBreakPointOp.class);

	/**
	 * Page size for each background save task, for both voucher updates and intermit-number
	 * inserts; in adjustByRule it is also the largest number of vouchers per group and voucher key
	 * that still get fresh numbers.
	 */
	private static final int PAGESIZE = 20000;

	/**
	 * Longest renumbered bill number that adjustByOrgPeriod accepts; a longer generated number
	 * stops the run with an error.
	 */
	private static final int NUMLEN = 30;

	/**
	 * Keys built as org+booktype+period that this plugin instance has already handled, so several
	 * vouchers of one period in the same call trigger a single adjustment.
	 */
	private LinkedHashSet<String> list = new LinkedHashSet<>();

	/**
	 * The success id list is cleared first, and each failed check below returns from the whole
	 * method, so a voucher that fails one check leaves all later vouchers in the batch
	 * unprocessed.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dyos = e.getDataEntities();
		getOperationResult().getSuccessPkIds().clear();
		for (DynamicObject d : dyos) {
			String id = d.getString("id");
			DynamicObject dyo;
			// For id "0" the passed object is used as is; any other id reloads the stored
			// gl_voucher, and the null check below reports a voucher that could not be loaded.
			if (!"0".equals(id)) {
				dyo = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("gl_voucher"));
			} else {
				dyo = d;
			}
			if (dyo == null) {
				operationResult.setSuccess(false);
				operationResult.setMessage(
						ResManager.loadKDString("传入的凭证不存在", "CheckBreakPointOp_0", "fi-gl-opplugin", new Object[0]));
				return;
			}
			if (dyo.get("org") == null) {
				operationResult.setSuccess(false);
				operationResult.setMessage(
						ResManager.loadKDString("传入组织在获取时为null", "CheckBreakPointOp_1", "fi-gl-opplugin", new Object[0]));
				return;
			}
			if (dyo.get("period") == null) {
				operationResult.setSuccess(false);
				operationResult.setMessage(
						ResManager.loadKDString("传入期间在获取时为null", "CheckBreakPointOp_2", "fi-gl-opplugin", new Object[0]));
				return;
			}
			if (dyo.get("booktype") == null) {
				operationResult.setSuccess(false);
				operationResult.setMessage(
						ResManager.loadKDString("传入账簿类型在获取时为null", "CheckBreakPointOp_3", "fi-gl-opplugin", new Object[0]));
				return;
			}
			String org;
			String curperiod;
			String bookstype;
			// The references may arrive as loaded objects or as raw id values; only org is tested,
			// and period and booktype are read in the same form.
			if (dyo.get("org") instanceof DynamicObject) {
				org = ((DynamicObject) dyo.get("org")).getString("id");
				curperiod = ((DynamicObject) dyo.get("period")).getString("id");
				bookstype = ((DynamicObject) dyo.get("booktype")).getString("id");
			} else {
				org = dyo.getString("org");
				curperiod = dyo.getString("period");
				bookstype = dyo.getString("booktype");
			}
			// The adjustment runs inside the ClosePeriod lock for this org and book type; when
			// tryLock reports false, the message below asks the user to retry later.
			boolean locked = Lock.tryLock(Long.parseLong(org), Long.parseLong(bookstype), LockKey.ClosePeriod, () -> {
				adjustBreakPoint(org, curperiod, bookstype, dyo);
			});
			if (!locked) {
				operationResult.setSuccess(false);
				operationResult.setMessage(ResManager.loadKDString("当前账簿正在调整断号请稍后再试。", "CheckBreakPointOp_100", GLApp.instance.oppluginModule()));
			}
		}

	}

	/**
	 * Chooses and runs the renumbering strategy for one org, period and book type. The code rule
	 * is looked up through a blank voucher with status B and the given org. Any exception from
	 * either strategy is logged and turned into a failed result instead of being propagated.
	 */
	private void adjustBreakPoint(String org, String curperiod, String bookstype, DynamicObject dyo) {
		Map<String, Object> map = new HashMap<>(10);
		// A combination already adjusted by this instance is skipped without any result change.
		if (list.contains(org + bookstype + curperiod)) {
			return;
		}
		list.add(org + bookstype + curperiod);
		map.put("orgId", org);
		map.put("period", curperiod);
		map.put("booktype", bookstype);
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
		obj.set("billstatus", "B");
		obj.set("org", org);
		CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, org);
		if (coderule == null) {
			operationResult.setSuccess(false);
			OperateErrorInfo error = new OperateErrorInfo();
			error.setMessage(ResManager.loadKDString("该组织没有设置凭证提交编码规则，请设置编码规则", "CheckBreakPointOp_4", "fi-gl-opplugin",
					new Object[0]));
			operationResult.addErrorInfo(error);
			return;
		}
		DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
		List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);

		List<Map<String, String>> issortitemFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes,
				false);
		List<Map<String, String>> issortitemTrueFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes,
				true);
		boolean sortbyorg = false;
		boolean sortbyperiod = false;
		// Scans the rule segments: the run counts as grouped by org when any sort segment's
		// attribute contains "org", and as grouped by period when one contains "period.number".
		for (int i = 0; i < codeRuleEntryAttributes.size(); i++) {
			HashMap<String, String> codeRuleEntryMap = codeRuleEntryAttributes.get(i);
			String issortitem = codeRuleEntryMap.get("issortitem");
			String valueatribute = codeRuleEntryMap.get("valueatribute");
			if ("true".equals(issortitem) && valueatribute.contains("org"))
				sortbyorg = true;
			if ("true".equals(issortitem) && valueatribute.contains("period.number"))
				sortbyperiod = true;
		}
		try {
			// Sequential renumbering is used when the rule groups by both org and period, or when
			// the rule is not a non-break rule; only a non-break rule that is not grouped by both
			// takes the gap-filling path.
			if (sortbyorg && sortbyperiod || !coderule.getIsNonBreak()) {
				long tick = System.currentTimeMillis();
				adjustByOrgPeriod(map, issortitemFields, issortitemTrueFields, codeRuleEntryAttributes, coderule, dyo);
				LOGGER.info("checkBreakPoint_adjustByOrgPeriod cost:" + (System.currentTimeMillis() - tick));
			} else {
				long tick = System.currentTimeMillis();
				adjustByRule(map, issortitemFields, issortitemTrueFields, codeRuleEntryAttributes, coderule);
				LOGGER.info("checkBreakPoint_adjustByRule cost:" + (System.currentTimeMillis() - tick));
			}
		} catch (Exception e) {
			LOGGER.error(dyo.get("org") + ": 执行断号调整失败", e);
			operationResult.setMessage(GLUtil.printError(e));
			operationResult.setSuccess(false);
		}
	}

	/**
	 * Advances the shared init cursor to the next row whose bill number fits the code rule, and
	 * returns that row's group key under "key" and its serial under "serial". The template is
	 * built with serial "1" only to learn where the serial sits: for indexOfSerial 3 and
	 * lengthOfSerial 4, billno JZ-0012 gives substring 3..7, which is serial 12. "key" is
	 * overwritten for each row read. An empty map means the cursor was already exhausted, and a
	 * map with "key" but no "serial" means the cursor ran out without a match.
	 */
	private Map<String, Object> getInitSerialMap(String codeRuleId, DataSet initDataset,
			List<Map<String, String>> issortitemFields, List<Map<String, String>> issortitemTrueFields) {
		String sortItemValue = null;
		Map<String, Object> voucherinfo = null;
		Row row = null;

		Map<String, String> resetNumMap = null;
		String templateNumber = null, number = null;
		Map<String, Object> result = new HashMap<>(2);
		while (initDataset.hasNext()) {
			row = initDataset.next();
			voucherinfo = GLBreakPointUtil.getVoucherInfo(issortitemTrueFields, row);
			sortItemValue = GLBreakPointUtil.getSortitemvalue(issortitemFields, voucherinfo);
			result.put("key", sortItemValue);
			resetNumMap = GLBreakPointUtil.resetBreakNumber(codeRuleId, "1", voucherinfo);
			templateNumber = resetNumMap.get("resetNumber");
			number = row.getString("billno");
			boolean ismatch = GLBreakPointUtil.isMatchCodeRule(number, templateNumber,
					Integer.parseInt(resetNumMap.get("indexOfSerial")),
					Integer.parseInt(resetNumMap.get("lengthOfSerial")));
			if (ismatch) {
				int indexOfSerial = Integer.parseInt(resetNumMap.get("indexOfSerial"));
				int lengthOfSerial = Integer.parseInt(resetNumMap.get("lengthOfSerial"));
				result.put("serial",
						Integer.parseInt(number.substring(indexOfSerial, indexOfSerial + lengthOfSerial)));
				break;
			}
		}
		return result;
	}

	/**
	 * Gap-filling renumbering for a non-break rule. Two cursors run together: initdataset, read
	 * one fitting voucher at a time through getInitSerialMap, supplies serials already in use,
	 * while voucherDataset visits vouchers in bookeddateorder order. A voucher takes the next
	 * existing serial of its group when that serial is below the smallest queued break number;
	 * otherwise it takes that break number, or it waits for a brand-new number from the code rule
	 * at the end. Serials left unassigned are recycled and the break numbers used are consumed.
	 */
	private void adjustByRule(Map<String, Object> paramMap, List<Map<String, String>> issortitemFields,
			List<Map<String, String>> issortitemTrueFields, List<HashMap<String, String>> codeRuleEntryAttributes,
			CodeRuleInfo coderule) {
		List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>();
		// The operation option bookeddateorder is parsed as an int and passed as the last query
		// argument, so it must be numeric or parseInt throws.
		int dateordertype = Integer.parseInt(getOption().getVariableValue("bookeddateorder"));
		Map<String, VoucherIntermitNOInfo> sortItemKeyBreakNosMap = new HashMap<>(4);
		Map<String, List<Long>> sortItemKeyDeleteNosMap = new HashMap<>(4);
		// Smallest queued break number of the current voucher's group, where Long.MAX_VALUE means
		// none.
		long minbreakSerial = Long.MAX_VALUE;
		// Vouchers that get neither an existing serial nor a break number, keyed by group and then
		// by voucher key; the parallel boolean map marks keys whose id list is still at most
		// PAGESIZE long.
		Map<String, Map<String, List<Long>>> sortItemKeyVouKeyIdsMap = new HashMap<>(4);
		Map<String, Map<String, Boolean>> sortItemKeyVouKeyBoolMap = new HashMap<>(4);
		// Same voucher query as the main cursor but with 0 as the last argument; it is read as the
		// init cursor and closed in the finally block.
		DataSet initdataset = GLBreakPointUtil.queryVoucherDataset(paramMap, codeRuleEntryAttributes, null, 1, 1, 0);
		try {
			// Existing serials not handed to any voucher, per group, to be written back as
			// intermit numbers.
			Map<String, List<Integer>> sortItemKeyRecycleNosMap = new HashMap();
			Map<String, Object> initSerialMap = getInitSerialMap(coderule.getId(), initdataset, issortitemFields,
					issortitemTrueFields);
			List<Object[]> paramList = new LinkedList<>();
			List<DynamicObject> voucherBreakPointList = new LinkedList<>();
			Map<String, Object> voucherinfo = null;
			Row row = null;
			MainEntityType voucherBreakPointType = EntityMetadataCache
					.getDataEntityType("gl_voucherbreakpoint");
			Date curtime = new Date();
			String sortItemValue = null;
			String templateNumber = null, number = null;
			Map<String, String> resetNumMap = null;

			// The main cursor is closed by try-with-resources, while initdataset stays open until
			// the finally block because it is drained after this loop.
			try (DataSet voucherDataset = GLBreakPointUtil.queryVoucherDataset(paramMap, codeRuleEntryAttributes, null,
					1, 1, dateordertype)) {
				if (paramList.size() == PAGESIZE && voucherDataset.hasNext()) {
					Future<Boolean> future = GLThreadService.submitAndGetResult(
							this.getClass().getName() + "-" + "gl_adjustvoucherno_vou",
							new SaveVoucherThread(paramList, voucherBreakPointList));
					resultList.add(future);
					paramList = new LinkedList<>();

					voucherBreakPointList = new LinkedList<>();
				}
				String resetNumber = null;
				long vid = 0;
				String sourceType = null;
				String voucherKey = null;
				while (voucherDataset.hasNext()) {

					row = voucherDataset.next();
					voucherinfo = GLBreakPointUtil.getVoucherInfo(issortitemTrueFields, row);
					sortItemValue = GLBreakPointUtil.getSortitemvalue(issortitemFields, voucherinfo);
					// sortItemValue, built from issortitemFields, keys the break queue, the delete
					// list and the init-cursor match; voucherKey, built from issortitemTrueFields,
					// splits a group's fallback vouchers into separate numbering batches.
					voucherKey = GLBreakPointUtil.getSortitemvalue(issortitemTrueFields, voucherinfo);
					VoucherIntermitNOInfo noInfo = sortItemKeyBreakNosMap.get(sortItemValue);
					// Break numbers are fetched from the rule once per group, then taken from this
					// in-memory queue as vouchers use them.
					if (noInfo == null) {
						noInfo = new VoucherIntermitNOInfo(GLBreakPointUtil.getBreakNos(coderule.getId(), sortItemValue),
								0, 0);
						sortItemKeyBreakNosMap.put(sortItemValue, noInfo);
					}
					resetNumMap = GLBreakPointUtil.resetBreakNumber(coderule.getId(), "1", voucherinfo);
					templateNumber = resetNumMap.get("resetNumber");
					number = row.getString("billno");
					boolean ismatch = GLBreakPointUtil.isMatchCodeRule(number, templateNumber,
							Integer.parseInt(resetNumMap.get("indexOfSerial")),
							Integer.parseInt(resetNumMap.get("lengthOfSerial")));
					Queue<Long> breakNos = noInfo.getBreakNos();
					int indexOfSerial = Integer.parseInt(resetNumMap.get("indexOfSerial"));
					int lengthOfSerial = Integer.parseInt(resetNumMap.get("lengthOfSerial"));
					// A bill number that does not fit the rule gets Integer.MAX_VALUE, so any
					// available serial counts as lower for it.
					int curSerial = ismatch
							? Integer.parseInt(number.substring(indexOfSerial, indexOfSerial + lengthOfSerial))
							: Integer.MAX_VALUE;
					if (minbreakSerial == Long.MAX_VALUE && !breakNos.isEmpty()) {
						minbreakSerial = breakNos.peek();
					}
					String initKey = (String) initSerialMap.get("key");
					Integer initSerial = (Integer) initSerialMap.get("serial");
					// Catches the init cursor up to the current group: serials of other groups
					// passed over here go to no voucher and are queued for recycling under their
					// own key. The loop stops when the keys match or the cursor is exhausted,
					// which gives an empty map and a null key.
					while (initKey != null && !initKey.equals(sortItemValue)) {
						if (initSerialMap.get("serial") != null) {
							sortItemKeyRecycleNosMap.computeIfAbsent(initSerialMap.get("key") + "",
									key -> new ArrayList<>())
									.add(Integer.parseInt(initSerialMap.get("serial") + ""));
						}
						initSerialMap = getInitSerialMap(coderule.getId(), initdataset, issortitemFields,
								issortitemTrueFields);
						initKey = (String) initSerialMap.get("key");
						initSerial = (Integer) initSerialMap.get("serial");
					}
					// Takes the existing serial when it is below the smallest break number and not
					// above the voucher's own serial, or when the bill number does not fit the
					// rule. Example: with existing serials 1, 2, 3 and no break numbers, if the
					// holder of 3 comes first it gets 1, and the cursor moves on to 2 for the next
					// voucher.
					if (initKey != null && initSerial != null && initKey.equals(sortItemValue)
							&& initSerial < minbreakSerial && (ismatch && initSerial <= curSerial || !ismatch)) {
						resetNumber = (String) GLBreakPointUtil
								.resetBreakNumber(coderule.getId(), initSerial + "", voucherinfo).get("resetNumber");
						// A voucher that already holds that serial needs no update, but the cursor
						// still advances past it below.
						if (ismatch && initSerial == curSerial) {
						} else {
							vid = row.getLong("id");
							Object[] params = new Object[2];
							params[0] = resetNumber;
							params[1] = vid;
							paramList.add(params);
							DynamicObject voucherBreakPoint = buildVoucherBreakPointFromRow(row, voucherBreakPointType, curtime,
									resetNumber);
							voucherBreakPointList.add(voucherBreakPoint);
						}
						initSerialMap = getInitSerialMap(coderule.getId(), initdataset, issortitemFields,
								issortitemTrueFields);
					} else if (ismatch && minbreakSerial < curSerial || !ismatch
							&& minbreakSerial != Long.MAX_VALUE) {
						resetNumber = (String) GLBreakPointUtil
								.resetBreakNumber(coderule.getId(), minbreakSerial + "", voucherinfo).get("resetNumber");
						vid = row.getLong("id");
						Object[] params = new Object[2];
						params[0] = resetNumber;
						params[1] = vid;
						paramList.add(params);
						DynamicObject voucherBreakPoint = buildVoucherBreakPointFromRow(row, voucherBreakPointType, curtime,
								resetNumber);
						voucherBreakPointList.add(voucherBreakPoint);
						sortItemKeyDeleteNosMap.computeIfAbsent(sortItemValue, key -> new ArrayList())
								.add(breakNos.poll());

					} else {
						// No serial is available, so the voucher id waits for a fresh batch of
						// numbers from the code rule. The flag turns false once more than PAGESIZE
						// ids share one group and voucher key, and that batch is then left out of
						// the renumbering below.
						Map<String, List<Long>> voucherKeyIdsMap = sortItemKeyVouKeyIdsMap.computeIfAbsent(sortItemValue, key -> new HashMap<>());
						List<Long> ids = voucherKeyIdsMap.computeIfAbsent(voucherKey, key -> new ArrayList<>());
						ids.add(row.getLong("id"));
						Map<String, Boolean> voucherKeyBoolMap = sortItemKeyVouKeyBoolMap.computeIfAbsent(sortItemValue, key -> new HashMap<>());
						if (ids.size() > PAGESIZE)
							voucherKeyBoolMap.put(voucherKey, false);
						else
							voucherKeyBoolMap.put(voucherKey, true);

					}
					// Reset so that the next row peeks at its own group's queue instead of reusing
					// this group's value.
					minbreakSerial = Long.MAX_VALUE;
					// After the last row the collected updates go to one background
					// SaveVoucherThread; a dataset with no rows submits nothing.
					if (!voucherDataset.hasNext()) {
						Future<Boolean> future = GLThreadService.submitAndGetResult(
								this.getClass().getName() + "-" + "gl_adjustvoucherno_vou",
								new SaveVoucherThread(paramList, voucherBreakPointList));
						resultList.add(future);
					}
				}
			}

			// Each save task is awaited; a failure is rethrown unchecked, which skips the
			// consuming and recycling below and reaches the catch in adjustBreakPoint.
			for (Future<Boolean> taskResult : resultList) {
				try {
					taskResult.get();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			// For each group, the count of break numbers given to vouchers is passed to
			// consumeIntermitNumber.
			for (Map.Entry<String, List<Long>> entry : sortItemKeyDeleteNosMap.entrySet()) {
				List<Long> nos = entry.getValue();
				if (nos.isEmpty()) {
					continue;
				}
				CodeRuleServiceHelper.consumeIntermitNumber(coderule, entry.getKey(), nos.size());
			}
			// Drains the init cursor: serials never reached by the main loop are also queued for
			// recycling, and an empty map marks the end.
			while (!initSerialMap.isEmpty()) {
				if (initSerialMap.get("serial") != null) {
					sortItemKeyRecycleNosMap.computeIfAbsent(initSerialMap.get("key") + "", key -> new ArrayList<>())
							.add(Integer.parseInt(initSerialMap.get("serial") + ""));
				}
				initSerialMap = getInitSerialMap(coderule.getId(), initdataset, issortitemFields, issortitemTrueFields);
			}
			// Leftover serials are written per group through the list mode of doRecycle, with an
			// empty segment entry id.
			for (Map.Entry<String, List<Integer>> entry : sortItemKeyRecycleNosMap.entrySet()) {
				doRecycle(null, entry.getValue(), coderule.getId(), "", entry.getKey(), coderule);
			}

			// The org, book type and period ids are stored as strings in paramMap and are parsed
			// here for the duplicate-number query.
			long orgId = Long.parseLong(String.valueOf(paramMap.get("orgId")));
			long bookTypeId = Long.parseLong(String.valueOf(paramMap.get("booktype")));
			long periodId = Long.parseLong(String.valueOf(paramMap.get("period")));
			for (Map.Entry<String, Map<String, List<Long>>> entry : sortItemKeyVouKeyIdsMap.entrySet()) {
				Map<String, Boolean> voucherKeyBoolMap = sortItemKeyVouKeyBoolMap.get(entry.getKey());
				for (Map.Entry<String, List<Long>> ventry : entry.getValue().entrySet()) {
					// Batches flagged false, with more than PAGESIZE ids, are skipped and keep
					// their bill numbers.
					if (voucherKeyBoolMap != null && !voucherKeyBoolMap.get(ventry.getKey()))
						continue;
						List<Long> voucherIdList = ventry.getValue();
						if(!voucherIdList.isEmpty()) {
							// The first voucher of the batch serves as the template: its billno is
							// blanked and its status set to B before numbers are requested, and
							// the org passed to the rule comes from it.
							DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherIdList.get(0), "gl_voucher");
							voucher.set("billno", "");
							voucher.set("billstatus", "B");

							String[] billNumbers = CodeRuleServiceHelper.getBatchNumber("gl_voucher", voucher, voucher.getString("org.id"), voucherIdList.size());

							List<String> billNumberList = new ArrayList<>(Arrays.asList(billNumbers));

							// Numbers from the rule may already belong to other vouchers of the
							// same org, book type and period. Those are dropped and only the
							// shortfall is requested again, with just the new batch checked each
							// round. Example: for 5 ids where 2 of the 5 returned numbers are
							// taken, 3 remain and 2 more are requested and checked; the loop ends
							// once a new batch has no collisions or the list is full.
							Set<String> existsNumberSet = getExistsVoucherNumberSet(orgId, bookTypeId, periodId, voucherIdList, billNumbers);
							boolean isUse = !(existsNumberSet.isEmpty());
							while (isUse) {
								billNumberList.removeAll(existsNumberSet);
								if (voucherIdList.size() != billNumberList.size()) {
									billNumbers = CodeRuleServiceHelper.getBatchNumber("gl_voucher", voucher,
											voucher.getString("org.id"), voucherIdList.size() - billNumberList.size());
									billNumberList.addAll(Arrays.asList(billNumbers));
									existsNumberSet = getExistsVoucherNumberSet(orgId, bookTypeId, periodId, voucherIdList,
											billNumbers);
									isUse = !(existsNumberSet.isEmpty());
								} else {
									isUse = false;
									existsNumberSet.clear();
								}
							}

							// Numbers are paired with ids by position, and the breakpoint records
							// are built from the fully loaded vouchers.
							paramList = new ArrayList<>(billNumberList.size());
							voucherBreakPointList = new ArrayList<>(billNumberList.size());
							Map<Long, DynamicObject> voucherMap = BreakPointCommonUtil.getVoucherMap(voucherIdList);
							for (int i = 0; i < voucherIdList.size(); i++) {
								long id = voucherIdList.get(i);
								String newvoucherno = billNumberList.get(i);
								Object[] params = new Object[]{newvoucherno, id};
								paramList.add(params);
								DynamicObject voucherBreakPoint = buildVoucherBreakPoint(voucherMap.get(id), voucherBreakPointType, curtime,
										newvoucherno);
								voucherBreakPointList.add(voucherBreakPoint);
							}
							// Each batch is saved synchronously here, unlike the threaded pages of
							// the main loop.
							GLBreakPointUtil.saveVouchers(paramList,
									voucherBreakPointList.toArray(new DynamicObject[0]),
									"gl_checkbreakpoint_adjustbillno");
						}
				}
			}
		} finally {
			if (initdataset != null) {
				initdataset.close();
			}
		}
	}

	/**
	 * 建立一个调整申请的断点调整单。
	 */
	private DynamicObject buildVoucherBreakPoint(DynamicObject voucher, MainEntityType voucherBreakPointType,
			Date curtime, String newvoucherno) {
		// Both curvoucherno and newvoucherno receive the new number, and the adjuster is the
		// current request user; curtime is shared, so all records of one run carry the same adjust
		// date.
		DynamicObject voucherBreakPoint = BreakPointCommonUtil.buildVoucherBreakPoint(voucher,
				voucherBreakPointType);
		voucherBreakPoint.set("adjuster", RequestContext.get().getCurrUserId());
		voucherBreakPoint.set("adjustdate", curtime);
		voucherBreakPoint.set("curvoucherno", newvoucherno);
		voucherBreakPoint.set("newvoucherno", newvoucherno);
		return voucherBreakPoint;
	}

	/**
	 * Row-based twin of buildVoucherBreakPoint, used in the cursor loops; it sets the same four
	 * fields.
	 */
	private DynamicObject buildVoucherBreakPointFromRow(Row voucherRow, MainEntityType voucherBreakPointType,
			Date curtime, String newvoucherno) {
		DynamicObject voucherBreakPoint = BreakPointCommonUtil.buildVoucherBreakPointFromRow(voucherRow,
				voucherBreakPointType);
		voucherBreakPoint.set("adjuster", RequestContext.get().getCurrUserId());
		voucherBreakPoint.set("adjustdate", curtime);
		voucherBreakPoint.set("curvoucherno", newvoucherno);
		voucherBreakPoint.set("newvoucherno", newvoucherno);
		return voucherBreakPoint;
	}

	/**
	 * Returns which of billNumbers already belong to vouchers of this org, book type and period
	 * other than the ids being renumbered; the id exclusion keeps a batch from colliding with its
	 * own current numbers.
	 */
	private Set<String> getExistsVoucherNumberSet(long orgId, long bookTypeId, long periodId, List<Long> voucherIdList,
			String[] billNumbers) {
		Set<String> existsNumberSet = new HashSet<>(billNumbers.length);
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org", "=", orgId);
		qfBuilder.add("booktype", "=", bookTypeId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("billno", "in", billNumbers);
		qfBuilder.add("id", "not in", voucherIdList);
		try (DataSet voucherDataSet = QueryServiceHelper.queryDataSet("", "gl_voucher", "billno",
				qfBuilder.toArray(), null)) {
			while (voucherDataSet.hasNext()) {
				existsNumberSet.add(voucherDataSet.next().getString("billno"));
			}
		}
		return existsNumberSet;
	}

	/**
	 * 按照period和org取凭证，
	 */
	private void adjustByOrgPeriod(Map<String, Object> paramMap, List<Map<String, String>> issortitemFields,
			List<Map<String, String>> issortitemTrueFields, List<HashMap<String, String>> codeRuleEntryAttributes,
			CodeRuleInfo coderule, DynamicObject dyo) {
		// Sequential renumbering: the vouchers of each sort-item group get serials 1, 2, 3 and so
		// on in bookeddateorder order, whatever they held before. Afterwards the intermit numbers
		// below each group's next counter are consumed, and the range from that counter up to the
		// largest old serial found is recycled as intermit numbers.
		List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>();
		int dateordertype = Integer.parseInt(getOption().getVariableValue("bookeddateorder"));
		long sTick = System.currentTimeMillis();
		try (DataSet voucherDataset = GLBreakPointUtil.queryVoucherDataset(paramMap, codeRuleEntryAttributes, null, 1,
				1, dateordertype)) {
			// With no vouchers the run only logs, showing names when the references are loaded
			// objects and raw values otherwise.
			if (!voucherDataset.hasNext()) {
				LOGGER.info(String.format(ResManager.loadKDString("%1$s组织在%2$s%3$s期间没有需要检查的凭证",
						"CheckBreakPointOp_5", "fi-gl-opplugin", new Object[0]),
						((dyo.get("org") instanceof DynamicObject)
								? ((DynamicObject) dyo.get("org")).getString("name") : dyo.get("org")),
						((dyo.get("booktype") instanceof DynamicObject)
								? ((DynamicObject) dyo.get("booktype")).getString("name") : dyo.get("booktype")),
						((dyo.get("period") instanceof DynamicObject)
								? ((DynamicObject) dyo.get("period")).getString("name") : dyo.get("period"))));
				return;
			}
			// Next serial to hand out per group; after the loop it holds one past the last serial
			// given.
			Map<String, Integer> itemSortSerialmap = new HashMap<>();
			// 各个凭证类别下最大凭证号
			Map<String, Integer> maxSerialmap = new HashMap<>();
			StringBuilder issortitemValues = null;
			String issortitemvalue = null;
			Map<String, String> resetNumMap = null;
			Map<String, Object> voucherInfo = null;
			String resetNumber = null;
			int curSerial = 1, maxSerial = 1;
			long vid = 0;
			boolean ismatch = false;
			String number = null;
			List<Object[]> paramList = new LinkedList<>();
			List<DynamicObject> voucherBreakPointList = new LinkedList<>();
			MainEntityType voucherBreakPointType = EntityMetadataCache
					.getDataEntityType("gl_voucherbreakpoint");
			Date curtime = new Date();
			while (voucherDataset.hasNext()) {
				// Once a page holds PAGESIZE updates and rows remain, the page goes to a
				// background save task and fresh lists start, so each task gets at most PAGESIZE
				// vouchers.
				if (paramList.size() == PAGESIZE && voucherDataset.hasNext()) {
					Future<Boolean> future = GLThreadService.submitAndGetResult(
							this.getClass().getName() + "-" + "gl_adjustvoucherno_vou",
							new SaveVoucherThread(paramList, voucherBreakPointList));
					resultList.add(future);
					paramList = new LinkedList<>();

					voucherBreakPointList = new LinkedList<>();
				}
				Object[] params = new Object[2];
				Row row = voucherDataset.next();
				number = row.getString("billno");
				issortitemValues = new StringBuilder();
				voucherInfo = new HashMap<String, Object>(issortitemTrueFields.size());
				// The row values of the sort fields feed both the group key and the number
				// template.
				for (Map<String, String> fieldmap : issortitemTrueFields) {
					String field = fieldmap.get("valueatribute");
					voucherInfo.put(field, row.get(field));
				}
				// The group key joins each sort field's string with "_split_", and an empty key
				// becomes "_split_" itself, the same placeholder recycleNumber uses. Example: two
				// fields giving A and B yield A_split_B.
				for (Map<String, String> fieldmap : issortitemFields) {
					if (issortitemValues.length() != 0)
						issortitemValues.append("_split_");
					issortitemValues.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
				}
				issortitemvalue = issortitemValues.toString();
				if (StringUtils.isEmpty(issortitemvalue))
					issortitemvalue = "_split_";
				curSerial = itemSortSerialmap.get(issortitemvalue) == null
						? 1
						: itemSortSerialmap.get(issortitemvalue);
				// The template number is the rule applied with the counter as serial; a voucher
				// whose bill number already equals it is left unchanged but still uses up that
				// serial.
				resetNumMap = GLBreakPointUtil.resetBreakNumber(coderule.getId(),
						curSerial + "", voucherInfo);
				resetNumber = resetNumMap.get("resetNumber");
				// A generated number longer than NUMLEN characters fails the whole run at once,
				// with the message set both as an error entry and as the result message.
				if (resetNumber.length() > NUMLEN) {
					operationResult.setSuccess(false);
					String message = String.format(ResManager.loadKDString(
							"按编码规则生成的编码为%s,长度大于凭证编码规定长度%d，请重新设置编码规则", "CheckBreakPointOp_7",
							"fi-gl-opplugin", new Object[0]), resetNumber, NUMLEN);
					OperateErrorInfo error = new OperateErrorInfo();
					error.setLevel(ErrorLevel.Error);
					error.setMessage(message);
					operationResult.addErrorInfo(error);
					operationResult.setMessage(message);
					return;
				}
				int indexOfSerial = Integer.parseInt(resetNumMap.get("indexOfSerial"));
				int lengthOfSerial = Integer.parseInt(resetNumMap.get("lengthOfSerial"));
				ismatch = GLBreakPointUtil.isMatchCodeRule(number, resetNumber, indexOfSerial,
						lengthOfSerial);
				// When the current bill number fits the rule, its old serial can raise the group's
				// recorded maximum, which bounds the range recycled later.
				if (ismatch) {
					maxSerial = Integer
							.parseInt(number.substring(indexOfSerial, indexOfSerial + lengthOfSerial));
					if(maxSerialmap.get(issortitemvalue) == null) {
						maxSerialmap.put(issortitemvalue, maxSerial);
					} else if (maxSerialmap.get(issortitemvalue) < maxSerial) {
						maxSerialmap.put(issortitemvalue, maxSerial);
					}
				}
				if (!Objects.equals(resetNumber, number)) {
					vid = row.getLong("id");
					params[0] = resetNumber;
					params[1] = vid;
					paramList.add(params);
					DynamicObject voucherBreakPoint = buildVoucherBreakPointFromRow(row, voucherBreakPointType, curtime,
							resetNumber);
					voucherBreakPointList.add(voucherBreakPoint);
				}
				itemSortSerialmap.put(issortitemvalue, curSerial + 1);
				// The last page goes out after the final row.
				if (!voucherDataset.hasNext()) {
					Future<Boolean> future = GLThreadService.submitAndGetResult(
							this.getClass().getName() + "-" + "gl_adjustvoucherno_vou",
							new SaveVoucherThread(paramList, voucherBreakPointList));
					resultList.add(future);
				}
			}
			for (Future<Boolean> taskResult : resultList) {
				try {
					taskResult.get();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			LOGGER.info("finished_adjust_period cost:" + (System.currentTimeMillis() - sTick));
			
			long delTick = System.currentTimeMillis();
			// For each group, the intermit numbers below the counter now belong to renumbered
			// vouchers, so that many are consumed; counting stops at the first number at or above
			// the counter. Example: with 3 vouchers, counter 4 and intermit list 2, 5, 7, only 2
			// is counted, so one number is consumed.
			for(Map.Entry<String, Integer> entry : itemSortSerialmap.entrySet()) {
				Integer serial = entry.getValue();
				if(serial != null && serial > 0) {
					List<Integer> allins = CodeRuleServiceHelper.readIntermitNumber(coderule, entry.getKey(), -1);
					int count = 0;
					for(int i : allins) {
						if(i >= serial)
							break;
						count++;
					}
					CodeRuleServiceHelper.consumeIntermitNumber(coderule, entry.getKey(), count);
				}
			}
			LOGGER.info("consume_intermit_number cost:" + (System.currentTimeMillis() - delTick));
			// Each group's range from its counter up to its largest old serial is passed to
			// recycleNumber. Example: renumbered to 1..3 with an old maximum of 6, serials 4, 5
			// and 6 are recycled; an old maximum of 3 gives the range 4..3 and nothing is written.
			for(Map.Entry<String, Integer> entry : maxSerialmap.entrySet()) {
				String key = entry.getKey();
				Integer value = entry.getValue();
				if (value != null) {
					int[] intermits = new int[2];
					if (itemSortSerialmap.get(key) == null)
						intermits[0] = 1;
					else
						intermits[0] = itemSortSerialmap.get(key);
					intermits[1] = maxSerialmap.get(key);
					recycleNumber(coderule, intermits, key);
				}
			}
			// This timing starts at delTick, so it covers consuming as well as recycling.
			LOGGER.info("recycle_number cost:" + (System.currentTimeMillis() - delTick));
		}
	}	
	
	/**
	 * Recycling applies only to non-break rules; for any other rule the method returns at once. It
	 * reads which serials in the inclusive range are already intermit numbers for this rule and
	 * group, using SQL BETWEEN, and passes the range and that list to doRecycle so that only the
	 * missing serials are inserted. Both paths return true.
	 */
	private boolean recycleNumber(CodeRuleInfo coderule, int[] intermits, String sortItemValue){
		if(!coderule.getIsNonBreak())
			return true;
		String seqSegmentEntryID = "";
		String codeRuleID = coderule.getId();
		if (StringUtils.isEmpty(sortItemValue))
			sortItemValue = "_split_";
		String sql = "select fserial from t_cr_intermitno where fcoderuleid=? and fsortitemvalue=? and fserial between ? and ?";
		Object[] sqlParams = new Object[]{codeRuleID, sortItemValue, intermits[0], intermits[1]};
		List<Integer> intermitNumbers = DB.query(DBRoute.basedata, sql, sqlParams, new ResultSetHandler<List<Integer>>() {
			@Override
			public List<Integer> handle(ResultSet rs) throws Exception {
				List<Integer> list = new LinkedList<>();
				try {
					while (rs.next()) {
						list.add(rs.getInt("fserial"));
					}
					return list;
				} catch (SQLException e) {
					throw new Exception(e);
				}
			}
		});
		doRecycle(new Tuple<>(intermits, intermitNumbers), null, codeRuleID, seqSegmentEntryID, sortItemValue,
				coderule);
		return true;
	}	
	
	/**
	 * Writes intermit-number rows in a new transaction: every serial of the tuple's inclusive
	 * range not already listed, or each entry of nos when tuple is null. Rows go out in pages of
	 * PAGESIZE to background SaveIntermitNoThread tasks, which are all awaited. Any failure is
	 * logged at info level and marks the transaction for rollback instead of propagating, so
	 * callers continue as if the write succeeded.
	 */
	private void doRecycle(Tuple<int[], List<Integer>> tuple, List<Integer> nos, String codeRuleID,
			String seqSegmentEntryID, String sortItemValue, CodeRuleInfo coderule) { 
		List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>();
		DynamicObject dynaObj;
		try (TXHandle txHandle = TX.requiresNew()) {
			try {

				Vector<DynamicObject> dyos = new Vector<>();

				DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_intermitno");
				if (tuple != null) {
					int[] intermits = tuple.item1;
					List<Integer> intermitNumbers = tuple.item2;
					for (int i = intermits[0]; i <= intermits[1]; i++) {
						// Serials already present as intermit numbers are skipped.
						if (!intermitNumbers.contains(i)) {
							dynaObj = new DynamicObject(dt);

							dynaObj.set("codeRuleID", codeRuleID);

							dynaObj.set("seqSegmentEntryID", seqSegmentEntryID);

							dynaObj.set("sortitemvalue", sortItemValue);

							dynaObj.set("serial", i);

							dyos.add(dynaObj);
							// Full pages are flushed here; the rows still collected are flushed after
							// the loop.
							if (dyos.size() == PAGESIZE) {

								Future<Boolean> future = GLThreadService.submitAndGetResult(
										this.getClass().getName() + "-" + "gl_adjustvoucherno_intermitno",
										new SaveIntermitNoThread(dt,
												dyos.toArray(new DynamicObject[dyos.size()]), coderule));
								resultList.add(future);
								dyos = new Vector<>();
							}
						}
					}
					if (!dyos.isEmpty()) {
						Future<Boolean> future = GLThreadService.submitAndGetResult(
								this.getClass().getName() + "-" + "gl_adjustvoucherno_intermitno",
								new SaveIntermitNoThread(dt,
										dyos.toArray(new DynamicObject[dyos.size()]), coderule));
						resultList.add(future);
					}
				} else {
					for (int i = 0; i < nos.size(); i++) {
						dynaObj = new DynamicObject(dt);

						dynaObj.set("codeRuleID", codeRuleID);

						dynaObj.set("seqSegmentEntryID", seqSegmentEntryID);

						dynaObj.set("sortitemvalue", sortItemValue);

						dynaObj.set("serial", nos.get(i));

						dyos.add(dynaObj);
						// In list mode a page is flushed when it is full or at the last element,
						// so an empty nos submits nothing.
						if (dyos.size() == PAGESIZE || i == nos.size() - 1) {

							Future<Boolean> future = GLThreadService.submitAndGetResult(
									this.getClass().getName() + "-" + "gl_adjustvoucherno_intermitno",
									new SaveIntermitNoThread(dt, dyos.toArray(new DynamicObject[dyos.size()]), coderule));
							resultList.add(future);
							dyos = new Vector<>();
						}
					}
				}

				for (Future<Boolean> taskResult : resultList) {
					try {
						taskResult.get();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			} catch (Exception e) {
				LOGGER.info("recycleNumber.e : " + e);
				txHandle.markRollback();
			}
		}
	}
}
