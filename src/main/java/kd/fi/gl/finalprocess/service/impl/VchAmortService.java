package kd.fi.gl.finalprocess.service.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * Voucher counts of an amortisation scheme.
 */
public class VchAmortService extends AbstractEndingProcessingService {

    public VchAmortService(VchAmortScheme scheme) {
        super(scheme);
    }

    /**
     * The vouchers generated from the scheme (amortisation relations in gl_voucherrelation) that
     * still exist.
     */
    public int getVchNumberHasGen() {
        Object pk = getScheme().getPkValue();
        // An unsaved scheme (no pk or pk 0) can have no relations, so no query is run.
        if (pk == null || ((Number) pk).longValue() == 0L) {
            return 0;
        }
        // The relations give only candidate ids, and the set drops duplicate targets. Counting
        // rows in gl_voucher leaves out ids whose voucher no longer exists.
        Set<Long> voucherIds = QueryServiceHelper.query("gl_voucherrelation", "targentity", new QFilter[]{
                new QFilter("srcentity", "=", pk),
                new QFilter("type", "=", VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue())}).stream()
                .map(row -> row.getLong("targentity")).collect(Collectors.toSet());
        // With no ids, the "in" filter is not built at all.
        if (voucherIds.isEmpty()) {
            return 0;
        }
        return QueryServiceHelper.query("gl_voucher", "id", new QFilter[]{new QFilter("id", "in", voucherIds)}).size();
    }

    /**
     * The vouchers the scheme records as generated: one amortisation record (policies row) per
     * voucher.
     */
    public int getVchNumberHasGenByScheme() {
        // This counts policies rows, so it can differ from getVchNumberHasGen.
        return getScheme().getDataEntity().getDynamicObjectCollection("policies").size();
    }
}
