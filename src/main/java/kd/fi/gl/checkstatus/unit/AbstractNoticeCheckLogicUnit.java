/*
 * Pairs notices whose amounts offset each other and reports each pairing to the check context as a
 * NoticeCheckLog. doAction reads the switches from the context, resets the per-run state and then
 * calls the subclass's excute, which picks the notices and calls the protected single and multi
 * passes in its own order. Every pass records its pairings through addResult. Later passes then
 * skip or drop any entry that is already in the shared completedEntryIds set. The self passes
 * group notices by send org, receive org and type; the both passes group a true-type notice with a
 * false-type notice of the reversed org pair.
 */
package kd.fi.gl.checkstatus.unit;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;

public abstract class AbstractNoticeCheckLogicUnit {
	/**
	 * Entry ids already placed in a log during this run; every comparison path skips or removes
	 * such entries, so an entry is never paired twice.
	 */
	private Set<Long> completedEntryIds;
	private Set<NoticeCheckLog> resultLogs;
	private boolean locCurrencyEnable;
	private boolean mulCheckEnable;
	/**
	 * Grouping key for the self passes, chosen in doAction before excute runs.
	 */
	private Function<AbstractNotice, String> selfSplitFunction;

	public void doAction(NoticeCheckContext checkContext) {

		this.locCurrencyEnable = checkContext.isLocalCurrencyCheckEnable();
		this.mulCheckEnable = checkContext.isMulCheckEnable();
		// A manual check groups without the main data id, so notices of the same org pair and type
		// can pair across main data; otherwise the main data id must match as well.
		this.selfSplitFunction =
				checkContext.isManualCheck() ? SELF_SPLITFUNCTION : SELF_SPLITFUNCTION_WITH_MAINDATA;

		// Both sets are rebuilt on every call and sized to the number of ready notices, so nothing
		// carries over from an earlier run.
		int maxSize = checkContext.getReadyCheckDatas().size();
		this.completedEntryIds = new HashSet<>(maxSize);
		this.resultLogs = new HashSet<>(maxSize);

		// The switches and split function above must be set first, because the passes called from
		// excute read them.
		excute(checkContext);

		// The context receives the logs only after excute has finished all its passes.
		checkContext.update(resultLogs);

	}

	/**
	 * Marking every entry id of the log as completed is what keeps later passes from reusing those
	 * entries.
	 */
	private void addResult(NoticeCheckLog log) {
		resultLogs.add(log);
		completedEntryIds.addAll(log.getAllEntryIds());
	}

	/**
	 * Subclasses choose which notices to compare and the order of passes; earlier passes take
	 * precedence, since their entries are marked completed before later passes look.
	 */
	protected abstract void excute(NoticeCheckContext checkContext);

	/**
	 * 单方对冲分组，含主数据
	 */
	private static final Function<AbstractNotice, String>
			SELF_SPLITFUNCTION_WITH_MAINDATA =
			x -> x.getSendOrgId() + "-" + x.getReceiveOrgId() + "-" + x.getType() + "-"
					+ x.getMainDataId();
	private static final Function<AbstractNotice, String> SELF_SPLITFUNCTION = x -> x.getSendOrgId()
			+ "-" + x.getReceiveOrgId() + "-" + x.getType();

	/**
	 * Pairs notices one to one within each self group. The head of the group's list is taken and
	 * removed, and the rest are scanned for the first notice that singleCompareAmount accepts;
	 * completed notices met on the way are dropped. Example: for a group [a, b, c] where a offsets
	 * c, a is removed, b fails and c matches and is removed, leaving [b], which then finds no
	 * partner. The lists come from groupingBy, so checkDatas itself is not changed.
	 */
	protected final void singleSelfCheck(List<AbstractNotice> checkDatas) {

		Map<String, List<AbstractNotice>>
				splitDatas =
				checkDatas.stream().collect(
						Collectors.groupingBy(selfSplitFunction, LinkedHashMap::new,
								Collectors.toList()));

		splitDatas.forEach((k, v) -> {
			Iterator<AbstractNotice> iterator = v.iterator();
			while (iterator.hasNext()) {
				AbstractNotice notice = iterator.next();
				iterator.remove();
				if (completedEntryIds.contains(notice.getEntryId())) {
					continue;
				}
				while (iterator.hasNext()) {
					AbstractNotice opNotice = iterator.next();
					if (completedEntryIds.contains(opNotice.getEntryId())) {
						iterator.remove();
						continue;
					}
					if (singleCompareAmount(notice, opNotice)) {
						iterator.remove();
						break;
					}
				}
				// Restarting is needed because the inner loop has moved the iterator past the
				// remaining notices.
				iterator = v.iterator();
			}
		});
	}

	/**
	 * Orders the two org ids by type so both sides of one relationship share a key: a true-type
	 * notice sent from org 1 to org 2 and a false-type notice with send org 2 and receive org 1
	 * both map to "1-2".
	 */
	private static final Function<AbstractNotice, String>
			BOTH_SPLITFUNCTION =
			x -> x.getType() ? x.getSendOrgId() + "-" + x.getReceiveOrgId()
					: x.getReceiveOrgId() + "-" + x.getSendOrgId();

	/**
	 * 双方对冲
	 */
	protected final void singleBothCheck(List<AbstractNotice> checkDatas) {

		// Within each key, true-type notices are tried in list order; each takes the first
		// unpaired false-type notice that singleCompareAmount accepts, and matched or completed
		// receives are removed so the next send does not see them.
		Map<String, List<AbstractNotice>>
				splitDatas =
				checkDatas.stream().collect(
						Collectors.groupingBy(BOTH_SPLITFUNCTION, LinkedHashMap::new,
								Collectors.toList()));
		splitDatas.forEach((k, v) -> {
			List<AbstractNotice> sends = v.stream().filter(AbstractNotice::getType)
					.collect(Collectors.toList());
			List<AbstractNotice> receives = v.stream().filter(x -> !x.getType())
					.collect(Collectors.toList());
			for (AbstractNotice send : sends) {
				Long entryId = send.getEntryId();
				if (completedEntryIds.contains(entryId)) {
					continue;
				}
				Iterator<AbstractNotice> iterator = receives.iterator();
				while (iterator.hasNext()) {
					AbstractNotice recieve = iterator.next();
					Long opEntryId = recieve.getEntryId();
					if (completedEntryIds.contains(opEntryId)) {
						iterator.remove();
						continue;
					}
					if (singleCompareAmount(send, recieve)) {
						iterator.remove();
						break;
					}
				}

			}
		});
	}

	/**
	 * Ori amounts are compared first; loc amounts are tried only when those differ, the run has
	 * local currency checking on and both notices allow it. Either match gives a one-to-one log
	 * with a false flag and marks both entries completed.
	 */
	private boolean singleCompareAmount(AbstractNotice notice, AbstractNotice opNotice) {
		NoticeCheckLog log = null;
		if (notice.compareOriAmount(opNotice)) {
			log = new NoticeCheckLog(Collections.singletonList(notice),
					Collections.singletonList(opNotice), Boolean.FALSE);
		} else if (locCurrencyEnable && notice.isLocCheckEnable() && opNotice.isLocCheckEnable()
				&& notice.compareLocAmount(opNotice)) {
			log = new NoticeCheckLog(Collections.singletonList(notice),
					Collections.singletonList(opNotice), Boolean.FALSE);
		}
		if (null != log) {
			addResult(log);
			return true;
		}
		return false;
	}

	/**
	 * 单方多借对多贷
	 */
	protected final void mulSelfOriCheck(List<AbstractNotice> checkDatas) {

		// Multi-entry self matching on ori amounts, skipped unless multi checking is on; the sort
		// below reorders the caller's list in place by absolute ori amount.
		if (!mulCheckEnable) {
			return;
		}

		//按照原币排序
		checkDatas.sort(Comparator.comparing(o -> o.getOriAmount().abs()));
		//按照属性分组
		Map<String, List<AbstractNotice>>
				splitDatas =
				checkDatas.stream().filter(x -> !completedEntryIds.contains(x.getEntryId()))
						.collect(Collectors.groupingBy(selfSplitFunction, LinkedHashMap::new,
								Collectors.toList()));

		splitDatas.forEach((k, v) -> {
			mulSelfCompareAmount(v, Boolean.FALSE);
		});
	}

	/**
	 * Loc-amount variant of mulSelfOriCheck; it needs both the local currency and the multi switch
	 * and keeps only notices whose own loc check is enabled.
	 */
	protected final void mulSelfLocCheck(List<AbstractNotice> checkDatas) {

		if (!locCurrencyEnable || !mulCheckEnable) {
			return;
		}

		//按照本位币排序
		checkDatas.sort(Comparator.comparing(o -> o.getLocAmount().abs()));
		//按照属性分组
		Map<String, List<AbstractNotice>>
				splitDatas =
				checkDatas.stream()
						.filter(x -> x.isLocCheckEnable() && !completedEntryIds.contains(
								x.getEntryId())).collect(
						Collectors.groupingBy(selfSplitFunction, LinkedHashMap::new,
								Collectors.toList()));

		splitDatas.forEach((k, v) -> {
			mulSelfCompareAmount(v, Boolean.TRUE);
		});
	}

	/**
	 * Splits one self group by the Dc value of the amount being tested and nets one Dc group
	 * against another through mulBothCompareAmount. A group with a single Dc value cannot offset
	 * itself and is skipped. When more than two Dc values occur, the two compared are the first
	 * two in the map's iteration order.
	 */
	private void mulSelfCompareAmount(List<AbstractNotice> notices, boolean isLocCheck) {
		Map<String, List<AbstractNotice>>
				noticesByDc =
				notices.stream().collect(Collectors.groupingBy(
						isLocCheck ? AbstractNotice::getLocAmountDc
								: AbstractNotice::getOriAmountDc));
		//只有借贷，才继续
		if (noticesByDc.size() < 2) {
			return;
		}
		Iterator<List<AbstractNotice>> iterator = noticesByDc.values().iterator();
		List<AbstractNotice> sends = iterator.next();
		List<AbstractNotice> receives = iterator.next();

		mulBothCompareAmount(sends, receives, isLocCheck);
	}

	/**
	 * 双方多借对多贷
	 */
	protected final void mulBothOriCheck(List<AbstractNotice> checkDatas) {

		// Within each both-key, all true-type notices are netted against all false-type notices on
		// ori amounts.
		if (!mulCheckEnable) {
			return;
		}

		//按照原币排序
		checkDatas.sort(Comparator.comparing(o -> o.getOriAmount().abs()));
		//按照属性分组
		Map<String, List<AbstractNotice>>
				splitDatas =
				checkDatas.stream().filter(x -> !completedEntryIds.contains(x.getEntryId()))
						.collect(Collectors.groupingBy(BOTH_SPLITFUNCTION, LinkedHashMap::new,
								Collectors.toList()));

		splitDatas.forEach((k, v) -> {
			List<AbstractNotice> sends = v.stream().filter(AbstractNotice::getType)
					.collect(Collectors.toList());
			List<AbstractNotice> receives = v.stream().filter(x -> !x.getType())
					.collect(Collectors.toList());

			mulBothCompareAmount(sends, receives, Boolean.FALSE);

		});
	}

	/**
	 * Unlike the ori variant, this keeps only notices with loc checking enabled and does not sort
	 * the list first.
	 */
	protected final void mulBothLocCheck(List<AbstractNotice> checkDatas) {
		if (!mulCheckEnable || !locCurrencyEnable) {
			return;
		}

		Map<String, List<AbstractNotice>>
				splitDatas =
				checkDatas.stream().filter(
						x -> x.isLocCheckEnable() && !completedEntryIds.contains(x.getEntryId()))
						.collect(
								Collectors.groupingBy(BOTH_SPLITFUNCTION, LinkedHashMap::new,
										Collectors.toList()));

		splitDatas.forEach((k, v) -> {
			List<AbstractNotice> sends = v.stream().filter(AbstractNotice::getType)
					.collect(Collectors.toList());
			List<AbstractNotice> receives = v.stream().filter(x -> !x.getType())
					.collect(Collectors.toList());

			mulBothCompareAmount(sends, receives, Boolean.TRUE);

		});
	}

	/**
	 * Nets the two sides per currency id and logs the whole set when the net is zero. Completed
	 * entries are removed first, and nothing happens if either side is then empty. A currency id
	 * found on only one side is skipped. Example: notices of 100 and 30 with Dc D against an op
	 * notice of 130 with Dc C gives 100 + 30 - 130 = 0, so all three go into one log. The log flag
	 * is true for loc and false for ori.
	 */
	private void mulBothCompareAmount(List<AbstractNotice> notices, List<AbstractNotice> opNotices,
			Boolean isLocCheck) {

		notices.removeIf(x -> completedEntryIds.contains(x.getEntryId()));
		opNotices.removeIf(x -> completedEntryIds.contains(x.getEntryId()));

		//只有借贷，才继续
		if (notices.isEmpty() || opNotices.isEmpty()) {
			return;
		}

		if (isLocCheck) {
			Map<Long, List<AbstractNotice>>
					noticesByLocCurId =
					notices.stream()
							.collect(Collectors.groupingBy(AbstractNotice::getLocCurrencyId));
			Map<Long, List<AbstractNotice>>
					opNoticesByLocCurId =
					opNotices.stream()
							.collect(Collectors.groupingBy(AbstractNotice::getLocCurrencyId));

			for (Map.Entry<Long, List<AbstractNotice>> entry : noticesByLocCurId.entrySet()) {
				Long locCurId = entry.getKey();
				List<AbstractNotice> tempOpNotices = opNoticesByLocCurId.get(locCurId);
				if (tempOpNotices == null) {
					continue;
				}
				List<AbstractNotice> tempNotices = entry.getValue();
				BigDecimal sumResult = BigDecimal.ZERO;
				//根据第一条分录确定加减
				String tempDc = tempNotices.get(0).getLocAmountDc();
				for (AbstractNotice notice : tempNotices) {
					if (tempDc.equals(notice.getLocAmountDc())) {
						sumResult = sumResult.add(notice.getLocAmount().abs());
					} else {
						sumResult = sumResult.subtract(notice.getLocAmount().abs());
					}
				}
				for (AbstractNotice opNotice : tempOpNotices) {
					if (tempDc.equals(opNotice.getLocAmountDc())) {
						sumResult = sumResult.add(opNotice.getLocAmount().abs());
					} else {
						sumResult = sumResult.subtract(opNotice.getLocAmount().abs());
					}
				}

				if (sumResult.signum() == 0) {
					NoticeCheckLog log = new NoticeCheckLog(tempNotices, tempOpNotices, true);
					addResult(log);
				}

			}
		} else {
			Map<Long, List<AbstractNotice>>
					noticesByOriCurId =
					notices.stream()
							.collect(Collectors.groupingBy(AbstractNotice::getOriCurrencyId));
			Map<Long, List<AbstractNotice>>
					opNoticesByOriCurId =
					opNotices.stream()
							.collect(Collectors.groupingBy(AbstractNotice::getOriCurrencyId));

			for (Map.Entry<Long, List<AbstractNotice>> entry : noticesByOriCurId.entrySet()) {
				Long oriCurId = entry.getKey();
				List<AbstractNotice> tempOpNotices = opNoticesByOriCurId.get(oriCurId);
				if (tempOpNotices == null) {
					continue;
				}
				List<AbstractNotice> tempNotices = entry.getValue();
				BigDecimal sumResult = BigDecimal.ZERO;
				//根据第一条分录确定加减
				String tempDc = tempNotices.get(0).getOriAmountDc();
				for (AbstractNotice notice : tempNotices) {
					if (tempDc.equals(notice.getOriAmountDc())) {
						sumResult = sumResult.add(notice.getOriAmount().abs());
					} else {
						sumResult = sumResult.subtract(notice.getOriAmount().abs());
					}
				}
				for (AbstractNotice opNotice : tempOpNotices) {
					if (tempDc.equals(opNotice.getOriAmountDc())) {
						sumResult = sumResult.add(opNotice.getOriAmount().abs());
					} else {
						sumResult = sumResult.subtract(opNotice.getOriAmount().abs());
					}
				}

				if (sumResult.signum() == 0) {
					NoticeCheckLog log = new NoticeCheckLog(tempNotices, tempOpNotices, false);
					addResult(log);
				}

			}
		}

	}

}
