/*
 * Cancels the cash flow adjustment of vouchers. A validator added after the base ones rejects
 * archived vouchers. When an org's mdifyhiscfitem parameter is off, it also rejects that org's
 * vouchers in a closed period. setCf then clears each entry's supplementary cash flow item and
 * amount and sets suppstatus to "a". getFailMessage returns a localized failure text ending in a
 * newline.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 凭证取消调整操作.
 */
public class VoucherCancelAdjustOp extends AbstractVoucherCfAdjustPlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();

                // The set drops duplicate ids before the query.
                Set<Long> vchSet = new HashSet<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    vchSet.add(entity.getDataEntity().getLong("id"));
                }

                // The org of each voucher is used for its own parameter and period checks.
                Map<Long, Boolean> mdifyParams = new HashMap<>(entities.length);

                Map<Long, DynamicObject> vchDyns = new HashMap<>(vchSet.size());
                // Only id, org, booktype and period are read, keyed by id for the per-entity loop
                // below.
                DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,org,booktype,period", new QFilter("id", "in", vchSet).toArray());
                for (DynamicObject vch : vouchers) {
                    vchDyns.put(vch.getLong("id"), vch);
                }

                // The archive check comes first, so an archived voucher gets only the archived
                // error and skips the parameter and period checks.
                Set<Long> archivedVocuher = getArchivedVocuher(vchSet);

                // Caches the close state per org, book type and period within this validation, so
                // several vouchers of one period cost one lookup.
                Map<String, Boolean> closePeriods = new HashMap<>(entities.length);
                for (ExtendedDataEntity entity : entities) {
                    Long vchId = entity.getDataEntity().getLong("id");
                    if (archivedVocuher.contains(vchId)) {
                        addErrorMessage(entity, ResManager.loadKDString("凭证已归档，无法取消调整。",
                                "VoucherCancelAdjustOp_0", "fi-gl-opplugin"));
                    } else {
                        DynamicObject vchDyn = vchDyns.get(vchId);
                        Long orgId = vchDyn.getLong("org");
                        // computeIfAbsent reads the parameter once per org, defaulting to false
                        // when it is unset.
                        boolean mdifyhiscfitem = mdifyParams.computeIfAbsent(orgId,
                                id -> SystemParamHelper.getBooleanParam("mdifyhiscfitem", id, false));
                        // With the parameter on, closed periods are allowed, so no period lookup
                        // happens.
                        if (!mdifyhiscfitem) {
                            // Key of org, book type and period; org 1, book type 2 and period 3
                            // give "1_2_3".
                            String periodKey = orgId + "_" + vchDyn.getLong("booktype") + "_" + vchDyn.getLong("period");
                            Boolean isClosePeriod = closePeriods.get(periodKey);
                            if (isClosePeriod == null) {
                                isClosePeriod = GLUtil.isClosePeriod(orgId, vchDyn.getLong("booktype"), vchDyn.getLong("period"));
                                closePeriods.put(periodKey, isClosePeriod);
                            }
                            if (isClosePeriod) {
                                addErrorMessage(entity, ResManager
                                        .loadKDString("凭证未启用修改结账期间的现金流量。", "VoucherCancelAdjustOp_1", "fi-gl-opplugin"));
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Clears the supplementary cash flow on every entry whatever its current values; the main cash
     * flow fields are left untouched.
     */
    @Override
    protected void setCf(DynamicObject[] vouchers) {
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                entry.set("suppcfitem", null);
                entry.set("suppcfamount", BigDecimal.ZERO);
            }
            voucher.set("suppstatus", "a");
        }
    }

    @Override
    protected String getFailMessage() {
        return ResManager.loadKDString("取消调整失败\n", "VoucherCancelAdjustOp_2", "fi-gl-opplugin");
    }

}
