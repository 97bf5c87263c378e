/*
 * Accepts a voucher only if its voucher type master id is a key in the type map that the operation
 * context holds for the voucher's org. It then replaces the voucher's vouchertype with the map's
 * record for that id.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.VoucherOperateContext;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 校验凭证类型
 */
public class VoucherTypeValidator implements IVoucherValidator{

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();

        Map<Long, DynamicObject> voucherTypeMap = VoucherOperateContext.get().getVoucherTypeMap(vchExtDataEntityWrapper.getOrgId());
        Long vTypeMasterId = vchExtDataEntityWrapper.getVchDynWrapper().getVoucherTypeMasterId();
        // Absence from the map is the only test made, and it uses the master id. The message asks
        // the user to check whether the type was unassigned, deleted or disabled for this org.
        boolean isVoucherTypeUsable = voucherTypeMap.containsKey(vTypeMasterId);
        // 当前组织下该凭证类型不可用
        if (!isVoucherTypeUsable) {
            return result.setErrorMsg(ResManager.loadKDString("当前组织下该凭证类型不可用，请前往【总账】-【基础设置】-【凭证类型】下查看当前组织该凭证类型是否已被取消分配、删除或者禁用。",
                    "VoucherTypeValidator_0", GLApp.instance.oppluginModule()));
        }
        vchExtDataEntityWrapper.getVchDynWrapper().set("vouchertype", voucherTypeMap.get(vTypeMasterId));
        return result;
    }
}
