/*
 * Checks notices of vouchers linked by effective rows in gl_reverserelation. For each target
 * voucher, the notices on it and on all its source vouchers are checked together with the self
 * passes. Notices come from the ready list, plus unchecked notices of the context's entity loaded
 * for linked vouchers that are not themselves ready.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.checkstatus.checkinfo.ACNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.CFNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.util.QFBuilder;

public class VoucherAgainstCheckLogicUnit extends AbstractNoticeCheckLogicUnit {
	@Override
	protected void excute(NoticeCheckContext checkContext) {
		List<AbstractNotice> readyCheckDatas = checkContext.getReadyCheckDatas();

		List<Long> voucherIds = readyCheckDatas.stream().map(AbstractNotice::getVoucherId).collect(Collectors.toList());

		QFilter srcFilter = new QFilter("srcentity", "in", voucherIds);
		QFilter tagFilter = new QFilter("targentity", "in", voucherIds);
		QFilter effectFilter = new QFilter("iseffective", "=", true);

		Map<Long, List<Long>> src2tag = new HashMap<>(voucherIds.size());
		List<Long> againstVoucherIds = new ArrayList<>(readyCheckDatas.size());

		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reverserelation",
				"srcentity,targentity", new QFilter[]{srcFilter.or(tagFilter),
						effectFilter}, "srcentity")) {
			for (Row row : ds) {
				Long src = row.getLong("srcentity");
				Long tag = row.getLong("targentity");

				// Keyed by target voucher. Example: rows (src 1, target 2) and (src 3, target 2)
				// give {2: [1, 3]}; the target is appended later, so notices on vouchers 1, 3 and
				// 2 are checked as one set.
				src2tag.compute(tag, (k, v) -> {
					if (null == v) {
						v = new ArrayList<>();
					}
					v.add(src);
					return v;
				});

				againstVoucherIds.add(tag);
				againstVoucherIds.add(src);
			}

		}
		// removeAll drops every occurrence of a ready voucher id, so only notices of linked
		// vouchers outside the ready list are loaded; notices of ready vouchers come from the
		// context instead.
		againstVoucherIds.removeAll(voucherIds);
		QFBuilder qfBuilder = new QFBuilder();

		qfBuilder.add("voucher", "in", againstVoucherIds);
		qfBuilder.add("checkstatus", "=", "0");

		List<Object> noticeIds =
				QueryServiceHelper.queryPrimaryKeys(checkContext.getEntityName(),
						qfBuilder.toArray(), null, -1);

		DynamicObject[]
				noticeDynObjs =
				BusinessDataServiceHelper.load(noticeIds.toArray(),
						EntityMetadataCache.getDataEntityType(checkContext.getEntityName()));

		// The wrapper follows the entity: ACNoticeEntity for gl_acnotice and CFNoticeEntity for
		// any other entity.
		List<AbstractNotice> againstReadyCheckDatas =
				Stream.of(noticeDynObjs)
						.map(x -> Objects.equals("gl_acnotice", checkContext.getEntityName())
								? new ACNoticeEntity(x) : new CFNoticeEntity(x))
						.collect(Collectors.toList());

		againstReadyCheckDatas.addAll(readyCheckDatas);

		src2tag.forEach((k, v) -> {

			// Adds the target to its own source list so its notices join the same check set.
			v.add(k);

			List<AbstractNotice> checkDatas = againstReadyCheckDatas.stream()
					.filter(x -> v.contains(x.getVoucherId()))
					.collect(Collectors.toList());

			//凭证对应会计通知单，单笔
			singleSelfCheck(checkDatas);

			//凭证对应会计通知单，多笔
			mulSelfOriCheck(checkDatas);
			mulSelfLocCheck(checkDatas);
		});
	}
}
