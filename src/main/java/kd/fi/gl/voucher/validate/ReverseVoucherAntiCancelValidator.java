/*
 * Checks vouchers flagged isreverse before an anti-cancel operation. Current statuses are read
 * from the database in one batch, and a reversing voucher that was loaded from the database but
 * has no entry in that map is reported as deleted. Every other reversing voucher goes through the
 * inherited status check and then a check of the source voucher it reverses. That source voucher
 * is loaded by its sourcebill id and must have billstatus C; if it does, any non-blank message
 * from VoucherAgainst.judgeBalance is added as an error.
 */
package kd.fi.gl.voucher.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.voucher.util.VoucherUtils;

public class ReverseVoucherAntiCancelValidator extends VoucherAntiCancelValidator {
    @Override
    public void validate() {
        // Statuses are fetched once for the whole batch and keyed by voucher id.
        Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            boolean isReverse = dataEntity.getDataEntity().getBoolean("isreverse");
            if (isReverse) {
                DynamicObject dynObj = dataEntity.getDataEntity();
                // Only an entity whose state says it came from the database can be reported as
                // missing; an unsaved voucher with no map entry falls through to the else branch.
                if (dynObj.getDataEntityState().getFromDatabase() && !map.containsKey(dynObj.getLong("id"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该条数据不存在，可能被删除了", "ReverseVoucherAntiCancelValidator_0", "fi-gl-opplugin", new Object[0]));
                } else {
                    // The database status wins over the in-memory billstatus, so a status saved
                    // after this object was loaded is the one checked; the in-memory value is used
                    // only when the map has no entry for the id.
                    String status = map.get(dynObj.getLong("id")) != null ? map.get(dynObj.getLong("id")) : dynObj.getString("billstatus");
                    this.validateHandle(dataEntity, status);
                }
            }
        }

    }

    @Override
    protected void validateHandle(ExtendedDataEntity voucher, String status) {
        // checkReverse runs after the inherited checks return, whether or not they added an error.
        super.validateHandle(voucher, status);
        this.checkReverse(voucher);
    }

    private void checkReverse(ExtendedDataEntity voucher) {
        long id = voucher.getDataEntity().getLong("sourcebill");
        DynamicObject srcV = BusinessDataServiceHelper.loadSingle(id, "gl_voucher");
        if (!"C".equals(srcV.getString("billstatus"))) {
            this.addErrorMessage(voucher, ResManager.loadKDString("非记账凭证不允许被冲销", "ReverseVoucherAntiCancelValidator_1", "fi-gl-opplugin", new Object[0]));
        } else {
            String errormsg = VoucherAgainst.judgeBalance(srcV);
            if (StringUtils.isNotBlank(VoucherAgainst.judgeBalance(srcV))) {
                this.addErrorMessage(voucher, errormsg);
            }

        }
    }
}
