/*
 * Runs reconciliation checks on notice entities through a check service chosen by entity name,
 * then replaces the operation's data entities with that service's result. For gl_acnotice, when
 * the option carries gl_intellexecschema, notice ids cached under the option's taskid are first
 * merged into the input. Afterwards, ids with checkstatus "0" that the service did not return are
 * cached again for the next run. Both cache steps take a distributed lock named by taskid and skip
 * their work when tryLock fails.
 */
package kd.fi.gl.checkstatus;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.checkstatus.service.AbstractNoticeCheckService;
import kd.fi.gl.checkstatus.service.NoticeCheckServiceFactory;

public class CheckStatusOpService extends EntityOperateService {

	private static final String[] SELECTFIELDS = { "org", "voucher", "voucherentry", "sendorg", "receiveorg", "amount",
			"currency", "entrydc", "bookeddate", "checkstatus" };

	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		// Besides the fixed fields, each entity type adds the extra fields its check service
		// reads, as listed by NoticeCheckServiceFactory.
		Collections.addAll(fieldKeys, SELECTFIELDS);
		List<String> cusFieldKeys = NoticeCheckServiceFactory.getFieldKeys(this.getBillEntityType().getName());
		fieldKeys.addAll(cusFieldKeys);
	}

	protected void executeOperate(DynamicObject[] allNotices) {
		/**
		 * 当由智能执行全链路触发对账时，加入合并逻辑，如果缓存数据中存在之前的来自智能执行数据，则与当前数据合并一起参与对账
		 */
		boolean isIntellexecSchemaForAcnotice = false;
		String taskId = null;
		OperateOption option = getOption();
		if(option != null && option.containsVariable("gl_intellexecschema") && Long.valueOf(option.getVariableValue("gl_intellexecschema")) != null
				&& "gl_acnotice".equals(getBillEntityType().getName())) {
			taskId = option.getVariableValue("taskid");
			isIntellexecSchemaForAcnotice = true;
			// Cached notices are prepended to the incoming ones, so the check service sees both in
			// one call.
			allNotices= getUnionNotices(allNotices, taskId);
		}

		AbstractNoticeCheckService checkService = NoticeCheckServiceFactory.getCheckService(this.getBillEntityType().getName());
		if (null != checkService) {
			//对账是否指定类型，当参数传过来为checktype_man时，则手动对账，否则是自动对账
			String checkType = getOption().getVariableValue("checktype", "checktype_auto");
			//对账是否指定组织，如果指定则只对该组织对往来类业务单据进行对账
			long excuteOrg = Long.parseLong(getOption().getVariableValue("check_org", "0"));
			List<DynamicObject> excuteResult = checkService.excute(allNotices,checkType,excuteOrg);
			/**
			 * 当由智能执行全链路触发对账时，加入合并逻辑，将本次对账没有成功的数据缓存，作为下次对账合并数据
			 */
			cacheUncheckAcnotices(allNotices, isIntellexecSchemaForAcnotice, taskId, excuteResult);
			// If no check service exists for the entity, the data entities stay as loaded.
			setDataEntities(excuteResult.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 将来自智能执行数据跟本次数据合并
	 * @param allNotices
	 * @param taskId 入缓存标识
	 */
	private DynamicObject[] getUnionNotices(DynamicObject[] allNotices, String taskId) {
		try(DLock lock = DLock.create(taskId).fastMode()){
			if (lock.tryLock()) {
				DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.acnotice);
				String cacheNoticesStr = distributeCache.get(taskId);
				if (StringUtils.isNotEmpty(cacheNoticesStr)) {
					List<Long> acnoticeIds = SerializationUtils.fromJsonStringToList(cacheNoticesStr, Long.class);
					DynamicObject[] acnoticesFromCache = BusinessDataServiceHelper.load(acnoticeIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("gl_acnotice"));
					allNotices = (DynamicObject[])ArrayUtils.addAll(acnoticesFromCache, allNotices);
					// The cache entry is removed after loading, so a later run does not merge the
					// same ids again.
					distributeCache.remove(taskId);
				}
			}
		}
		return allNotices;
	}

	/**
	 * 当由智能执行全链路触发对账时，将本次对账没有成功的数据缓存，作为下次对账合并数据
	 * @param allNotices
	 * @param isIntellexecSchemaForAcnotice 是否来自智能执行
	 * @param taskId 缓存标识
	 * @param excuteResult
	 */
	private void cacheUncheckAcnotices(DynamicObject[] allNotices , boolean isIntellexecSchemaForAcnotice ,  String taskId,List<DynamicObject> excuteResult) {
		if(isIntellexecSchemaForAcnotice) {
			try(DLock lock = DLock.create(taskId).fastMode()){
				if (lock.tryLock()) {
					// For input notices 1, 2 and 3, all with checkstatus "0", and a result
					// containing only 2, ids 1 and 3 are cached along with any ids already stored
					// under taskid.
					List<Long> excuteResultIds = excuteResult.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					List<Long> allNoticeIds = Stream.of(allNotices).filter(x->"0".equals(x.getString("checkstatus")))
							.map(x -> x.getLong("id")).collect(Collectors.toList());
					allNoticeIds.removeAll(excuteResultIds);
					DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.acnotice);
					String cacheNoticesStr = distributeCache.get(taskId);
					if (StringUtils.isNotEmpty(cacheNoticesStr)) {
						List<Long> cacheNotices = SerializationUtils.fromJsonStringToList(cacheNoticesStr, Long.class);
						allNoticeIds.addAll(cacheNotices);
					}
					distributeCache.put(taskId,SerializationUtils.toJsonString(allNoticeIds));
				}
			}
		}
	}


}
