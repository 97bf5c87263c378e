/*
 * Checks a batch of vouchers for red-ink reversal, then builds and saves a reversal voucher for
 * each one that passes, along with a reversal-relation record. validate first gathers batch data
 * in one pass: write-off rows in gl_acccurrent whose status is not "0", the current period year of
 * each book, and the remaining per-row balances from VoucherAgainst.judgeBalanceBatch. It then
 * runs checks on each voucher in a fixed order, and the first check that fails records one error
 * and skips that voucher. Vouchers that pass go through createVoucher and are saved together as
 * gl_voucher. A gl_reverserelation row is written only for the reversal vouchers that were
 * actually saved.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * <p>
 * 对凭证冲销进行校验，并生成冲销凭证
 * </p>
 * 
 */
public class VoucherAgainstValidator extends AbstractValidator
{

	private static final Log logger = LogFactory.getLog("VoucherAgainstValidator");

	/**
	 * App metadata cached on this validator instance; createVoucher uses it as sourcesys for
	 * reversals created with handtype true.
	 */
	private DynamicObject glAppData;

	/**
	 * Loads the app object by its fixed id on the first call and returns the cached object on
	 * later calls.
	 */
	private DynamicObject getGlAppData()
	{
		if (glAppData == null) {
			glAppData = AppMetaServiceHelper.loadDynamicAppObjectById("83bfebc8000017ac");
		}
		return glAppData;
	}

	@Override
	public void initializeConfiguration()
	{
		super.initializeConfiguration();
		setOperationName(
				ResManager.loadKDString("红字冲销", "VoucherAgainstValidator_0", GLApp.instance.oppluginModule()));
	}

	@Override
	public void validate()
	{
		List<DynamicObject> againstVou = new ArrayList<>(dataEntities.length);

		Map<Long, Object> tempMap = new HashMap<>(dataEntities.length * 2);

		// Only a single-voucher edit is reloaded from the database, so the checks see stored data
		// rather than form state; an id of zero or less, or a null load result, keeps the
		// in-memory entity.
		if (dataEntities.length == 1 && VoucherOpOption.isEditAction()) { // 编辑操作时重新加载凭证数据
			DynamicObject oldDataEntity = dataEntities[0].getDataEntity();
			long vchId = oldDataEntity.getLong("id");
			if (vchId > 0) {
				DynamicObjectType dynamicObjectType = oldDataEntity.getDynamicObjectType();
				DynamicObject newDataEntity = BusinessDataServiceHelper.loadSingle(vchId, dynamicObjectType);
				if (newDataEntity != null) {
					dataEntities[0].setDataEntity(newDataEntity);
				}
			}
		}

		// Voucher ids, book ids and the id-to-voucher map are collected first so that each of the
		// lookups below runs once for the whole batch.
		Set<Long> vchIdSet = new HashSet<>(dataEntities.length);
		Set<Long> bookIdSet = new HashSet<>(dataEntities.length);
		Map<Long, DynamicObject> srcVchDyn = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject vou = dataEntity.getDataEntity();
			Long id = vou.getLong("id");
			vchIdSet.add(id);
			bookIdSet.add(vou.getLong("book.id"));
			srcVchDyn.put(id, vou);
		}

		// Voucher ids from gl_acccurrent are kept as strings, so the check at the membership test
		// uses id.toString().
		Set<String> accurentVchIdSet = new HashSet<>(vchIdSet.size());
		QFilter fentryId = new QFilter("voucherid", "in", vchIdSet);
		QFilter fstatus = new QFilter("status", "!=", "0");
		DynamicObjectCollection acccurent = QueryServiceHelper
				.query("gl_acccurrent", "voucherid", new QFilter[] { fentryId, fstatus });
		for (DynamicObject dyn : acccurent) {
			accurentVchIdSet.add(dyn.getString("voucherid"));
		}

		// Maps each book id to the fiscal year of its current period, for the cross-year
		// comparison.
		Map<Long, Integer> cuPeriodMap = new HashMap<>(bookIdSet.size());
		DynamicObjectCollection cuPeriodCollection = QueryServiceHelper.query("gl_accountbook",
				"id,curperiod.periodyear periodyear", new QFilter("id", "in", bookIdSet).toArray());
		for (DynamicObject dyn : cuPeriodCollection) {
			cuPeriodMap.put(dyn.getLong("id"), dyn.getInt("periodyear"));
		}

		// get write off remain balance
		// 一次性求解
		Map<Long, Map<Integer, WriteOffBalance>> balanceResult = VoucherAgainst.judgeBalanceBatch(srcVchDyn,
				Collections.emptySet());

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject vou = dataEntity.getDataEntity();
			Long id = vou.getLong("id");

			// The checks run in this order, and each ends with continue, so a voucher gets at most
			// one error from this loop and no reversal voucher.
			if (!vou.getBoolean("ispost")) { // 1未过账
				this.addMessage(dataEntity,
						ResManager.loadKDString("已过账凭证才能进行冲销。", "VoucherAgainstValidator_1",
								GLApp.instance.oppluginModule()),
						ErrorLevel.Error);
				continue;
			}

			if (accurentVchIdSet.contains(id.toString())) { // 已核销
				this.addMessage(dataEntity,
						ResManager.loadKDString("凭证已经核销过，不能进行冲销。", "VoucherAgainstValidator_2",
								GLApp.instance.oppluginModule()),
						ErrorLevel.Error);
				continue;
			}

			int vn = vou.getDynamicObject("period").getInt("periodyear");
			int bn = cuPeriodMap.get(vou.get("book.id"));
			// When the voucher's period year differs from the book's current year, any entry whose
			// account type has the code "4" blocks the reversal; the error message treats that
			// type as profit and loss. An account type that is not found in the cache is skipped.
			if (vn != bn) { // 跨年校验
				boolean hasProfit = false;
				DynamicObjectCollection entries = vou.getDynamicObjectCollection("entries");
				for (DynamicObject entry : entries) {
					long accounttypeid = entry.getDynamicObject("account").getDynamicObject("accounttype").getLong("id");
					DynamicObject accounttype = BusinessDataServiceHelper.loadSingleFromCache(accounttypeid,
							"bd_accounttype");
					if (accounttype != null) {
						if ("4".equals(accounttype.getString("accounttype"))) {
							hasProfit = true;
							break;
						}
					}
				}
				if (hasProfit) {
					this.addMessage(dataEntity,
							ResManager.loadKDString(
									"损益类科目不允许跨年冲销，建议通过”以前年度损益调整“科目做调整凭证。", "VoucherAgainstValidator_3",
									GLApp.instance.oppluginModule()),
							ErrorLevel.Error);
					continue;
				}
			}

			// 余额为零的凭证不能反减
			Map<Integer, WriteOffBalance> writeOffBalance = balanceResult.get(id);
			// The reversal is allowed if at least one row's balance reports isLocBeyongOrZero as
			// false; if every row reports true, the voucher has nothing left to reverse.
			boolean canReverse = writeOffBalance.values().stream()
					.anyMatch(x -> !x.isLocBeyongOrZero());
			if (!canReverse) {
				this.addMessage(dataEntity, ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销",
						"VoucherAgainstValidator_4", GLApp.instance.oppluginModule()), ErrorLevel.Error);
				continue;
			}
			
			// 余额结转处理的凭证不能作为冲销凭证进行冲销
			if (BalanceCarryOverUtils.isCarryOverVoucher(vou)) {
				this.addMessage(dataEntity,
						ResManager.loadKDString("冲销失败，余额结转的凭证不能进行冲销操作。", "VoucherAgainstValidator_7",
								GLApp.instance.oppluginModule()),
						ErrorLevel.Error);
				continue;
			}

			// tempMap holds two kinds of value: the source voucher id maps to its
			// ExtendedDataEntity, and the new reversal id maps to the new voucher. Only the
			// source-id entry is read back, and it is cast, when a save fails.
			DynamicObject temp = createVoucher(vou, balanceResult);
			againstVou.add(temp);
			tempMap.put(vou.getLong("id"), dataEntity);
			tempMap.put(temp.getLong("id"), temp);

		}
		// All reversal vouchers are saved in one call, with the edit_action option set to "true"
		// on the save.
		if (!againstVou.isEmpty()) {
			OperateOption op = OperateOption.create();
			op.setVariableValue("edit_action", "true");
			OperationResult result = SaveServiceHelper.saveOperate("gl_voucher",
					againstVou.toArray(new DynamicObject[0]), op);

			List<DynamicObject> tempList = new ArrayList<>(againstVou.size());
			// On a partial failure, each reversal whose id is not in the success list reports the
			// save message on its source voucher, found through sourcebill. Only the saved
			// reversals get relation rows.
			if (!result.isSuccess()) {
				List<Object> succIds = result.getSuccessPkIds();
				// 反馈前端信息
				Map<Long, String> errInfo = getErrorResult(result);
				for (DynamicObject v : againstVou) {
					Object id = v.get("id");
					if (!succIds.contains(id)) {
						addMessage((ExtendedDataEntity) tempMap.get(v.getLong("sourcebill")), errInfo.get(id));
					} else {
						tempList.add(v);// 只有成功保存了原凭证和冲销凭证，才记录关系数据。
					}
				}
				saveReversRelation(tempList);
			} else {
				saveReversRelation(againstVou);
			}
		}
	}

	/**
	 * 封装校验错误信息到结果集合中.
	 *
	 * @param result
	 *            操作结果.
	 * @return 校验错误信息.
	 */
	private Map<Long, String> getErrorResult(OperationResult result) {
		// Flattens all validate errors into a map keyed by primary key; if one key has several
		// errors, the last one overwrites the others. Each error is also logged.
		Map<Long, String> map = new HashMap<>(16);
		List<ValidateResult> vR = result.getValidateResult().getValidateErrors();
		for (ValidateResult validateResult : vR) {
			List<OperateErrorInfo> infos = validateResult.getAllErrorInfo();
			for (OperateErrorInfo info : infos) {
				map.put(Long.valueOf(info.getPkValue().toString()), info.getMessage());
				logger.info("save fail: pkValue: " + info.getPkValue() + ",errorInfo:" + info.getMessage() + "---");
			}
		}
		return map;
	}

	/**
	 * 数据保存时只进行了单据保存，没有对关联表进行保存 这里进行关联表保存
	 *
	 * @param datas
	 *            基础凭证信息.
	 */
	private void saveReversRelation(List<DynamicObject> datas) {
		// Writes one relation per reversal, linking the original voucher (sourcebill) to the
		// reversal id, marked effective. All rows are saved in a single call.
		List<DynamicObject> list = new ArrayList<>(datas.size());
		for (DynamicObject entity : datas) {
			DynamicObjectType dt = EntityMetadataCache
					.getDataEntityType("gl_reverserelation");
			DynamicObject re = new DynamicObject(dt);
			re.set("srcentity", entity.getLong("sourcebill"));
			re.set("targentity", entity.get("id"));
			re.set("iseffective", true);
			list.add(re);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	/**
	 * Builds an unsaved gl_voucher that copies the header of the original and gets a fresh id from
	 * the t_gl_voucher sequence. It is marked as a reversal with billstatus "A". Each entry gets
	 * the negated remaining balance of the matching original row. The prefix joins the localized
	 * reversal label, period name, voucher type name, bill number and a localized suffix,
	 * separated by spaces.
	 */
	private DynamicObject createVoucher(DynamicObject voucher,
			Map<Long, Map<Integer, WriteOffBalance>> balanceResult)
	{
		DynamicObject vou = BusinessDataServiceHelper.newDynamicObject("gl_voucher");

		String prefix = String.format("%1$s %2$s %3$s %4$s %5$s", ResManager.loadKDString("冲销",
				"VoucherAgainstValidator_5", GLApp.instance.oppluginModule()),
				voucher.getLocaleString("period.name").getLocaleValue(),
				voucher.getLocaleString("vouchertype.name").getLocaleValue(),
				voucher.getString("billno"), ResManager.loadKDString("号凭证",
						"VoucherAgainstValidator_6", GLApp.instance.oppluginModule()));

		// 主表信息设置
		vou.set("id", DB.genLongId("t_gl_voucher"));
		vou.set("book", voucher.getDynamicObject("book"));
		vou.set("org", voucher.getDynamicObject("org"));
		vou.set("description", voucher.getString("description"));

		vou.set("vouchertype", voucher.getDynamicObject("vouchertype"));
		vou.set("billstatus", "A");

		vou.set("isreverse", Boolean.TRUE);

		DynamicObject curperiod = voucher.getDynamicObject("book")
				.getDynamicObject("curperiod");
		long period = voucher.getLong("period_id");
		EntryProp eprop = (EntryProp) voucher.getDynamicObjectType()
				.getProperty("entries");
		TextAreaProp edescProp = (TextAreaProp) eprop.getDynamicCollectionItemPropertyType()
				.getProperty("edescription");
		// The stored maximum length of the entry description field; getNewDesc treats -1 as no
		// limit.
		int length = edescProp.getMaxLenth(); //备注字段最大长度

		vou.set("vdescription",
				getNewDesc(prefix, voucher.getString("vdescription"), length));

		// Period ids are compared directly. When the original period id is not later than the
		// book's current period id, the reversal goes into the current period. Its booked date is
		// today only when today is strictly after the begin date and strictly before the end date.
		// For example, on the exact begin date the end date is used instead.
		if (period <= curperiod.getLong("id")) {// 原凭证期间不晚于账簿当前期间时，冲销凭证记入当前期间
			vou.set("bizdate", voucher.getDate("bizdate"));
			DynamicObject pagePeriod = BusinessDataServiceHelper.loadSingleFromCache(
					curperiod.getLong("id"), "bd_period");
			// 当前日期在期间内则取当前日期，否则取期间的最后一天
			Date endDate = pagePeriod.getDate("enddate");
			Date beginDate = pagePeriod.getDate("begindate");
			Date currentDate = new Date();
			Date bookDate = endDate;
			if (currentDate.after(beginDate) && currentDate.before(endDate)) {
				bookDate = currentDate;
			}
			vou.set("bookeddate", bookDate);
			vou.set("period", pagePeriod);
		} else {
			vou.set("bizdate", voucher.getDate("bizdate"));
			vou.set("bookeddate", voucher.getDate("bookeddate"));
			vou.set("period", voucher.getDynamicObject("period"));
		}
		vou.set("booktype", voucher.getDynamicObject("booktype"));

		vou.set("mainstatus", voucher.getString("mainstatus"));
		vou.set("suppstatus", voucher.getString("suppstatus"));

		vou.set("sourcebill", voucher.getLong("id"));

		// The handtype option defaults to "true". When it is true, the reversal is marked as
		// source type "0" from this app, with source bill type gl_voucher. For any other value,
		// the three source fields are copied from the original.
		String handtype = this.getOption().getVariableValue("handtype", Boolean.TRUE.toString());
		if (Boolean.TRUE.toString().equals(handtype)) {
			vou.set("sourcetype", "0");
			vou.set("sourcesys", getGlAppData());
			vou.set("sourcebilltype", "gl_voucher");
		} else {
			vou.set("sourcetype", voucher.get("sourcetype"));
			vou.set("sourcesys", voucher.get("sourcesys"));
			vou.set("sourcebilltype", voucher.get("sourcebilltype"));
		}
		vou.set("creator", RequestContext.get().getCurrUserId());
		vou.set("createtime", new Date());

		// 分录信息
		int seq = 0;

		Map<Integer, WriteOffBalance> writeOffBalance = balanceResult.get(voucher.getPkValue());

		DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
		// Empties the new voucher's entry collection so that it holds only the copied rows.
		vou.getDynamicObjectCollection("entries").clear();
		for (DynamicObject entry : entries) {
			DynamicObject newEntry = vou.getDynamicObjectCollection("entries")
					.addNew();
			newEntry.set("seq", seq + 1);
			newEntry.set("edescription",
					getNewDesc(prefix, entry.getString("edescription"), length));
			newEntry.set("account",
					entry.getDynamicObject("account"));
			newEntry.set("expiredate",
					entry.getDate("expiredate"));
			newEntry.set("assgrp", entry.get("assgrp"));
			newEntry.set("currency",
					entry.getDynamicObject("currency"));
			newEntry.set("localrate", entry.get("localrate"));
			newEntry.set("measureunit", entry.get("measureunit.id"));
			newEntry.set("price",
					entry.getBigDecimal("price"));

			// 冲销凭证分录金额取未冲销余额的负数
			// 设置为原币金额为负数
			WriteOffBalance rowBal = writeOffBalance.get(seq + 1);
			newEntry.set("oriamount", rowBal.getOriBal().negate());
			newEntry.set("businessnum",
					entry.getString("businessnum"));
			// For example, a row with a remaining original balance of 100 and a local balance of
			// 700, on the "1" side, gives debitori -100, debitlocal -700 and creditlocal 0. The
			// other side fills the credit fields in the same way.
			if ("1".equals(rowBal.getSrcLocEntryDc())) {// 原分录借方本位币
				newEntry.set("debitori", rowBal.getOriBal().negate());
				newEntry.set("debitlocal", rowBal.getLocBal().negate());
				newEntry.set("creditlocal", BigDecimal.ZERO);
			} else {
				newEntry.set("creditori", rowBal.getOriBal().negate());
				newEntry.set("creditlocal", rowBal.getLocBal().negate());
				newEntry.set("debitlocal", BigDecimal.ZERO);
			}

			// 数量同样取负数
			newEntry.set("quantity", rowBal.getQty().negate());

			// 总账现金流量主表
			DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
			if (mainCfItem != null) {
				// crSubDr is local credit minus local debit. In the debit example above it is 0 -
				// (-700) = 700. A main cash-flow item with direction "o" stores -700, and any
				// other direction stores 700.
				BigDecimal crSubDr = newEntry.getBigDecimal("creditlocal")
						.subtract(newEntry.getBigDecimal("debitlocal"));
				newEntry.set("maincfitem", mainCfItem);
				newEntry.set("maincfassgrp",
						entry.getLong("maincfassgrp.id"));

				BigDecimal mainCfAmount = mainCfItem.getString("direction").equals("o")
						? crSubDr.negate()
						: crSubDr;
				newEntry.set("maincfamount", mainCfAmount);
			}

			// 总账现金流量附表
			DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
			if (suppCfItem != null) {
				// The supplementary cash-flow amount is always the unnegated credit-minus-debit
				// value, whatever the item's direction.
				BigDecimal crSubDr = newEntry.getBigDecimal("creditlocal")
						.subtract(newEntry.getBigDecimal("debitlocal"));
				newEntry.set("suppcfitem", suppCfItem);
				newEntry.set("suppcfamount", crSubDr);
			}

			seq++;
		}

		return vou;

	}

	/**
	 * Joins prefix and description with "-" when the description is not blank. The result is cut
	 * to maxLength unless maxLength is -1. Then, if NoticeUtils.getChineseStrLen measures more
	 * than 85, only the first 85 characters are kept. For example, a 30-character prefix plus a
	 * 70-character description is 101 characters; with a limit of 255 it is unchanged by the first
	 * cut, and the 85 check may then shorten it.
	 */
	private String getNewDesc(final String prefix, final String desc, final int maxLength)
	{
		String pre = prefix;
		if (StringUtils.isNotBlank(desc)) {
			pre += "-" + desc;
		}
		if (-1 != maxLength) {
			pre = pre.length() > maxLength ? pre.substring(0, maxLength) : pre;
		}
		return NoticeUtils.getChineseStrLen(pre) > 85 ? pre.substring(0, Math.min(85, pre.length())) : pre;
	}

}
