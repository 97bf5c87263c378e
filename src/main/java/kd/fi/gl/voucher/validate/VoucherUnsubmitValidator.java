/*
 * Checks each voucher selected for undoing its submission and adds an error to any that may not be
 * undone. Status is read from the database rather than from the in-memory object, and book state
 * comes from one query over all book ids. Only vouchers that pass the status, review and book
 * checks go on to the batch reconciliation lookup and then to the notice lookup. Ids already
 * flagged as reconciled are removed before the notice lookup runs.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherUnsubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Keyed by voucher id; a voucher with no entry in this map fails the status check below,
		// because null never equals "B".
		Map<Long, String> map = VoucherUtils.getStatusFromDB(dataEntities);

		// 查询凭证所属账簿，用于判断账簿是否已禁用
		Set<Long> bookId = new HashSet<>(1);
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			// Ids are gathered from every voucher, including ones that fail later, so a single
			// query covers all the books.
			bookId.add(voucher.getLong("book_id"));
		}
		Map<Long, DynamicObject> bookMap = new HashMap<>(1);
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,curperiod,enable", new QFilter("id", "in", bookId).toArray());
		for (DynamicObject book : books) {
			bookMap.put(book.getLong("id"), book);
		}

		List<Long> tempVoucherIdList = new ArrayList<>(dataEntities.length);
		Map<Long, ExtendedDataEntity> tempVoucherIdDataEntityMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			Long id = voucher.getLong("id");
			// Only status "B" passes; any other value, including a missing one, adds the error and
			// skips the remaining checks for that voucher.
			if (!"B".equals(map.get(voucher.getLong("id")))) {
				addMessage(entity, ResManager.loadKDString("提交状态的凭证才能进行撤销。", "VoucherUnsubmitValidator_1", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			} else {
				if (voucher.getString("ischeck").equals("c")) {
					addErrorMessage(entity, ResManager.loadKDString("已复核的凭证不允许撤销。", "VoucherUnsubmitValidator_3", "fi-gl-opplugin", new Object[0]));
					continue;
				}
				DynamicObject book = bookMap.get(voucher.getLong("book_id"));
				
				if (!book.getBoolean("enable")) {
					 addMessage(entity, ResManager.loadKDString("不能操作已禁用账簿的凭证。", "VoucherUnsubmitValidator_2", "fi-gl-opplugin", new Object[0]),
							ErrorLevel.Error);
					 continue;
				}
				
				// Only vouchers that reach here are passed to the reconciliation and notice
				// lookups; the map turns the plain ids from the notice lookup back into the entity
				// that receives the error.
				tempVoucherIdList.add(id);
				tempVoucherIdDataEntityMap.put(id, entity);
			}

			// Reached only by vouchers that passed every check above, since each failure path
			// continues first; their entry rows are flagged as loaded from the database.
			if (voucher.getDataEntityType().getProperties().containsKey("entries")) {
				for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
					entry.getDataEntityState().setFromDatabase(true);
				}
			}
		}
		//判断暂存凭证id是否具有已核销的凭证
		Set<Long> reciIds = VoucherUtils.isReciprocal(tempVoucherIdList);
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			if(!reciIds.contains(voucher.getLong("id"))){
				continue;
			}
			addErrorMessage(entity, ResManager.loadKDString("已核销的凭证不能撤销。", "VoucherUnsubmitValidator_4", "fi-gl-opplugin", new Object[0]));
		}
		
		// Drops vouchers already flagged as reconciled, so the notice lookup neither rechecks nor
		// double-reports them.
		tempVoucherIdList.removeAll(reciIds);
		Set<Long> noticeCheckedVoucherIdSet = NoticeUtils.getNoticeCheckedVoucherIdSet(tempVoucherIdList);
		for(Long id : noticeCheckedVoucherIdSet) {
			addErrorMessage(tempVoucherIdDataEntityMap.get(id), ResManager.loadKDString("存在已勾稽通知单，凭证不允许撤销。", "VoucherUnsubmitValidator_5", GLApp.instance.oppluginModule(), new Object[0]));
		}
	}
}
