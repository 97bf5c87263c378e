/*
 * Blocks auditing of each voucher whose errorstatus is "1" by adding the rejection text from
 * validateStatus as an error; any other value, including null, passes.
 */
package kd.fi.gl.voucher.validate;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.GLApp;

/**
 * 凭证审核标记错误检查脚本
 */
public class VoucherAuditCheckErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        kd.bos.entity.ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (kd.bos.entity.ExtendedDataEntity dataEntity : dataEntities) {
            Optional<String> errorStr = validateStatus(dataEntity);
            if (errorStr.isPresent()) {
                addErrorMessage(dataEntity, errorStr.get());
            }
        }
    }

    /**
     * 凭证状态校验
     */
    private Optional<String> validateStatus(ExtendedDataEntity dataEntity) {
        // The Optional is empty for every value but "1", so validate adds at most one error per
        // voucher.
        String vchStatus = dataEntity.getDataEntity().getString("errorstatus");
        if ("1".equals(vchStatus)) {
            return Optional.of(ResManager.loadKDString("凭证已驳回，不允许审核，请先取消驳回。", "VoucherAuditCheckErrorValidator_0", GLApp.instance.oppluginModule(), new Object[0]));
        }
        return Optional.empty();
    }
}
