/*
 * Applies the three self passes separately to each voucher's notices, so only notices on the same
 * voucher can be paired with each other.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;

public class SameVchAndROrgCheckLogicUnit extends AbstractNoticeCheckLogicUnit {
	private static final Function<AbstractNotice, String>
			SPLITFUNCTION =
			x -> x.getVoucherId().toString();

	@Override
	protected void excute(NoticeCheckContext checkContext) {
		List<AbstractNotice> readyCheckDatas = checkContext.getReadyCheckDatas();
		// groupingBy here gives a plain map, so the order in which vouchers are processed is not
		// fixed, and earlier vouchers claim shared entries first.
		Map<String, List<AbstractNotice>>
				splitDatas =
				readyCheckDatas.stream().collect(Collectors.groupingBy(SPLITFUNCTION));

		splitDatas.forEach((k, v) -> {
			singleSelfCheck(v);
			mulSelfOriCheck(v);
			mulSelfLocCheck(v);
		});

	}
}
