/*
 * For accounting notices only, finds more unchecked notices tracked against the same vouchers as
 * the ready notices and checks them together, voucher by voucher. The ai_daptracker query gives
 * each voucher's source bill ids. Those bills are loaded from gl_acnotice when their check status
 * is "0" and wrapped as ACNoticeEntity. Each voucher's ready notices plus its tracked ones then go
 * through the both-side single pass, followed by the ori and loc multi passes.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.checkstatus.checkinfo.ACNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;

public class DapCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected void excute(NoticeCheckContext checkContext) {

        // Any other entity is left alone by this unit, so doAction passes an empty result set to
        // the context.
        if (!Objects.equals("gl_acnotice", checkContext.getEntityName())) {
            return;
        }
        //根据凭证关联查询会计通知单
        List<AbstractNotice> readyCheckDatas = checkContext.getReadyCheckDatas();
        List<Long> voucherIds = readyCheckDatas.stream().map(AbstractNotice::getVoucherId).collect(Collectors.toList());

        // Only tracker rows whose billtype is gl_acnotice count, and the rows come back ordered by
        // voucherid.
        QFilter typeFilter = new QFilter("billtype", "=", "gl_acnotice");
        QFilter voucherIdFilter = new QFilter("voucherid", "in", voucherIds);

        int size = voucherIds.size();
        Map<Long, List<Long>> voucherId2noticeIds = new HashMap<>(size);
        List<Long> noticeIds = new ArrayList<>(size);

        try (DataSet dapDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ai_daptracker",
                "voucherid,sourcebillid", typeFilter.and(voucherIdFilter).toArray(), "voucherid")) {

            for (Row row : dapDataSet) {
                Long voucherId = row.getLong("voucherid");
                Long noticeId = row.getLong("sourcebillid");

                // Collects the source bill ids per voucher; noticeIds keeps every one of them,
                // repeats included, for the single load below.
                voucherId2noticeIds.compute(voucherId, (k, v) -> {
                    if (null == v) {
                        v = new ArrayList<>();
                    }
                    v.add(noticeId);
                    return v;
                });

                noticeIds.add(noticeId);

            }
        }
        QFilter noticeIdFilter = new QFilter("id", "in", noticeIds);
        QFilter unCheckedFilter = new QFilter("checkstatus", "=", "0");

        // Keys are turned into Long through toString so they can be matched against the tracked
        // Long ids.
        Map<Object, DynamicObject> id2val =
                BusinessDataServiceHelper.loadFromCache("gl_acnotice",
                        noticeIdFilter.and(unCheckedFilter).toArray());

        Map<Long, AbstractNotice>
                id2abstractNotices =
                id2val.entrySet().stream().collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()),
                        x -> new ACNoticeEntity(x.getValue())));

        // Each voucher gets a new list, so the sorting done by the multi passes leaves
        // readyCheckDatas unchanged, while the shared completed set makes a notice paired under
        // one voucher skipped under the next.
        voucherId2noticeIds.forEach((k, v) -> {

            List<AbstractNotice>
                    notices =
                    readyCheckDatas.stream().filter(x -> k.equals(x.getVoucherId())).collect(Collectors.toList());

            // A tracked notice that is already one of the voucher's ready notices is not added again.
            Set<Object> readyIds = notices.stream().map(x -> x.get("id")).collect(Collectors.toSet());
            notices.addAll(id2abstractNotices.entrySet().stream().filter(x -> v.contains(x.getKey()) && !readyIds.contains(x.getKey()))
                    .map(Map.Entry::getValue).collect(Collectors.toList()));

            singleBothCheck(notices);

            mulBothOriCheck(notices);
            mulBothLocCheck(notices);
        });

    }
}
